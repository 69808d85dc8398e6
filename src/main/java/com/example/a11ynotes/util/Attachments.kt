/*
 * Keeps note attachments as private copies under filesDir/attachments, referred to by strings of
 * the form local:<name>. Copying asks the content resolver for a display name, strips unsafe
 * characters, adds a millisecond timestamp prefix and streams the bytes across; deleting accepts
 * only local: references and removes the matching file.
 */
package com.example.a11ynotes.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/** 附件的私有目录：filesDir/attachments */
private fun attachmentDir(ctx: Context): File = File(ctx.filesDir, "attachments")

/**
 * 把选中的文件复制进 app 私有目录，返回 "local:文件名"；失败返回 null。
 * 文件名留着原扩展名（附件种类按扩展名认），前面加时间戳免得重名。
 */
fun copyAttachmentToPrivate(ctx: Context, uri: Uri): String? = try {
    val shown = attachmentDisplayName(ctx, uri)
    // 去掉路径分隔等不能进文件名的字符
    val safe = shown.substringAfterLast('/').replace(Regex("[\\\\:*?\"<>|\\t\\n]"), "_")
    val dir = attachmentDir(ctx).apply { mkdirs() }
    // A file shown as a.m4a copied at time 1700 ms becomes 1700_a.m4a, so two copies with the same
    // name differ unless they are made in the same millisecond.
    val out = File(dir, "${System.currentTimeMillis()}_$safe")
    val input = ctx.contentResolver.openInputStream(uri) ?: throw IllegalStateException("打不开")
    input.use { src -> out.outputStream().use { src.copyTo(it) } }
    "local:${out.name}"
} catch (e: Exception) {
    null
}

/** 选中文件给人看的名字（含扩展名）；问不到就用地址最后一段 */
fun attachmentDisplayName(ctx: Context, uri: Uri): String =
    runCatching {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "附件"

/** 删掉 "local:" 附件在私有目录里的副本；别的地址不是我们的文件，不动 */
fun deleteLocalAttachment(ctx: Context, uri: String): Boolean {
    if (!uri.startsWith("local:")) return false
    val name = uri.removePrefix("local:")
    if (name.isBlank()) return false
    // False also comes back when the file is already gone or cannot be removed, as File.delete
    // reports.
    return File(attachmentDir(ctx), name).delete()
}

@JvmName("deleteLocalAttachmentIn")
fun Context.deleteLocalAttachment(uri: String): Boolean = deleteLocalAttachment(this, uri)
