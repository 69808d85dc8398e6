/*
 * Marks the bg_start guide before trying PermGuide.openBackgroundStart; if that returns false, the
 * user hears a hint to check app details instead.
 */
package com.example.a11ynotes.ui

import android.content.Context
import com.example.a11ynotes.util.PermGuide

public class BackgroundStartClick(private val ctx: Context, private val announce: (String) -> Unit): Function0<Unit> {
  override fun invoke() {
        PermGuide.markGuide(ctx, "bg_start")
        if (!PermGuide.openBackgroundStart(ctx)) {
          announce("没找到后台设置页，去应用详情里找")
        }
      }

}
