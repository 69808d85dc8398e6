/*
 * Saves all notes and the local attachment files they reference, then reads them back, through two
 * storage routes: a user-chosen document tree whose URI is kept in shared preferences, and, on API
 * 29 and up, shared Documents entries written through MediaStore. Both routes serialize notes with
 * notesToJson and copy each distinct file named by a local: attachment entry. Restores copy
 * attachment files back into filesDir/attachments before decoding the JSON with decodeWithKeys.
 * The tree route needs setTreeUri and takePermission to have run on the chosen tree first.
 * Restored notes come back with id 0, paired with a per-note password list of the same length.
 */
package com.example.a11ynotes.util

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import com.example.a11ynotes.data.NoteEntity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 本地备份 / 恢复。
 *
 * 目录布局（在用户选定的根目录下）：
 *   <根>/时光笔记/
 *     ├─ notes.json        全部笔记结构化数据
 *     └─ attachments/      笔记中 `local:` 附件的副本
 *
 * 恢复步骤：先把 attachments/ 的全部文件复制回内部存储（`local:` 引用按同名文件读取），
 * 再读 notes.json 还原 NoteEntity 列表，由调用方写回主数据库。
 */
object BackupManager {

    /**
     * Private preferences file that holds only the saved tree URI, under KEY_TREE.
     */
    private const val PREFS = "shiguang_backup"
    private const val KEY_TREE = "tree_uri"
    /**
     * Name of the subfolder created under the chosen tree root; notes.json and attachments/ live
     * inside it.
     */
    private const val DIR_NAME = "时光笔记"
    private const val NOTES_JSON = "notes.json"
    private const val ATT_DIR = "attachments"

    // 公共 Documents 目录下的位置（MediaStore RELATIVE_PATH 用 "Documents/" 前缀）
    private const val PUBLIC_REL_PATH = "Documents/量子魔方/"
    /**
     * RELATIVE_PATH values are matched exactly in queries, so this must keep the same prefix and
     * trailing slash as PUBLIC_REL_PATH plus the attachments folder.
     */
    private const val PUBLIC_ATT_PATH = "Documents/量子魔方/$ATT_DIR/"

    // ===== 备份目录 URI（SAF） =====
    fun getTreeUri(ctx: Context): Uri? {
        val s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TREE, null)
        // Returns null when nothing has been saved, so callers treat "no folder chosen" and
        // "cleared" the same way.
        return s?.let { Uri.parse(it) }
    }

    fun setTreeUri(ctx: Context, uri: Uri?) {
        val e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // Passing null clears the stored folder, which makes openDir and every tree-based backup
        // or restore fail until a new folder is set.
        if (uri == null) e.remove(KEY_TREE) else e.putString(KEY_TREE, uri.toString())
        e.apply()
    }

    /** 在用户选取目录后，调用以获取持久读写权限（重启后仍生效）。 */
    fun takePermission(ctx: Context, uri: Uri) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        try {
            // Throws, for example a SecurityException, when the grant is not persistable; the
            // failure is only logged, so a later openDir may still return null after a restart.
            ctx.contentResolver.takePersistableUriPermission(uri, flags)
        } catch (t: Exception) {
            Log.w("BackupManager", "takePersistableUriPermission failed", t)
        }
    }

    private fun openDir(ctx: Context): DocumentFile? {
        // Returns null when no folder is saved, the tree cannot be wrapped, or the root is not
        // writable; both tree backup and tree restore then fail.
        val tree = getTreeUri(ctx) ?: return null
        val root = DocumentFile.fromTreeUri(ctx, tree) ?: return null
        if (!root.canWrite()) return null
        // An existing entry with this name is reused only if it is a directory; otherwise
        // createDirectory is tried, and its null result also propagates.
        return root.findFile(DIR_NAME)?.takeIf { it.isDirectory }
            ?: root.createDirectory(DIR_NAME)
    }

    /**
     * Creates nothing; it only reports whether the API 29+ MediaStore route used by the
     * public-directory methods is available.
     */
    fun ensurePublicDir(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    // ===== 备份 =====
    fun backupAll(ctx: Context, notes: List<NoteEntity>): Boolean = try {
        // A missing folder returns false here, before any file is touched.
        val dir = openDir(ctx) ?: return false
        val attDir = dir.findFile(ATT_DIR)?.takeIf { it.isDirectory }
            ?: dir.createDirectory(ATT_DIR)
            ?: return false

        // 1) 同步附件（同名文件只复制一次）
        val localAttDir = File(ctx.filesDir, ATT_DIR)
        // Holds stripped file names so a file referenced by several notes is copied only once per
        // backup.
        val copied = HashSet<String>()
        for (n in notes) {
            parseAttachmentsForBackup(n.attachments).forEach { name ->
                if (!name.startsWith("local:")) return@forEach
                val file = name.removePrefix("local:")
                // add returns false for a name already seen, which skips the duplicate.
                if (!copied.add(file)) return@forEach
                val srcFile = File(localAttDir, file)
                // Attachments whose local file no longer exists are skipped silently instead of
                // failing the backup.
                if (!srcFile.exists()) return@forEach
                val target = attDir.findFile(file)
                    ?: attDir.createFile("application/octet-stream", file)
                    ?: return@forEach
                // "wt" truncates an existing target, so a shorter new copy leaves no old trailing
                // bytes. An exception here reaches the outer catch, so notes.json is then not
                // written.
                ctx.contentResolver.openOutputStream(target.uri, "wt")?.use { out ->
                    FileInputStream(srcFile).use { it.copyTo(out) }
                }
            }
        }

        // 2) 写 notes.json
        val json = notesToJson(notes, ctx).toString(2)
        // Written after the attachments, so a notes.json present in the folder means the
        // attachment loop finished for that run.
        val jsonDoc = dir.findFile(NOTES_JSON)
            ?: dir.createFile("application/json", NOTES_JSON)
            ?: return false
        ctx.contentResolver.openOutputStream(jsonDoc.uri, "wt")?.use {
            it.write(json.toByteArray(Charsets.UTF_8))
        }
        // Any exception in either step turns into false through the catch below.
        true
    } catch (t: Exception) {
        Log.w("BackupManager", "backup failed", t)
        false
    }

    // ===== 恢复 =====
    /** 恢复全部：返回 NoteEntity 列表，调用方写回主库。 */
    fun restoreAll(ctx: Context): List<NoteEntity>? = restoreAllDetailed(ctx)?.first

    /** 同上，但同时返回每条笔记对应的口令（与 notes 一一对应；无口令 → null）。 */
    fun restoreAllDetailed(ctx: Context): Pair<List<NoteEntity>, List<String?>>? = try {
        // A null dir skips the attachment copy and then yields null at the notes.json lookup.
        val dir = openDir(ctx)
        dir?.findFile(ATT_DIR)?.takeIf { it.isDirectory }?.let { attDir ->
            val localAttDir = File(ctx.filesDir, ATT_DIR).apply { mkdirs() }
            // Every file in attachments/ is copied, referenced or not, and overwrites a same-named
            // local file. A failure on one file is logged and the rest continue.
            attDir.listFiles().forEach { doc ->
                val name = doc.name ?: return@forEach
                val dst = File(localAttDir, name)
                try {
                    ctx.contentResolver.openInputStream(doc.uri)?.use { input ->
                        FileOutputStream(dst).use { input.copyTo(it) }
                    }
                } catch (t: Exception) {
                    Log.w("BackupManager", "copy back $name failed", t)
                }
            }
        }
        // Attachments are already copied by this point, even when notes.json turns out to be
        // missing and null is returned.
        val jsonDoc = dir?.findFile(NOTES_JSON) ?: return null
        val text = ctx.contentResolver.openInputStream(jsonDoc.uri)?.use {
            it.bufferedReader(Charsets.UTF_8).readText()
        } ?: return null
        decodeWithKeys(text)
    } catch (t: Exception) {
        Log.w("BackupManager", "restore failed", t)
        null
    }

    /**
     * Malformed text makes the JSONObject constructor throw, and the exception reaches the caller.
     */
    @Throws(JSONException::class)
    fun decodeEntities(json: String): List<NoteEntity> = jsonToNotes(json)

    /** 解码笔记，并按顺序取出每条笔记的口令（缺失时补 null，与 notes 等长）。 */
    @Throws(JSONException::class)
    fun decodeWithKeys(json: String): Pair<List<NoteEntity>, List<String?>> {
        val notes = jsonToNotes(json)
        val keys = ArrayList<String?>()
        // Without a notes array, jsonToNotes has returned an empty list, so the fallback list is
        // empty too.
        val arr = JSONObject(json).optJSONArray("notes")
            ?: return notes to List<String?>(notes.size) { null }
        // Passwords are matched to notes by array index. For example, three notes where only the
        // second has a password give [null, "x", null].
        for (i in 0 until minOf(arr.length(), notes.size)) {
            val o = arr.optJSONObject(i)
            // A password key that is absent or holds JSON null both give null.
            keys.add(if (o != null && o.has("password") && !o.isNull("password")) o.optString("password") else null)
        }
        // Pads the list so it always has exactly as many entries as notes.
        while (keys.size < notes.size) keys.add(null)
        return notes to keys
    }

    fun safeName(raw: String, fallback: String = "笔记"): String {
        // Trims first, then replaces each of \ / : * ? " < > | with an underscore. For example, "
        // a/b?  " becomes "a_b_". A result that is blank after this uses fallback, which is not
        // itself cleaned.
        val s = raw.trim().replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .ifBlank { fallback }
        // Caps the name at 60 characters.
        return if (s.length > 60) s.take(60) else s
    }

    fun saveTextToPublicDir(ctx: Context, fileName: String, text: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return try {
            // fileName is used as the MediaStore display name exactly as given.
            writePublic(ctx, PUBLIC_REL_PATH, fileName, "text/plain", text.toByteArray(Charsets.UTF_8))
        } catch (t: Exception) {
            Log.w("BackupManager", "save text failed", t)
            false
        }
    }

    fun backupToPublic(ctx: Context, notes: List<NoteEntity>): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return try {
            // No ctx: the public Documents copy never carries note passwords.
            val json = notesToJson(notes).toString(2)
            // notes.json goes directly under PUBLIC_REL_PATH, and attachments go to its
            // attachments subfolder.
            writePublic(ctx, PUBLIC_REL_PATH, NOTES_JSON, "application/json", json.toByteArray(Charsets.UTF_8))

            val localAttDir = File(ctx.filesDir, ATT_DIR)
            val copied = HashSet<String>()
            for (n in notes) {
                parseAttachmentsForBackup(n.attachments).forEach { a ->
                    if (!a.startsWith("local:")) return@forEach
                    val file = a.removePrefix("local:")
                    // Same once-per-name rule as in backupAll.
                    if (!copied.add(file)) return@forEach
                    val src = File(localAttDir, file)
                    if (src.exists()) {
                        // Reads the whole file into memory. A write failure aborts the loop and
                        // returns false, although notes.json has already been written.
                        writePublic(ctx, PUBLIC_ATT_PATH, file, "application/octet-stream", src.readBytes())
                    }
                }
            }
            true
        } catch (t: Exception) {
            Log.w("BackupManager", "public backup failed", t)
            false
        }
    }

    /**
     * Discards the passwords and keeps only the notes.
     */
    fun restoreFromPublic(ctx: Context): List<NoteEntity>? = restoreFromPublicDetailed(ctx)?.first

    fun restoreFromPublicDetailed(ctx: Context): Pair<List<NoteEntity>, List<String?>>? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) null else try {
        // Nothing is copied back when notes.json cannot be found or read.
        val text = readPublic(ctx, PUBLIC_REL_PATH, NOTES_JSON) ?: return null
        // 同时把公共目录中的附件复制回内部存储
        restorePublicAttachments(ctx)
        // A decode failure here returns null, but the attachments copied just before stay in
        // internal storage.
        decodeWithKeys(text)
    } catch (t: Exception) {
        Log.w("BackupManager", "public restore failed", t)
        null
    }

    /**
     * Copies every MediaStore entry under PUBLIC_ATT_PATH into filesDir/attachments, overwriting
     * same-named files. Failures are logged per file or for the whole query, and are never thrown.
     */
    private fun restorePublicAttachments(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val localAttDir = File(ctx.filesDir, ATT_DIR).apply { mkdirs() }
        try {
            ctx.contentResolver.query(
                collection,
                arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME),
                "${MediaStore.Files.FileColumns.RELATIVE_PATH}=?",
                arrayOf(PUBLIC_ATT_PATH),
                null
            )?.use { c ->
                while (c.moveToNext()) {
                    // Index 1 is DISPLAY_NAME and index 0 is _ID, following the projection order.
                    val name = c.getString(1) ?: continue
                    if (name.isBlank()) continue
                    val uri = ContentUris.withAppendedId(collection, c.getLong(0))
                    val dst = File(localAttDir, name)
                    try {
                        ctx.contentResolver.openInputStream(uri)?.use { input ->
                            FileOutputStream(dst).use { input.copyTo(it) }
                        }
                    } catch (t: Exception) {
                        Log.w("BackupManager", "public attachment $name failed", t)
                    }
                }
            }
        } catch (t: Exception) {
            Log.w("BackupManager", "public attachments query failed", t)
        }
    }

    /**
     * Publishes bytes as a new MediaStore file under relPath. Returns false below API 29 or when
     * the insert yields no URI.
     */
    private fun writePublic(
        ctx: Context,
        relPath: String,
        name: String,
        mime: String,
        bytes: ByteArray
    ): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val resolver = ctx.contentResolver
        val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

        // 先删掉同目录下的同名旧文件；查询或删除失败都忽略，继续写入。
        runCatching {
            // Removing old entries with the same path and name first keeps repeated backups from
            // piling up entries beside the previous one.
            resolver.query(
                collection,
                arrayOf(MediaStore.Files.FileColumns._ID),
                "${MediaStore.Files.FileColumns.RELATIVE_PATH}=? AND ${MediaStore.Files.FileColumns.DISPLAY_NAME}=?",
                arrayOf(relPath, name),
                null
            )?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0)
                    runCatching { resolver.delete(ContentUris.withAppendedId(collection, id), null, null) }
                }
            }
        }

        val values = ContentValues().apply {
            put(MediaStore.Files.FileColumns.DISPLAY_NAME, name)
            put(MediaStore.Files.FileColumns.MIME_TYPE, mime)
            put(MediaStore.Files.FileColumns.RELATIVE_PATH, relPath)
            // While IS_PENDING is 1, the entry is hidden from other apps until the bytes are
            // written.
            put(MediaStore.Files.FileColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values) ?: return false
        resolver.openOutputStream(uri, "w")?.use { it.write(bytes) }
        // Clearing IS_PENDING publishes the finished file.
        ContentValues().apply { put(MediaStore.Files.FileColumns.IS_PENDING, 0) }
            .also { resolver.update(uri, it, null, null) }
        return true
    }

    /**
     * Reads only the first entry that matches path and name. Returns null when there is none,
     * below API 29, or when the query or stream is null.
     */
    private fun readPublic(ctx: Context, relPath: String, name: String): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        return ctx.contentResolver.query(
            collection,
            arrayOf(MediaStore.Files.FileColumns._ID),
            "${MediaStore.Files.FileColumns.RELATIVE_PATH}=? AND ${MediaStore.Files.FileColumns.DISPLAY_NAME}=?",
            arrayOf(relPath, name),
            null
        )?.use { c ->
            if (!c.moveToFirst()) return null
            val uri = ContentUris.withAppendedId(collection, c.getLong(0))
            ctx.contentResolver.openInputStream(uri)?.use {
                it.bufferedReader(Charsets.UTF_8).readText()
            }
        }
    }

    // ===== 编码 / 解码 =====
    /**
     * @param ctx 用于取每条加密笔记当前的口令写入 JSON；为 null 时不写口令。
     */
    private fun notesToJson(notes: List<NoteEntity>, ctx: Context? = null): JSONObject =
        JSONObject().apply {
            // Header fields are written only; jsonToNotes reads nothing but the notes array.
            put("app", "时光笔记")
            put("version", 1)
            put("exportedAt", System.currentTimeMillis())
            put("notes", JSONArray().apply {
                for (n in notes) put(JSONObject().apply {
                    put("title", n.title)
                    put("content", n.content)
                    put("encrypted", n.encrypted)
                    put("sortOrder", n.sortOrder)
                    // A null unlockAt removes the key under org.json put semantics, so it is
                    // restored as null.
                    put("unlockAt", n.unlockAt)
                    put("attachments", n.attachments)
                    put("pinned", n.pinned)
                    put("updatedAt", n.updatedAt)
                    // Without ctx no key lookup happens, so no password is ever written.
                    val pwd = if (ctx != null) NoteKeyStore.get(ctx, n.id) else null
                    // A password is stored only for encrypted notes with a non-blank key.
                    if (n.encrypted && !pwd.isNullOrBlank()) put("password", pwd)
                })
            })
        }

    /**
     * Note ids are not part of the JSON, so every restored note gets id 0. Missing fields use
     * defaults, and a missing updatedAt becomes the decode time.
     */
    private fun jsonToNotes(text: String): List<NoteEntity> {
        val root = JSONObject(text)
        val arr = root.optJSONArray("notes") ?: return emptyList()
        val out = ArrayList<NoteEntity>()
        for (i in 0 until arr.length()) {
            // Array entries that are not objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                NoteEntity(
                    id = 0L,
                    title = o.optString("title", ""),
                    content = o.optString("content", ""),
                    encrypted = o.optBoolean("encrypted", false),
                    sortOrder = o.optInt("sortOrder", 0),
                    unlockAt = if (o.has("unlockAt") && !o.isNull("unlockAt")) o.optLong("unlockAt") else null,
                    attachments = o.optString("attachments", ""),
                    pinned = o.optBoolean("pinned", false),
                    updatedAt = o.optLong("updatedAt", System.currentTimeMillis())
                )
            )
        }
        return out
    }

    /**
     * Each line is an attachment entry, and only the text before its first tab is kept. For
     * example, "local:a.png\tcap\n\nlocal:b.m4a" gives ["local:a.png", "local:b.m4a"].
     */
    private fun parseAttachmentsForBackup(raw: String): List<String> =
        raw.split("\n").filter { it.isNotBlank() }
            .mapNotNull { it.split("\t").firstOrNull()?.takeIf(String::isNotBlank) }

    /**
     * A random UUID plus ".ext", for example "<uuid>.jpg"; a blank ext gives the bare UUID.
     */
    fun newAttName(ext: String): String = UUID.randomUUID().toString() + if (ext.isNotBlank()) ".$ext" else ""
}
