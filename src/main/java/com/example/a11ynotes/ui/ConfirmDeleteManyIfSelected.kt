/*
 * A no-argument callback that opens the bulk-delete confirmation, but only when at least one note
 * id is selected.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState

internal class ConfirmDeleteManyIfSelected(
    private val selectedIdsState: MutableState<Set<Long>>,
    private val showDeleteManyConfirmState: MutableState<Boolean>,
) : (() -> kotlin.Unit) {
    override fun invoke() {
        if (selectedIdsState.value.isNotEmpty()) showDeleteManyConfirmState.value = true
    }
}
