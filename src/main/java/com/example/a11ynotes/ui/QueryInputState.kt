/*
 * Creates a new Compose mutable state that holds an empty query string.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

fun queryInputState(): MutableState<String> {
    return mutableStateOf("")
}
