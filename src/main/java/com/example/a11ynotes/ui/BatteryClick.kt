/*
 * Battery-optimization click handler; unlike the auto-start and background ones, it records no
 * guide mark before calling PermGuide.
 */
package com.example.a11ynotes.ui

import android.content.Context
import com.example.a11ynotes.util.PermGuide

public class BatteryClick(private val ctx: Context, private val announce: (String) -> Unit): Function0<Unit> {
  override fun invoke() {
        // 申请不了忽略电池优化时，提示用户自己去系统设置里关
        if (!PermGuide.requestIgnoreBattery(ctx)) {
          announce("这个系统不给申请，自己去电池里关限制")
        }
      }

}
