/*
 * Holds the sort order as app-wide Compose state, starting at 0.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.mutableStateOf

val SortOrderState = mutableStateOf(0)
