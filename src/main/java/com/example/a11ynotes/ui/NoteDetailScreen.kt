package com.example.a11ynotes.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * These top-level states live as long as the process and are shared by every caller in this file,
 * so one note's values stay until reassigned; they are not saved across process death.
 */
private var title by mutableStateOf("")

private var content by mutableStateOf("")

private var unlockAt by mutableStateOf<Long?>(null)

private var pendingUnlockAt by mutableStateOf<Long?>(null)

private var attachments by mutableStateOf<List<NoteAttachment>>(emptyList())

private var modeName by mutableStateOf("")

private var currentId by mutableStateOf(0L)

private var sortOrder by mutableStateOf(0)

private var editing by mutableStateOf(false)

/**
 * The Int-specialized state avoids boxing on each change.
 */
private var revision by mutableIntStateOf(0)

private var savedAt by mutableStateOf(0L)

/**
 * Set once, when this file's state is first initialized; it does not advance unless reassigned.
 */
private var now by mutableStateOf(System.currentTimeMillis())

// Encryption states
private var encryptedNote by mutableStateOf(false)

private var cipherText by mutableStateOf("")

private var sessionPassword by mutableStateOf("")

private var needPassword by mutableStateOf(false)

private var pwdInput by mutableStateOf("")

private var decrypting by mutableStateOf(false)

private var editSpan by mutableStateOf(IntRange.EMPTY)

private var editUnitText by mutableStateOf("")

private var showUnlockMenu by mutableStateOf(false)

private var showPwdDialog by mutableStateOf(false)

private var pwdEncryptMode by mutableStateOf(true)

private var pwd1 by mutableStateOf("")

private var pwd2 by mutableStateOf("")

private var durationText by mutableStateOf("")

// Rename, Relocate, dialogs
private var showRenameDialog by mutableStateOf(false)

private var showAttachmentMenu by mutableStateOf(false)

private var showAddNameDialog by mutableStateOf(false)

private var showLocationDialog by mutableStateOf(false)

private var pendingUri by mutableStateOf("")

private var pendingName by mutableStateOf("")

private var afterLineText by mutableStateOf("")

/**
 * -1 lies outside every list index, so it selects no attachment.
 */
private var menuAttachmentIndex by mutableStateOf(-1)

private var addAfterLine by mutableStateOf(0)

private var renameIndex by mutableStateOf(-1)

private var relocateIndex by mutableStateOf(-1)

private var renameText by mutableStateOf("")

private var showMoreMenu by mutableStateOf(false)

private var showDeleteDialog by mutableStateOf(false)
