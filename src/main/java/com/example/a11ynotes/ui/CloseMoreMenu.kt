package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState

// CloseMoreMenu：NoteListScreen 拆出来的 lambda
public class CloseMoreMenu(private val showMoreMenu: MutableState<Boolean>): Function0<Unit> {
  /**
   * Hides the more menu without running any of its actions.
   */
  override fun invoke() {
        showMoreMenu.value = false
      }

}
