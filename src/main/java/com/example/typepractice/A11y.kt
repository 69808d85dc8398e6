package com.example.typepractice

import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

object A11y {
    /**
     * Send an announcement event with [text] through the system
     * AccessibilityManager. Does nothing when accessibility is not enabled.
     */
    fun announce(ctx: Context, text: String) {
        // A missing accessibility service ends the call silently.
        val am = ctx.getSystemService(Context.ACCESSIBILITY_SERVICE)
            as? AccessibilityManager ?: return
        // sendAccessibilityEvent throws when accessibility is off, so the event is only built when
        // it can be delivered.
        if (!am.isEnabled) return
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT).apply {
            packageName = ctx.packageName
            className = "android.widget.TextView"
            this.text.add(text)
        }
        // Failures while sending are ignored.
        runCatching { am.sendAccessibilityEvent(event) }
    }
}
