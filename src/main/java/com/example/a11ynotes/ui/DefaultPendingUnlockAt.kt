package com.example.a11ynotes.ui

/** Initial state for the pending unlock time: none. */
internal object DefaultPendingUnlockAt : () -> androidx.compose.runtime.MutableState<Long?> {
    /**
     * Null means no unlock time is pending; each call returns a fresh state.
     */
    override fun invoke(): androidx.compose.runtime.MutableState<Long?> =
        androidx.compose.runtime.mutableStateOf(null)
}
