/*
 * Runs the app inside a Robolectric test to print what a user would see. It starts local update
 * and forum stub servers, points the app's settings at them, launches MainActivity as the launcher
 * would, and then keeps opening whatever activity the current top one started until none remain.
 * settle runs after each launch so background work can post its results. It finally prints the top
 * screen's class name and visible text, gathered from views, dialog lists and Compose semantics
 * nodes, plus the latest dialog if that screen owns it.
 */
package com.elvaria.universe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;

import com.elvaria.stubs.ForumServer;
import com.elvaria.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/**
 * 启动（主机是 Robolectric）：起 stubs/ 里的替身服务器，把 App 的地址设置指过去，像桌面那样拉起首页
 * （-Dshortcut=<id> 像快捷方式那样带上这个 extra），跑完主线程，打印最上面那一屏：类名和上面的字。
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Context c = HubRobot.app();
        ShadowEnvironment.addExternalDir("sd"); // 共享区当普通文件夹：备份包落在 文档/量子魔方
        try (UpdateServer update = new UpdateServer()) {
            // Publishing the installed version itself means the update check finds nothing newer.
            update.publish(Updater.installed(c), "当前版", new byte[0], ""); // 发布的就是装着的这一版
            // Written before launch, so the first update check already goes to the stub.
            c.getSharedPreferences("universe", 0).edit().putString(Updater.K_URL, update.url()).commit();
            // 论坛替身（争渡打卡），zdcheck 的服务器地址设置指过去。
            ForumServer forum = ForumServer.start();
            c.getSharedPreferences("zd", 0).edit().putString("server", forum.url()).commit();

            Intent it = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(c, MainActivity.class);
            String sc = System.getProperty("shortcut");
            // An empty property counts as absent.
            if (sc != null && !sc.isEmpty()) it.putExtra("shortcut", sc);
            Activity top = Robolectric.buildActivity(MainActivity.class, it).setup().get();
            settle();
            // 拉起的页面 Robolectric 不自己开，照着意图开出来。
            for (Intent next; (next = shadowOf(top).getNextStartedActivity()) != null; ) {
                try {
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    top = Robolectric.buildActivity(cls, next).setup().get();
                } catch (ClassNotFoundException e) {
                    // A class that cannot be loaded ends the chain, and the last screen that did
                    // open is the one printed.
                    System.out.println("开不了：" + next);
                    break;
                }
                settle();
            }
            StringBuilder out = new StringBuilder("== 顶上的页面：" + top.getClass().getName() + "\n");
            walk(top.getWindow().getDecorView(), out);
            Dialog d = ShadowDialog.getLatestDialog();
            // The dialog is printed only if it is still showing and belongs to the top screen, so
            // one left over from an earlier screen is skipped.
            if (d != null && d.isShowing() && d.getOwnerActivity() == top) {
                out.append("== 对话框\n");
                walk(d.getWindow().getDecorView(), out);
            }
            System.out.print(out);
            // The forum stub is stopped here; the update server is closed when the try block ends.
            forum.stop();
        }
    }

    /** 跑主线程，等一下后台线程（更新检查、启动备份），再跑一秒。 */
    private static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // A real pause gives worker threads wall time, which the paused looper clock does not.
        Thread.sleep(500);
        // Then one simulated second for main-thread posts that are delayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void walk(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        // A Compose root keeps its text in semantics rather than child views, so the view walk
        // stops here.
        if (v instanceof ViewRootForTest) { // Compose：语义树里的字
            semantics(((ViewRootForTest) v).getSemanticsOwner().getUnmergedRootSemanticsNode(), out, "");
            return;
        }
        if (v instanceof ListView) { // 对话框的选项
            // Items are read from the adapter, so entries scrolled out of view are printed too.
            for (int i = 0; i < ((ListView) v).getCount(); i++) out.append("· ").append(((ListView) v).getItemAtPosition(i)).append('\n');
            return;
        }
        if (v instanceof TextView) {
            // An empty field falls back to its hint, so blank input boxes still show their label.
            CharSequence t = ((TextView) v).length() > 0 ? ((TextView) v).getText() : ((TextView) v).getHint();
            if (t != null && t.length() > 0) out.append(t).append('\n');
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), out);
    }

    private static void semantics(SemanticsNode n, StringBuilder out, String indent) {
        StringBuilder line = new StringBuilder();
        // Content descriptions come before text; a missing property yields an empty list and adds
        // nothing.
        for (Object o : n.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getContentDescription(), () -> java.util.List.of())) line.append(o).append(' ');
        for (Object o : n.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> java.util.List.of())) line.append(o).append(' ');
        if (line.length() > 0) out.append(indent).append(line.toString().trim()).append('\n');
        // Children go two spaces deeper only under a node that printed a line, so wrappers without
        // text add no indent.
        for (SemanticsNode ch : n.getChildren()) semantics(ch, out, line.length() > 0 ? indent + "  " : indent);
    }
}
