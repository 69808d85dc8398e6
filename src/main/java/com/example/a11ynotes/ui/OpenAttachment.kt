/*
 * Opens a note attachment. When kindOf reports audio, it goes to the in-app player. Otherwise it
 * builds a view intent with a guessed MIME type, and a "local:" path is turned into a FileProvider
 * URI under filesDir/attachments. Failures are spoken through announce instead of being thrown.
 */
package com.example.a11ynotes.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.example.a11ynotes.PlayerActivity
import java.io.File

/** 打开附件：音频进播放页，其它交给系统能看的应用（本地副本经 FileProvider 只读授权） */
internal fun openAttachment(ctx: Context, att: NoteAttachment, announce: (String) -> Unit) {
    // Audio skips the MIME guessing and the system chooser, and passes the raw URI string and name
    // to PlayerActivity.
    if (kindOf(att.uri) == "音频") {
        ctx.startActivity(Intent(ctx, PlayerActivity::class.java).putExtra("uri", att.uri).putExtra("name", att.name))
        return
    }
    try {
        // For "local:a/b.png", the file resolved is filesDir/attachments/a/b.png.
        val uri: Uri = if (att.uri.startsWith("local:")) {
            val file = File(File(ctx.filesDir, "attachments"), att.uri.removePrefix("local:"))
            // This return leaves openAttachment entirely, so no intent is sent for a missing file.
            if (!file.exists()) { announce("附件文件找不着了"); return }
            // The authority is the package name plus ".fileprovider".
            FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        } else Uri.parse(att.uri)
        val ext = att.uri.substringAfterLast('.', "").substringBefore('?').lowercase()
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
        // The read grant lets the receiving app open the content URI.
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(view)
    } catch (e: ActivityNotFoundException) {
        // No installed app can handle this data and type.
        announce("没有能打开这个附件的应用")
    } catch (e: IllegalArgumentException) {
        // Thrown for example when FileProvider rejects the file path.
        announce("附件打不开")
    }
}
