/*
 * Saves the current note through the view model built by noteForSave, adopts the returned id when
 * the save succeeds, and records the time of the attempt in savedAt.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableState

import com.example.a11ynotes.data.NoteViewModel

// 保存失败时 id 不动，免得下回存成新的一条
internal suspend fun saveNoteAndStamp(vm: NoteViewModel, unlockAt: MutableState<Long?>, encryptedNote: MutableState<Boolean>, sessionPassword: MutableState<String?>, cipherText: MutableState<String>, content: MutableState<String>, currentId: MutableState<Long>, title: MutableState<String>, attachments: MutableState<List<NoteAttachment>>, sortOrder: MutableState<Int>, savedAt: MutableState<Long>) {
    // Any exception from vm.save becomes id -1, which leaves currentId as it was.
    val id = runCatching { vm.save(noteForSave(encryptedNote, sessionPassword, cipherText, content, currentId, title, attachments, sortOrder, unlockAt.value)) }.getOrElse { -1L }
    if (id != -1L) currentId.value = id
    // The timestamp is set after both outcomes, so it changes even when the save failed and
    // currentId was kept.
    savedAt.value = System.currentTimeMillis()
}
