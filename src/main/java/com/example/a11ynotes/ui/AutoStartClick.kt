/*
 * Marks the auto_start guide, tries PermGuide.openAutoStart, and on a false return announces a
 * hint to look in app details.
 */
package com.example.a11ynotes.ui

import android.content.Context
import com.example.a11ynotes.util.PermGuide

public class AutoStartClick(private val ctx: Context, private val announce: (String) -> Unit): Function0<Unit> {
  override fun invoke() {
        PermGuide.markGuide(ctx, "auto_start")
        if (!PermGuide.openAutoStart(ctx)) {
          announce("没找到自启动设置页，去应用详情里找")
        }
      }

}
