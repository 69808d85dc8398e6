package com.example.a11ynotes.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

public class ImportClick(private val pickImportFiles: ManagedActivityResultLauncher<Array<String>, List<Uri>>, private val showMoreMenu: MutableState<Boolean>): Function0<Unit> {
  override fun invoke() {
        showMoreMenu.value = false
        // Any file type is offered, and the menu is closed before the picker opens.
        pickImportFiles.launch(arrayOf("*/*"))
      }

}
