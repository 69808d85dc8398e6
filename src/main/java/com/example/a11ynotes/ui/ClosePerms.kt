/*
 * Hides the permissions panel by clearing the Compose state that shows it.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState

public class ClosePerms(private val showPerms: MutableState<Boolean>): Function0<Unit> {
  override fun invoke() {
        showPerms.value = false
      }

}
