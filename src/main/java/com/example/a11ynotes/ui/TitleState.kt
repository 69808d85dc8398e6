/*
 * Holds a title string as app-wide Compose state, starting out empty.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.mutableStateOf

val TitleState = mutableStateOf("")
