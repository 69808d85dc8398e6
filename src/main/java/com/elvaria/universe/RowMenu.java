/*
 * Shows list dialogs of row actions that run caller-supplied callbacks, with deletion always
 * behind a second confirm dialog carrying the caller's title and message. ask offers edit, delete
 * and cancel; askPin adds a pin or unpin item whose label follows the pinned flag. If building or
 * showing the first dialog throws, a toast asks the user to try again.
 */
package com.elvaria.universe;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

/**
 * 长按 / 更多 的行级操作菜单/确认框。
 *
 * 两个闸门：二段菜单（第一次只"问要不要改"，不直接删）+ 删除二次确认。
 */
public final class RowMenu {

    /** 经典两项菜单：改这条 / 删掉。
     *  "哪条记录"和"删确认文案"由调用处传进来——删什么、删后做什么动作
     *  都写在 onDelete callback 里。 */
    public static void ask(Activity host, String title, String delMsg,
                           Runnable onEdit, Runnable onDelete) {
        try {
            new AlertDialog.Builder(host).setTitle(title)
                    .setItems(new String[]{"改这条", "删掉", "取消"}, (d, which) -> {
                        // Indexes follow the item array: 0 edits and 2 cancels, so only 1, delete,
                        // falls through to the confirmation.
                        if (which == 0) { onEdit.run(); return; }
                        if (which == 2) return;
                        new AlertDialog.Builder(host).setTitle(title).setMessage(delMsg)
                                .setPositiveButton("删掉", (d2, w) -> onDelete.run())
                                .setNegativeButton("留下", null).show();
                    }).show();
        } catch (Exception e) { toast(host, "菜单没弹出来，再试一次"); }
    }

    private static void toast(Activity h, String s) {
        // Toast failures are swallowed so the error path cannot throw itself.
        try { Toast.makeText(h, s, Toast.LENGTH_SHORT).show(); } catch (Exception ig) {}
    }

    /** 带"置顶/取消置顶"一项的四选一：改这条 / 置顶(或取消置顶) / 删掉 / 取消。 */
    public static void askPin(Activity host, String title, String delMsg, boolean pinned,
                              Runnable onEdit, Runnable onPin, Runnable onDelete) {
        try {
            new AlertDialog.Builder(host).setTitle(title)
                    .setItems(new String[]{"改这条", pinned ? "取消置顶" : "置顶", "删掉", "取消"}, (d, which) -> {
                        if (which == 0) { onEdit.run(); return; }
                        if (which == 1) { onPin.run(); return; }
                        // With the pin item at 1, delete moves to index 2 and cancel to 3; only 2
                        // reaches the confirmation.
                        if (which == 3) return;
                        new AlertDialog.Builder(host).setTitle(title).setMessage(delMsg)
                                .setPositiveButton("删掉", (d2, w) -> onDelete.run())
                                .setNegativeButton("留下", null).show();
                    }).show();
        } catch (Exception e) { toast(host, "菜单没弹出来，再试一次"); }
    }
}
