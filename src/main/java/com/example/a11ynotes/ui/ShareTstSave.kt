package com.example.a11ynotes.ui

import android.content.Context
import com.example.a11ynotes.util.BackupManager

fun shareTstSave(ctx: Context, fileName: String, plain: String): Boolean {
    // The Boolean result comes unchanged from BackupManager.saveTextToPublicDir.
    return BackupManager.saveTextToPublicDir(ctx, fileName, plain)
}
