/*
 * Holds an optional Long as app-wide Compose state, null until set.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.mutableStateOf

val UnlockAtState = mutableStateOf<Long?>(null)
