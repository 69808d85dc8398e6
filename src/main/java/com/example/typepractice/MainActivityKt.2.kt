package com.example.typepractice

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
private fun LearnIcon(mode: Int) {
    Icon(
        imageVector = Icons.Default.MenuBook,
        contentDescription = "学习",
        modifier = Modifier.alpha(
            animateFloatAsState(targetValue = if (mode == 0) 1f else 0.2f, label = "learn_tab_alpha").value
        )
    )
}

@Composable
private fun LearnLabel() {
    Text(
        text = "学习",
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
private fun SentenceIcon(mode: Int) {
    Icon(
        imageVector = Icons.Default.Star,
        contentDescription = "练习",
        modifier = Modifier.alpha(
            animateFloatAsState(targetValue = if (mode == 1) 1f else 0.2f, label = "sentence_tab_alpha").value
        )
    )
}

@Composable
private fun SentenceLabel() {
    Text(
        text = "练习",
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
fun AppRoot() {
    val context = LocalContext.current

    // 模式：0=学习(键入)，1=练习(例句)
    var mode by remember { mutableIntStateOf(0) }

    Column(modifier = Modifier.fillMaxSize()) {
        // 主内容区域
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, top = 30.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "打字小练",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier
                        .weight(1f)
                        .semantics { heading() }
                )
            }

            // Only 0 selects the typing screen; any other mode value falls through to the sentence
            // screen.
            when (mode) {
                0 -> LearnScreen()
                else -> SentenceScreen()
            }
        }

        // 底部导航栏
        NavigationBar {
            // Tapping sets mode, which recomposes both the content and the tab icons' alpha
            // targets.
            NavigationBarItem(
                selected = mode == 0,
                onClick = {
                    mode = 0
                },
                icon = { LearnIcon(mode = mode) },
                label = { LearnLabel() }
            )
            NavigationBarItem(
                selected = mode == 1,
                onClick = {
                    mode = 1
                },
                icon = { SentenceIcon(mode = mode) },
                label = { SentenceLabel() }
            )
        }
    }
}
