package com.example.typepractice

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.elvaria.universe.SafeLock
import com.elvaria.universe.Skin

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When enter returns false, onCreate stops here and no content is set.
        if (!SafeLock.enter(this, "type")) return
        // 给窗口上皮肤，失败也继续启动
        runCatching { Skin.paintWindow(this) }
        setContent { StableApp() }
    }
}
