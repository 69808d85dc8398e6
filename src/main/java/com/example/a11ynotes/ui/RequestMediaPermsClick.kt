/*
 * Launches the permission request with only what PermGuide.missingMedia reports as missing; the
 * result maps each permission name to whether it was granted.
 */
package com.example.a11ynotes.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import com.example.a11ynotes.util.PermGuide

public class RequestMediaPermsClick(private val pickPerms: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, private val ctx: Context): Function0<Unit> {
  override fun invoke() {
        pickPerms.launch(PermGuide.missingMedia(ctx).toTypedArray())
      }

}
