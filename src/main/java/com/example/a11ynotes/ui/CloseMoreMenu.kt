/*
 * Closes the more menu by writing false into the shared Compose state.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState

public class CloseMoreMenu(private val showMoreMenu: MutableState<Boolean>): Function0<Unit> {
  override fun invoke() {
        showMoreMenu.value = false
      }

}
