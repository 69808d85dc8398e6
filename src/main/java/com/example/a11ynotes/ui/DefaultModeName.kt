package com.example.a11ynotes.ui

/** Initial state for the mode name: "LINE". */
internal object DefaultModeName : () -> androidx.compose.runtime.MutableState<String> {
    /**
     * Each call creates a fresh state, starting at "LINE" rather than empty.
     */
    override fun invoke(): androidx.compose.runtime.MutableState<String> =
        androidx.compose.runtime.mutableStateOf("LINE")
}
