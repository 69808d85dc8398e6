package com.example.a11ynotes.ui

import android.content.Context
import com.example.a11ynotes.util.BackupManager

/**
 * 从备份恢复全部笔记，返回详细结果。
 */
fun restoreNotesDetailed(ctx: Context) = BackupManager.restoreAllDetailed(ctx)
