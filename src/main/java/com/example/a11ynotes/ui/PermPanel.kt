/*
 * Panel listing the permissions and system settings that reminders depend on. Notification, media
 * and battery buttons appear only while their PermGuide check fails, and the checks run again on
 * each recomposition. The runtime permission buttons share the launcher owned by the list screen,
 * and the autostart and background buttons are always shown.
 */
package com.example.a11ynotes.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.a11ynotes.util.PermGuide

/** 权限面板：通知、媒体、自启动、后台、电池，一项一个按钮。 */
@Composable
internal fun PermPanel(
    ctx: Context,
    announce: (String) -> Unit,
    pickPerms: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    showPerms: MutableState<Boolean>,
) {
    Surface(
        color = MaterialTheme.colorScheme.surface,
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
    ) {
        Column(Modifier.padding(10.dp)) {
            Text("到点提醒要这些权限，挨个点开给上", style = MaterialTheme.typography.bodyLarge)
            // Notification and media requests go through the same pickPerms launcher, so the list
            // screen's result callback announces the outcome for both.
            if (!PermGuide.notifOn(ctx)) TextButton(onClick = RequestPermsClick(pickPerms)) { Text("允许通知") }
            if (!PermGuide.mediaOn(ctx)) TextButton(onClick = RequestMediaPermsClick(pickPerms, ctx)) { Text("允许读媒体文件") }
            // The autostart and background buttons have no state check, so they stay visible even
            // after the user has granted them.
            TextButton(onClick = AutoStartClick(ctx, announce)) { Text("允许自启动") }
            TextButton(onClick = BackgroundStartClick(ctx, announce)) { Text("允许后台运行") }
            if (!PermGuide.isIgnoringBattery(ctx)) TextButton(onClick = BatteryClick(ctx, announce)) { Text("电池不限制") }
            // Collapsing only sets the flag. The panel comes back if showPerms is set again, for
            // example from the "权限设置" menu item.
            TextButton(onClick = ClosePerms(showPerms)) { Text("收起") }
        }
    }
}
