package com.example.a11ynotes.ui

import android.content.Context
import android.net.Uri
import com.example.a11ynotes.util.copyAttachmentToPrivate

/** Copies the picked attachment into private storage and returns its stored path. */
internal suspend fun storePickedAttachment(ctx: Context, uri: Uri): String? =
    copyAttachmentToPrivate(ctx, uri)
