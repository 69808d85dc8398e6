/*
 * A no-argument callback that leaves multi-select mode, clears all selected ids and then speaks a
 * confirmation through announce.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState

internal class ExitMultiSelect(
    private val announce: (String) -> Unit,
    private val multiSelectState: MutableState<Boolean>,
    private val selectedIdsState: MutableState<Set<Long>>,
) : (() -> kotlin.Unit) {
    override fun invoke() {
        multiSelectState.value = false
        selectedIdsState.value = emptySet()
        announce("已退出多选")
    }
}
