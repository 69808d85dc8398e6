/*
 * Dismiss callback that hides the bulk-delete confirmation by setting its Compose state to false.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState

public class CloseDeleteManyConfirm(private val showDeleteManyConfirm: MutableState<Boolean>): Function0<Unit> {
  override fun invoke() {
        showDeleteManyConfirm.value = false
      }

}
