package com.example.a11ynotes.ui

/** Initial state for the note content: empty. */
internal object DefaultContentState : () -> androidx.compose.runtime.MutableState<String> {
    /**
     * Each call creates a fresh state, so callers never share one instance.
     */
    override fun invoke(): androidx.compose.runtime.MutableState<String> =
        androidx.compose.runtime.mutableStateOf("")
}
