/*
 * Closes the more menu and runs Rescue.restore in a coroutine, announcing progress first and then
 * an outcome chosen by the returned count.
 */
package com.example.a11ynotes.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.a11ynotes.data.NoteViewModel
import com.example.a11ynotes.util.Rescue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

public class RestoreClick(private val scope: CoroutineScope, private val showMoreMenu: MutableState<Boolean>, private val announce: (String) -> Unit, private val ctx: Context, private val vm: NoteViewModel): Function0<Unit> {
  override fun invoke() {
        showMoreMenu.value = false
        scope.launch {
          announce("正在从坏库里往外捞，稍等")
          val n = Rescue.restore(ctx, vm)
          announce(
            when {
              n > 0 -> "捞回来 ${n} 条笔记，排在最前面了"
              n == 0 -> "坏库里一条也没读出来，换个办法：用备份恢复"
              else -> "没有坏库文件"
            }
          )
        }
      }

}
