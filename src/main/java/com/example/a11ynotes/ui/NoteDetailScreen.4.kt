package com.example.a11ynotes.ui

import android.content.Context
import android.util.Base64
import androidx.compose.runtime.MutableState
import com.example.a11ynotes.data.NoteViewModel
import com.example.a11ynotes.util.NoteKeyStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/* ---------- 解密整篇笔记正文 ---------- */
private fun unlockNote(
    announce: (String) -> Unit,
    scope: CoroutineScope,
    pwdInputState: MutableState<String>,
    decrypting: MutableState<Boolean>,
    cipherText: MutableState<String>,
    content: MutableState<String>,
    sessionPassword: MutableState<String>,
    needPassword: MutableState<Boolean>
) {
    // The password is read once, before launching, so edits to the field during decryption do not
    // change this attempt.
    val pwdInput = pwdInputState.value
    if (pwdInput.isBlank()) { announce("请先输入密码"); return }
    // Repeated taps while a decryption is running are ignored until the flag is cleared after the
    // work finishes.
    if (decrypting.value) return
    decrypting.value = true
    scope.launch {
        val raw = withContext(Dispatchers.IO) { readRawCipher(cipherText.value) }
        val plain = withContext(Dispatchers.IO) { decryptBytes(raw, pwdInput) }
        decrypting.value = false
        // Null means the cipher text could not be opened with this password.
        if (plain == null) {
            announce("密码不对，正文打不开")
        } else {
            content.value = plain
            sessionPassword.value = pwdInput
            needPassword.value = false
            pwdInputState.value = ""
            announce("已解密，可以查看和编辑了")
        }
    }
}

/* ---------- 给（已解密的）笔记加密 ---------- */
private fun encryptThis(
    scope: CoroutineScope,
    announce: (String) -> Unit,
    ctx: Context,
    content: MutableState<String>,
    encryptedNote: MutableState<Boolean>,
    sessionPassword: MutableState<String>,
    cipherText: MutableState<String>,
    vm: NoteViewModel,
    unlockAt: MutableState<Long?>,
    currentId: MutableState<Long>,
    title: MutableState<String>,
    attachments: MutableState<List<NoteAttachment>>,
    sortOrder: MutableState<Int>,
    password: String,
) {
    scope.launch {
        val stored = withContext(Dispatchers.IO) {
            try {
                val plain = content.value
                val customPlain = JSONObject().put("v", 1).put("text", plain).put("att", JSONArray()).toString()
                val raw = CryptoUtils.encrypt(password, customPlain)
                val wrapped = JSONObject().put("v", 1).put("c", Base64.encodeToString(raw, Base64.NO_WRAP))
                WRAPPER_PREFIX + wrapped.toString()
            } catch (e: Exception) { null }
        }
        // On failure nothing has been assigned yet, so the note stays as it was.
        if (stored == null) { announce("加密失败，笔记没有改动"); return@launch }
        // These are set before saving so noteForSave builds the encrypted form.
        encryptedNote.value = true
        sessionPassword.value = password
        cipherText.value = stored

        // A failed save becomes -1.
        val id = runCatching { vm.save(noteForSave(encryptedNote, sessionPassword, cipherText, content, currentId, title, attachments, sortOrder, unlockAt.value)) }.getOrDefault(-1L)
        currentId.value = id
        // The password is kept only when the save returned a positive id.
        if (currentId.value > 0) NoteKeyStore.save(ctx, currentId.value, password)
        announce("已加密，正文以密文保存")
    }
}
