/*
 * Pairs of private helpers read or write the value of whatever MutableState the caller passes in,
 * so they keep no state of their own. ClockLine fetches the timer text from TimerController once
 * per composition. It draws that text as a headline and hands the same string to accessibility
 * semantics.
 */
package com.example.a11ynotes.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

// State accessors used by the timer screen's delegated properties.
private fun showReminderMenuValue(state: MutableState<Boolean>): Boolean = state.value
private fun showReminderValue(state: MutableState<Boolean>): Boolean = state.value
private fun remTimeValue(state: MutableState<String>): String = state.value
private fun remTextValue(state: MutableState<String>): String = state.value
private fun showNewValue(state: MutableState<Boolean>): Boolean = state.value
private fun newNameValue(state: MutableState<String>): String = state.value
private fun newDurationValue(state: MutableState<String>): String = state.value

/**
 * Writing a MutableState's value makes Compose recompose whatever read it, so these setters can
 * drive UI changes.
 */
private fun setShowReminderMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setShowReminder(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setRemTime(state: MutableState<String>, value: String) { state.value = value }
private fun setRemText(state: MutableState<String>, value: String) { state.value = value }
private fun setShowNew(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setNewName(state: MutableState<String>, value: String) { state.value = value }
private fun setNewDuration(state: MutableState<String>, value: String) { state.value = value }

// Shows the current timer text and exposes the same text as its content description.
@Composable
fun ClockLine() {
    // The text is read once here and reused below, so what is drawn and what is described always
    // match within a composition.
    val text = TimerController.currentText()

    Text(
        text,
        modifier = Modifier.semantics {
            // Assigning the identical string keeps what accessibility services announce in step
            // with the visible clock text.
            contentDescription = text
        },
        style = MaterialTheme.typography.headlineMedium
    )
}
