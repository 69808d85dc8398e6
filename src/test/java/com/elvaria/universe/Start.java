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
import androidx.test.core.app.ApplicationProvider;

import com.elvaria.stubs.ForumServer;
import com.elvaria.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * 启动：Robolectric 就是主机。起 stubs/ 里的替身服务器，把 App 的地址设置指过去，像桌面那样拉起首页
 * （-Dshortcut=<id> 就像快捷方式那样带上这个 extra），跑完主线程，打印最上面那一屏：类名和各处的字。
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Context c = ApplicationProvider.getApplicationContext();
        // 共享区当普通文件夹用：备份包、压缩包都落在 文档/量子魔方。
        ShadowEnvironment.addExternalDir("sd");
        try (UpdateServer update = new UpdateServer()) {
            // 更新服务器替身：发布的就是装着的这一版。
            update.publish(Updater.installed(c), "当前版", new byte[0], "");
            c.getSharedPreferences("universe", 0).edit().putString(Updater.K_URL, update.url()).commit();
            // 论坛替身（争渡打卡），zdcheck 的服务器地址设置指过去。
            ForumServer forum = ForumServer.start();
            c.getSharedPreferences("zd", 0).edit().putString("server", forum.url()).commit();

            Intent it = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(c, MainActivity.class);
            String sc = System.getProperty("shortcut");
            if (sc != null && !sc.isEmpty()) it.putExtra("shortcut", sc);
            Activity top = Robolectric.buildActivity(MainActivity.class, it).setup().get();
            settle();
            // 首页拉起的页面 Robolectric 不自己开，照着意图把它开出来。
            for (Intent next; (next = shadowOf(top).getNextStartedActivity()) != null; ) {
                Class<? extends Activity> cls;
                try {
                    cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                } catch (Exception e) {
                    System.out.println("开不了：" + next);
                    break;
                }
                top = Robolectric.buildActivity(cls, next).setup().get();
                settle();
            }
            print(top);
            forum.stop();
        }
    }

    /** 跑主线程，等一下后台线程（更新检查、启动备份），再跑一遍。 */
    private static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void print(Activity top) {
        System.out.println("== 顶上的页面：" + top.getClass().getName());
        View root = top.getWindow().getDecorView();
        StringBuilder out = new StringBuilder();
        walk(root, out);
        System.out.print(out);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getOwnerActivity() == top) {
            System.out.println("== 对话框");
            StringBuilder dl = new StringBuilder();
            walk(d.getWindow().getDecorView(), dl);
            System.out.print(dl);
        }
    }

    private static void walk(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ViewRootForTest) {
            // Compose 页面：打印语义树里的字。
            semantics(((ViewRootForTest) v).getSemanticsOwner().getUnmergedRootSemanticsNode(), out, "");
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t == null || t.length() == 0) t = ((TextView) v).getHint();
            if (t != null && t.length() > 0) out.append(t).append('\n');
        }
        if (v instanceof ListView) {
            ListView lv = (ListView) v;
            for (int i = 0; i < lv.getCount(); i++) out.append("· ").append(lv.getItemAtPosition(i)).append('\n');
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), out);
        }
    }

    private static void semantics(SemanticsNode n, StringBuilder out, String indent) {
        List<?> text = n.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
        List<?> desc = n.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getContentDescription(), () -> null);
        StringBuilder line = new StringBuilder();
        if (desc != null) for (Object o : desc) line.append(o).append(' ');
        if (text != null) for (Object o : text) line.append(o).append(' ');
        String next = indent;
        if (line.length() > 0) {
            out.append(indent).append(line.toString().trim()).append('\n');
            next = indent + "  ";
        }
        for (SemanticsNode ch : n.getChildren()) semantics(ch, out, next);
    }
}
