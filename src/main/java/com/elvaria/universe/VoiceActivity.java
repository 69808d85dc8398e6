/*
 * Records a voice memo from the microphone into an m4a file under the app's private files
 * directory, then lets the user play it back, discard and re-record it, or save it and close. The
 * recorder state lives in mr, recording, file and startAt. startRec fills these fields. stopRec
 * releases the recorder and then either keeps the file and shows the listen, re-record and save
 * buttons, or deletes a take under 1024 bytes. playOrStop and stopPlayer share the single player
 * field, so a second tap stops playback. Leaving without saving deletes the take in onDestroy,
 * while save passes a reference to it onward before finishing.
 */
package com.elvaria.universe;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/** 语音笔记：点一下录，再点一下停；试听；保存进时光笔记。MediaRecorder 存 m4a 到应用私有 attachments。 */
public class VoiceActivity extends Activity {

    private EditText titleInput;
    private TextView status;
    private Button mainBtn;   // 开始录音 / 停止录音
    private Button listenBtn; // 试听
    private Button againBtn;  // 重录
    private Button saveBtn;   // 保存

    private MediaRecorder mr;
    private MediaPlayer player;
    private File file;
    /**
     * saved is set only by save(), and onDestroy reads it to decide whether the take file is kept.
     */
    private boolean recording, saved = false;
    /**
     * Whole seconds of the last kept take, never below 1. It feeds the status text, the default
     * title and the saved description.
     */
    private int sec;
    /**
     * Wall-clock milliseconds at recorder start, which stopRec uses to compute sec.
     */
    private long startAt;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Skin.load(this); Ui.sync();
        try { Skin.paintWindow(this); } catch (Exception ignored) {}

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(18), dp(18), dp(12));

        root.addView(Ui.topBar(this, "语音笔记", this::finish));

        titleInput = new EditText(this);
        titleInput.setHint("标题，可以不填"); titleInput.setTextSize(18f);
        titleInput.setSingleLine(true);
        titleInput.setContentDescription("标题，可以不填");
        root.addView(titleInput, new LinearLayout.LayoutParams(-1, -2));

        status = Ui.label(this, "", 15, Ui.SUB, false);
        root.addView(status, new LinearLayout.LayoutParams(-1, -2));

        mainBtn = button("开始录音", 22, 62);
        mainBtn.setOnClickListener(v -> {
            if (recording) stopRec(); else startRec();
        });
        root.addView(mainBtn);

        listenBtn = button("试听", 18, 54);
        listenBtn.setOnClickListener(v -> playOrStop());
        root.addView(listenBtn);

        againBtn = button("重录", 18, 54);
        againBtn.setOnClickListener(v -> resetTake());
        root.addView(againBtn);

        saveBtn = button("保存", 18, 54);
        saveBtn.setOnClickListener(v -> save());
        root.addView(saveBtn);

        setDone(false);   // 还没录，三个结果按钮先藏着

        setContentView(root);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // 进来就把焦点落在大开始键上
        mainBtn.requestFocus();

        // 先把麦克风权限讨了，按一下就能用
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // 9201 is the request code that onRequestPermissionsResult checks before updating the
            // status, and startRec reuses it when permission is still missing.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 9201);
        }
    }

    /**
     * Converts dp to pixels using the screen density, rounded to the nearest pixel; for example,
     * 18 at density 2.75 gives 49.5, which rounds to 50.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private Button button(String t, int size, int h) {
        Button x = new Button(this); x.setText(t); x.setTextSize(size); x.setAllCaps(false);
        x.setTextColor(Ui.TEXT);
        try { x.setBackground(Ui.round(this, Ui.CARD, 12)); } catch (Exception ignored) {}
        x.setContentDescription(t);  // 完整读出按钮名字
        // -1 is MATCH_PARENT, so every action button spans the row, and its height comes from h in
        // dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(h));
        lp.topMargin = dp(10);
        x.setLayoutParams(lp);
        return x;
    }

    private void setDone(boolean on) { // 录完才露出这三样
        int v = on ? View.VISIBLE : View.GONE;
        listenBtn.setVisibility(v);
        againBtn.setVisibility(v);
        saveBtn.setVisibility(v);
    }

    private boolean micOk() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void startRec() {
        // Stops any playback first so a new take never starts while an old one is playing.
        stopPlayer();
        if (!micOk()) {
            // Returns without recording; once permission is granted the user has to tap again,
            // because the result callback only updates the status text.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 9201);
            return;
        }
        try {
            File dir = new File(getFilesDir(), "attachments");
            if (!dir.exists()) dir.mkdirs();
            // Naming by the current milliseconds gives each take started at a different moment its
            // own file.
            File f = new File(dir, "voice-" + System.currentTimeMillis() + ".m4a");
            MediaRecorder m = new MediaRecorder();
            mr = m;   // 先记下，出错时 catch 里能释放
            m.setAudioSource(MediaRecorder.AudioSource.MIC);
            m.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            m.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            m.setAudioEncodingBitRate(64_000);
            m.setAudioSamplingRate(44100);
            m.setOutputFile(f.getAbsolutePath());
            m.prepare(); m.start();
            // file and recording are set only after start() returns, so a failed start leaves no
            // half-recorded file referenced.
            file = f; recording = true; startAt = System.currentTimeMillis();
            mainBtn.setText("停止录音");
            mainBtn.setContentDescription("停止录音");  // 状态变了，描述跟着同步
            status.setText("录着呢"); setDone(false);
        } catch (Exception e) {
            recording = false;
            if (mr != null) { try { mr.release(); } catch (Exception ignored) {} }
            mr = null;
            mainBtn.setText("开始录音");
            status.setText("录音起不来，检查下麦克风权限");
        }
    }

    private void stopRec() {
        if (!recording) return;
        recording = false;
        try { mr.stop(); } catch (Exception ignored) {}
        try { mr.release(); } catch (Exception ignored) {}
        mr = null;
        mainBtn.setText("开始录音");
        mainBtn.setContentDescription("开始录音");
        // A missing file, or one under 1024 bytes, counts as nothing recorded: it is deleted and
        // the result buttons stay hidden.
        if (file == null || !file.exists() || file.length() < 1024) {
            if (file != null) file.delete();
            file = null;   // 没录到啥，归零重来
            status.setText("太短了，再来一次"); setDone(false);
        } else {
            // Elapsed time is floored to whole seconds with a minimum of 1; for example, 2,700 ms
            // becomes 2, and 400 ms with a large enough file becomes 1.
            sec = Math.max(1, (int) ((System.currentTimeMillis() - startAt) / 1000));
            status.setText("录了 " + sec + " 秒");
            setDone(true);
            listenBtn.requestFocus();   // 录完焦点落到「试听」
        }
    }

    private void playOrStop() {
        if (file == null) return;
        // A non-null player means playback is running, so the same button acts as stop.
        if (player != null) { stopPlayer(); return; }
        MediaPlayer p = new MediaPlayer();
        try {
            p.setDataSource(file.getAbsolutePath());
            // When playback ends on its own, the listener clears player, so the next tap starts a
            // fresh playback.
            p.setOnCompletionListener(mp -> stopPlayer());
            p.prepare(); p.start(); player = p;
            status.setText("放着呢，再点试听就停");
        } catch (Exception e) {
            // A take that fails before start is never in player, so its own player is let go here.
            status.setText("放不出来"); if (player == null) p.release(); stopPlayer();
        }
    }

    private void stopPlayer() {
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    private void resetTake() {
        stopPlayer();
        if (file != null) file.delete();
        // Clearing file before startRec means a failed restart leaves nothing to play or save.
        file = null; setDone(false); status.setText("重新录");
        startRec();
    }

    private void save() {
        if (file == null) return;
        stopPlayer();
        // A blank title falls back to one built from sec; for example, a 12-second take is saved
        // as 语音笔记 12 秒.
        String t = titleInput.getText() == null ? "" : titleInput.getText().toString().trim();
        if (t.isEmpty()) t = "语音笔记 " + sec + " 秒";
        // The title is passed twice, and the attachment is referenced by its bare file name with
        // the local: prefix rather than by a full path.
        VoiceBridge.INSTANCE.addNote(this, t, t, "local:" + file.getName(), "录音 " + sec + " 秒");
        // Marks the file as kept so that onDestroy does not delete it after finish().
        saved = true;
        Toast.makeText(this, "存进时光笔记了", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        super.onRequestPermissionsResult(code, p, r);
        if (code == 9201) {
            status.setText(micOk() ? "能用了，可以开始录音" : "没给麦克风权限，用不了");
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // Leaving the screen mid-recording finalizes the take through the normal stop path, so the
        // size check and the result buttons still apply.
        if (recording) try { stopRec(); } catch (Exception ignored) {}
    }

    @Override protected void onDestroy() {
        stopPlayer();
        // An unsaved take is deleted here, including one that stopRec kept but the user never
        // saved.
        if (!saved && file != null) { try { file.delete(); } catch (Exception ignored) {} file = null; }
        // Stops and releases a recorder still marked as running, without stopRec's file check or
        // UI updates.
        if (recording) { recording = false; try { mr.stop(); } catch (Exception ignored) {}
            try { mr.release(); } catch (Exception ignored) {} mr = null; }
        super.onDestroy();
    }
}
