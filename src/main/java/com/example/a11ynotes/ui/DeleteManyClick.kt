/*
 * Confirmed bulk-delete handler: it copies the selected ids, resets the selection UI at once, then
 * deletes in a coroutine and removes each deleted note's local attachment files.
 */
package com.example.a11ynotes.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.a11ynotes.data.NoteEntity
import com.example.a11ynotes.data.NoteViewModel
import com.example.a11ynotes.util.deleteLocalAttachment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

public class DeleteManyClick(private val scope: CoroutineScope, private val selectedIds: MutableState<Set<Long>>, private val showDeleteManyConfirm: MutableState<Boolean>, private val multiSelect: MutableState<Boolean>, private val vm: NoteViewModel, private val announce: (String) -> Unit, private val notes: State<List<NoteEntity>>, private val ctx: Context): Function0<Unit> {
  override fun invoke() {
        // Copy the ids before selectedIds is cleared below, because the coroutine works from this
        // list, not the state.
        val ids = selectedIds.value.toList()
        showDeleteManyConfirm.value = false
        multiSelect.value = false
        selectedIds.value = emptySet()
        scope.launch {
          // 删之前先把要删的 note 快照下来，删完再清本地附件文件
          val targets = notes.value.filter { it.id in ids }
          vm.deleteMany(ids)
          targets.forEach { note -> localAttachmentsOf(note).forEach { deleteLocalAttachment(ctx, it) } }
          // The count is the number of selected ids, so 3 selected gives 3 even if some were
          // missing from notes.
          announce("已删除 ${ids.size} 条笔记")
        }
      }

}
