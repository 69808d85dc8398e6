/*
 * Thin getter and setter functions over the note page's Compose state holders. Each one reads or
 * writes a single MutableState or MutableIntState passed in by the caller and keeps no state of
 * its own. Because every write goes through .value, any composable reading that holder recomposes
 * after the change. Callers must pass in the same holder objects the screen remembered; passing a
 * fresh holder would update state nobody is watching.
 */
package com.example.a11ynotes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// 笔记页各状态的读写小函数：动作类和笔记页的帮手都经由它们读写状态
internal fun getTitle(title: MutableState<String>): String = title.value
/**
 * Replaces the whole title string. Writing .value is what schedules recomposition for readers of
 * this holder.
 */
internal fun setTitle(title: MutableState<String>, value: String) { title.value = value }
internal fun getContent(content: MutableState<String>): String = content.value
internal fun setContent(content: MutableState<String>, value: String) { content.value = value }
/**
 * A null value is allowed, and the getter passes null through unchanged.
 */
internal fun getUnlockAt(unlockAt: MutableState<Long?>): Long? = unlockAt.value
internal fun setUnlockAt(unlockAt: MutableState<Long?>, value: Long?) { unlockAt.value = value }
/**
 * Reads a second nullable timestamp held apart from the unlockAt holder, so one can be set without
 * touching the other.
 */
internal fun readPendingUnlockAt(pendingUnlockAt: MutableState<Long?>): Long? = pendingUnlockAt.value
internal fun setPendingUnlockAt(pendingUnlockAt: MutableState<Long?>, value: Long?) { pendingUnlockAt.value = value }
internal fun getAttachments(attachments: MutableState<List<NoteAttachment>>): List<NoteAttachment> = attachments.value
/**
 * The list is replaced as a whole, not changed in place. Compose only sees the new value when a
 * different list instance is assigned.
 */
internal fun setAttachments(attachments: MutableState<List<NoteAttachment>>, value: List<NoteAttachment>) { attachments.value = value }
internal fun getCurrentId(currentId: MutableState<Long>): Long = currentId.value
/**
 * Stores a Long id. The getter returns whatever was last assigned.
 */
internal fun setCurrentId(currentId: MutableState<Long>, value: Long) { currentId.value = value }
internal fun setSortOrder(sortOrder: MutableState<Int>, value: Int) { sortOrder.value = value }
internal fun setEditing(editing: MutableState<Boolean>, value: Boolean) { editing.value = value }
/**
 * Uses intValue on MutableIntState, which reads the primitive int without boxing.
 */
internal fun getRevision(revision: MutableIntState): Int = revision.intValue
/**
 * Writes through intValue, matching getRevision, so both sides use the unboxed path.
 */
internal fun setRevision(revision: MutableIntState, value: Int) { revision.intValue = value }
internal fun setSavedAt(savedAt: MutableState<Long>, value: Long) { savedAt.value = value }
internal fun readEncryptedNote(encryptedNote: MutableState<Boolean>): Boolean = encryptedNote.value
internal fun setEncryptedNote(encryptedNote: MutableState<Boolean>, value: Boolean) { encryptedNote.value = value }
internal fun setCipherText(cipherText: MutableState<String>, value: String) { cipherText.value = value }
/**
 * The password holder is nullable, so callers must handle null when no password has been stored.
 */
internal fun getSessionPassword(sessionPassword: MutableState<String?>): String? = sessionPassword.value
internal fun readNeedPassword(needPassword: MutableState<Boolean>): Boolean = needPassword.value
/**
 * The flags for showing dialogs and menus are plain Booleans. Setting one to false is how a dialog
 * driven by that flag stops being composed.
 */
internal fun setShowUnlockMenu(showUnlockMenu: MutableState<Boolean>, value: Boolean) { showUnlockMenu.value = value }
internal fun setDurationText(durationText: MutableState<String>, value: String) { durationText.value = value }
internal fun setShowAddNameDialog(showAddNameDialog: MutableState<Boolean>, value: Boolean) { showAddNameDialog.value = value }
internal fun setShowLocationDialog(showLocationDialog: MutableState<Boolean>, value: Boolean) { showLocationDialog.value = value }
internal fun getPendingUri(pendingUri: MutableState<String?>): String? = pendingUri.value
/**
 * The URI is kept as a String and may be null.
 */
internal fun setPendingUri(pendingUri: MutableState<String?>, value: String?) { pendingUri.value = value }
internal fun getPendingName(pendingName: MutableState<String>): String = pendingName.value
internal fun setPendingName(pendingName: MutableState<String>, value: String) { pendingName.value = value }
internal fun getAddAfterLine(addAfterLine: MutableState<Int>): Int = addAfterLine.value
/**
 * An Int holder with no range check here. Any value the caller passes is stored as is.
 */
internal fun setAddAfterLine(addAfterLine: MutableState<Int>, value: Int) { addAfterLine.value = value }
internal fun setAfterLineText(afterLineText: MutableState<String>, value: String) { afterLineText.value = value }
internal fun getRenameText(renameText: MutableState<String>): String = renameText.value
internal fun setRenameText(renameText: MutableState<String>, value: String) { renameText.value = value }
internal fun setModeName(modeName: MutableState<String>, value: String) { modeName.value = value }
internal fun getEditing(editing: MutableState<Boolean>): Boolean = editing.value
/**
 * Accepts null, so a caller can clear the stored password by passing null.
 */
internal fun setSessionPassword(sessionPassword: MutableState<String?>, value: String?) { sessionPassword.value = value }
/**
 * The span is a nullable IntRange, and null is stored as is.
 */
internal fun setEditSpan(editSpan: MutableState<IntRange?>, value: IntRange?) { editSpan.value = value }
internal fun getEditUnitText(editUnitText: MutableState<String>): String = editUnitText.value
/**
 * Holds the text currently being edited, separate from the full content holder.
 */
internal fun setEditUnitText(editUnitText: MutableState<String>, value: String) { editUnitText.value = value }
