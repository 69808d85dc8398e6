/*
 * Requests only POST_NOTIFICATIONS through the shared launcher; results arrive as a map from
 * permission name to grant flag.
 */
package com.example.a11ynotes.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

public class RequestPermsClick(private val pickPerms: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>): Function0<Unit> {
  override fun invoke() {
        pickPerms.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
      }

}
