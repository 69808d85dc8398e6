/*
 * Filters line-number input to digits and keeps at most five, so "12a345678" becomes "12345".
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState

internal class DigitsOnlyLineInput(private val afterLineText: MutableState<String>): (String) -> Unit {
    override fun invoke(text: String) {
        afterLineText.value = text.filter { it.isDigit() }.take(5)
    }
}
