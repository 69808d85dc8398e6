/*
 * Closes the unlock menu and empties the duration text. It then passes the pending and current
 * unlock times and the revision counter to clearUnlock.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class ResetUnlockAction(
    private val showUnlockMenu: MutableState<Boolean>,
    private val durationText: MutableState<String>,
    private val announce: (String) -> Unit,
    private val pendingUnlockAt: MutableState<Long?>,
    private val unlockAt: MutableState<Long?>,
    private val revision: MutableIntState
) : () -> Unit {
    override fun invoke() {
        setShowUnlockMenu(showUnlockMenu, false)
        setDurationText(durationText, "")
        clearUnlock(announce, pendingUnlockAt, unlockAt, revision)
    }
}
