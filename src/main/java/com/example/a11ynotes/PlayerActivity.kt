/*
 * Plays one audio attachment whose source and title arrive as Intent extras, on a page built in
 * code with back, title, status, play/pause and stop controls. onCreate builds the views and then
 * calls preparePlayer, which picks the data source by its prefix and prepares it, leaving player
 * null when the file is missing or cannot be prepared. toggle, stopAll, the completion listener
 * and onPause share the playing flag and keep the play button's label in step with it. tick
 * reposts a progress update every 1.5 seconds while playing holds, and onDestroy clears pending
 * updates before releasing the player.
 */
package com.example.a11ynotes

import android.app.Activity
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.elvaria.universe.Skin
import java.io.File

/**
 * 音频播放页：播放笔记附件里的音频。
 *
 * 音源：以 local: 开头的是 [filesDir]/attachments/&lt;file&gt;；其它为系统 content:// 或文件路径。
 */
class PlayerActivity : Activity() {

    private var player: MediaPlayer? = null
    private lateinit var status: TextView
    private lateinit var playBtn: Button
    private val ui = Handler(Looper.getMainLooper())
    private var playing = false

    // 由 Intent 传入。
    private var uriText: String = ""
    private var title: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Wrapped so that a failure while painting the window does not stop the page from opening.
        runCatching { Skin.paintWindow(this) }

        uriText = intent?.getStringExtra("uri") ?: ""
        // A missing or blank name falls back to the same default title.
        title = intent?.getStringExtra("name")?.ifBlank { "附件" } ?: "附件"

        // ── 页面：一个「返回」，一个大标题，一个状态，一个大「播放」，一个「停止」 ──
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(22), dp(18), dp(12))
        }
        root.addView(Button(this).apply {
            text = "返回"; textSize = 15f; isAllCaps = false
            contentDescription = "返回"
            setOnClickListener { finish() }
        }, LinearLayout.LayoutParams(dp(86), dp(46)))

        root.addView(TextView(this).apply {
            text = title; textSize = 20f; setPadding(0, dp(12), 0, dp(8))
        })
        status = TextView(this).apply { text = "还没开始"; textSize = 16f }
        root.addView(status)

        playBtn = Button(this).apply {
            text = "播放"; textSize = 20f; isAllCaps = false
            setOnClickListener { toggle() }
        }
        root.addView(playBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(60)).apply {
            topMargin = dp(14)
        })
        root.addView(Button(this).apply {
            text = "停止"; textSize = 18f; isAllCaps = false
            setOnClickListener { stopAll(rewind = true) }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply {
            topMargin = dp(10)
        })

        setContentView(root)
        // Gives the play button the first focus, since it is the page's main action.
        playBtn.requestFocus()

        preparePlayer()
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, dp(18) is 47.25 and becomes 47.
     */
    private fun dp(v: Int): Int = Math.round(v * resources.displayMetrics.density)

    private fun preparePlayer() {
        val mp = MediaPlayer()
        try {
            player = mp.apply {
                if (uriText.startsWith("local:")) {
                    val f = File(File(filesDir, "attachments"), uriText.removePrefix("local:"))
                    // This return leaves preparePlayer before player is assigned, so player stays
                    // null and toggle does nothing; the unused player is released first.
                    if (!f.exists()) { status.text = "文件找不着了"; release(); return }
                    setDataSource(f.absolutePath)
                } else if (uriText.startsWith("content://")) setDataSource(this@PlayerActivity, Uri.parse(uriText))
                else setDataSource(uriText)
                setOnCompletionListener { // 放完自动停住、回到可重播
                    playing = false; playBtn.text = "播放"; status.text = "放完了"
                }
                // Synchronous prepare makes duration readable right after. If anything throws, the
                // catch runs before assignment, player stays null and the catch releases mp.
                prepare()    // 同步准备
            }
            // Only reached after a successful prepare, so player has been assigned here.
            status.text = "共 ${secText(player!!.duration)}，点播放就放"
        } catch (e: Exception) {
            // If the failure happens after assignment, for example while reading duration, the
            // prepared player is kept and toggle can still use it.
            if (player == null) mp.release()
            status.text = "这个文件放不了"
        }
    }

    private fun secText(ms: Int): String {
        // Integer division drops the remainder: 125000 ms gives "2 分 5 秒", and 999 ms gives "0 秒".
        val s = ms / 1000
        return (if (s >= 60) "${s / 60} 分 ${s % 60}" else "${s}") + " 秒"
    }

    private fun toggle() {
        val p = player ?: return
        try {
            if (playing) {
                p.pause(); playing = false; playBtn.text = "播放"; status.text = "停住了，点播放接着放"
            } else {
                p.start(); playing = true; playBtn.text = "暂停"
                tick()
            }
        } catch (e: Exception) { status.text = "放不了" }
    }

    /** 边放边报进度：每 1.5 秒刷新一次。 */
    private fun tick() {
        // Clears any earlier loop so that pressing play again does not start a second refresh
        // chain.
        ui.removeCallbacksAndMessages(null)
        ui.post(object : Runnable {
            override fun run() {
                val p = player ?: return
                // Once playing turns false, the loop stops by not reposting.
                if (playing) {
                    runCatching { status.text = "放到 " + secText(p.currentPosition) }
                    ui.postDelayed(this, 1500L)
                }
            }
        })
    }

    private fun stopAll(rewind: Boolean) {
        // Removes pending progress posts so they cannot overwrite the stop message.
        ui.removeCallbacksAndMessages(null)
        playing = false; playBtn.text = "播放"
        val p = player ?: return
        // Pausing and seeking to 0 let the next toggle start from the beginning.
        runCatching { p.pause(); p.seekTo(0) }
        // With rewind false, the current status text is left as it is.
        status.text = if (rewind) "停了，从头开始" else status.text
    }

    override fun onPause() {
        super.onPause()
        if (playing) { // 切到别的页就自动停住
            // Pauses without rewinding, so toggle resumes from the same position.
            runCatching { player?.pause() }
            playing = false; playBtn.text = "播放"
            runCatching { status.text = "退到后台停了，点播放接着放" }
        }
    }

    override fun onDestroy() {
        // Pending updates are cleared before release, and player is set to null so that any
        // runnable still queued returns early.
        ui.removeCallbacksAndMessages(null)
        runCatching { player?.stop() }; runCatching { player?.release() }
        player = null
        super.onDestroy()
    }
}
