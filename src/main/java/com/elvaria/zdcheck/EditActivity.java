/*
 * A form for adding or editing one account, built in code, with fields for user, password,
 * check-in time and an on/off switch. Saving parses the free-text time with parseTime, stores the
 * account, and then sets its alarm. Saving must come first, because the store gives a new account
 * its id. The test button saves the same way and then calls Runner on the stored id, showing the
 * result in a toast.
 */
package com.elvaria.zdcheck;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaria.universe.Skin;

/** 添加 / 修改 一个账号填在这。写账号、密码和几点几分，改完存起来 */
public class EditActivity extends Activity {

    /**
     * -1 means add mode. Only positive ids are looked up in the store.
     */
    private int id = -1;
    private Account acc;
    private EditText userInput;
    private EditText passInput;
    private EditText timeInput;
    private TextView autoSw;
    private Button testBtn;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = getIntent().getIntExtra("id", -1);
        acc = id > 0 ? AccountStore.get(this, id) : null;
        // An unknown or missing id also falls back to a blank account, which save treats as new
        // because its id is -1.
        if (acc == null) { acc = new Account(); acc.id = -1; acc.hour = 8; acc.minute = 0; }
        try {
            getWindow().setStatusBarColor(Ui.BG);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } catch (Exception ignored) {}
        buildUi();
    }

    private void buildUi() {
        ScrollView sv = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Ui.applySkin(this);
        Skin.paint(this, root);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));

        root.addView(Ui.text(this, acc.id > 0 ? "修改账号" : "添加账号", 24, Ui.TEXT, true));

        // 账号
        userInput = new EditText(this);
        userInput.setTextSize(17);
        userInput.setSingleLine(true);
        userInput.setHint("手机号、邮箱或者用户名");
        userInput.setText(acc.user);
        userInput.setTextColor(Ui.TEXT);
        userInput.setHintTextColor(0xffA9B2BC);
        userInput.setBackground(Ui.shape(Ui.CARD, 12, this));
        userInput.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        LinearLayout.LayoutParams userLp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 52));
        userLp.topMargin = Ui.dp(this, 6); userLp.bottomMargin = Ui.dp(this, 12);
        root.addView(userInput, userLp);

        // 密码
        passInput = new EditText(this);
        passInput.setTextSize(17);
        passInput.setSingleLine(true);
        passInput.setHint("登录密码");
        passInput.setText(acc.pass);
        passInput.setTextColor(Ui.TEXT);
        passInput.setHintTextColor(0xffA9B2BC);
        passInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passInput.setBackground(Ui.shape(Ui.CARD, 12, this));
        passInput.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        LinearLayout.LayoutParams passLp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 52));
        passLp.topMargin = Ui.dp(this, 6); passLp.bottomMargin = Ui.dp(this, 14);
        root.addView(passInput, passLp);

        // 打卡时间（输入框）
        root.addView(Ui.text(this, "打卡时间", 14, Ui.SUB, false));
        timeInput = new EditText(this);
        timeInput.setTextSize(17);
        timeInput.setSingleLine(true);
        timeInput.setHint("例如 8点30分");
        // Pre-fills in the 8点30分 style without padding, so 8:05 shows as 8点5分, which parseTime
        // reads back correctly.
        timeInput.setText(acc.hour + "点" + acc.minute + "分");
        timeInput.setTextColor(Ui.TEXT);
        timeInput.setHintTextColor(0xffA9B2BC);
        timeInput.setInputType(InputType.TYPE_CLASS_TEXT);
        timeInput.setBackground(Ui.shape(Ui.CARD, 12, this));
        timeInput.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        timeInput.setContentDescription("打卡时间，输入几点几分");
        LinearLayout.LayoutParams timeLp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 52));
        timeLp.topMargin = Ui.dp(this, 6);
        root.addView(timeInput, timeLp);

        // 每天自动打卡（开关）
        autoSw = new TextView(this);
        autoSw.setTextSize(17);
        autoSw.setTextColor(Ui.TEXT);
        autoSw.setGravity(Gravity.CENTER_VERTICAL);
        autoSw.setBackground(Ui.shape(Ui.CARD, 12, this));
        autoSw.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        autoSw.setClickable(true); autoSw.setFocusable(true);
        setSwText(acc.enabled);
        // The switch only changes the in-memory account. Nothing is stored or scheduled until Save
        // or the test button is pressed.
        autoSw.setOnClickListener(v -> { acc.enabled = !acc.enabled; setSwText(acc.enabled); });
        LinearLayout.LayoutParams autoLp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 52));
        autoLp.topMargin = Ui.dp(this, 12);
        root.addView(autoSw, autoLp);

        // 按钮们：立即试一次 / 保存
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        testBtn = new Button(this);
        testBtn.setText("立即试一次");
        testBtn.setTextSize(16);
        testBtn.setAllCaps(false);
        testBtn.setTextColor(Ui.TEXT);
        testBtn.setBackground(Ui.shape(Ui.CARD, 12, this));
        testBtn.setOnClickListener(v -> doTest());
        bar.addView(testBtn, new LinearLayout.LayoutParams(0, Ui.dp(this, 52), 1));
        Button save = new Button(this);
        save.setText("保存");
        save.setTextSize(16);
        save.setAllCaps(false);
        save.setTextColor(0xffffffff);
        save.setTypeface(Typeface.DEFAULT_BOLD);
        save.setBackground(Ui.shape(0xff00A88F, 12, this));
        // A failed save keeps the screen open, so the user can fix the input.
        save.setOnClickListener(v -> { if (saveAcc(true)) finish(); });
        LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(0, Ui.dp(this, 52), 1);
        saveLp.leftMargin = Ui.dp(this, 10);
        bar.addView(save, saveLp);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
        blp.topMargin = Ui.dp(this, 14);
        root.addView(bar, blp);

        sv.addView(root);
        setContentView(sv);
    }

    private void setSwText(boolean on) {
        autoSw.setText("自动打卡" + (on ? "已开" : "已关"));
    }

    /** 把“8点30分”“下午3点30分”“8:30”这些写法都听懂，都变成 {时, 分}。12 小时制自动换 24 小时制，两个都能写 */
    public static int[] parseTime(String raw) {
        if (raw == null) return null;
        // Removes full-width and ASCII spaces first, so 8 点 30 and 8点30 parse the same way.
        String t = raw.replace("\u3000", "").replace(" ", "").trim();
        if (t.isEmpty()) return null;
        // Order matters here. 点钟 must become 点 before anything else, and 点半 must become 点30 before
        // a lone 半 is replaced. 下午3点半 becomes 下午3点30.
        t = t.replace("点钟", "点").replace("時", "时").replace("时", "点").replace("分", "")
             .replace("点半", "点30").replace("点一刻", "点15").replace("点三刻", "点45")
             .replace("半", "30");
        boolean pm = t.contains("下午") || t.contains("晚上") || t.contains("傍晚") || t.contains("夜里");
        boolean noon = t.contains("中午");
        boolean am = t.contains("上午") || t.contains("早上") || t.contains("早晨") || t.contains("凌晨");
        // The period words are removed after the flags are read, so only digits and separators
        // remain.
        t = t.replace("上午", "").replace("下午", "").replace("早上", "").replace("早晨", "")
             .replace("中午", "").replace("晚上", "").replace("夜里", "").replace("傍晚", "").replace("凌晨", "");
        int h, m;
        if (t.contains("点")) {
            String[] a = t.split("点");
            try {
                h = Integer.parseInt(a[0].replaceAll("[^0-9]", ""));
                // Characters in the minute part that are not digits become zeros rather than being
                // dropped. A time with no minute part, such as 8点, gives 0 minutes.
                m = a.length > 1 ? Integer.parseInt(a[1].replaceAll("[^0-9]", "0")) : 0;
            } catch (Exception e) { return null; }
        } else if (t.contains(":") || t.contains("：") || t.contains(".")) {
            // Handles 8:30, the full-width colon and 8.30, all split the same way.
            String[] a = t.split("[:：.]");
            try {
                h = Integer.parseInt(a[0].replaceAll("[^0-9]", ""));
                m = a.length > 1 ? Integer.parseInt(a[1].replaceAll("[^0-9]", "0")) : 0;
            } catch (Exception e) { return null; }
        } else {
            // A bare number means the hour. Text with no digits makes parseInt fail, and the
            // method returns null.
            try { h = Integer.parseInt(t.replaceAll("[^0-9]", "")); m = 0; } catch (Exception e) { return null; }
        }
        // 下午3点30 gives 15:30. 中午 adds 12 only for hours 1 to 6, so 中午12点 stays 12 and 中午1点 becomes
        // 13. 凌晨12点 becomes 0.
        if (pm && h < 12) h += 12;
        if (noon && h >= 1 && h <= 6) h += 12;
        if (am && h == 12) h = 0;
        // Out-of-range values are rejected, not wrapped, so 25点 or 8点75 returns null.
        if (h < 0 || h > 23) return null;
        if (m < 0 || m > 59) return null;
        return new int[]{h, m};
    }

    /** @return 存好没 */
    private boolean saveAcc(boolean finishToast) {
        acc.user = userInput.getText().toString().trim();
        // The password is not trimmed, so leading and trailing spaces are kept in it.
        acc.pass = passInput.getText().toString();
        if (acc.user.isEmpty() || acc.pass.isEmpty()) {
            Toast.makeText(this, "账号和密码都得填", Toast.LENGTH_SHORT).show();
            return false;
        }
        int[] tf = parseTime(timeInput.getText().toString());
        if (tf == null) {
            timeInput.requestFocus();
            Toast.makeText(this, "时间没看懂，照 8点30分 这样写", Toast.LENGTH_SHORT).show();
            return false;
        }
        acc.hour = tf[0];
        acc.minute = tf[1];
        // Must come before schedule, because save gives a new account its id and pi builds its
        // request code from that id.
        AccountStore.save(this, acc);
        AlarmHelper.schedule(this, acc);
        if (finishToast) Toast.makeText(this, "存好了", Toast.LENGTH_SHORT).show();
        return true;
    }

    /** 不等第二天，就现在跑一次 */
    private void doTest() {
        // Saves first so that Runner, which only gets the id, finds the current values in the
        // store.
        if (!saveAcc(false)) return;
        testBtn.setEnabled(false);
        testBtn.setText("正在跑…");
        // The application context is passed so the run is not tied to this screen. The callback
        // still changes this Activity's views and shows a toast from it.
        Runner.run(getApplicationContext(), acc.id, (text, ok) -> {
            testBtn.setEnabled(true);
            testBtn.setText("立即试一次");
            Toast.makeText(this, (ok ? "成了：" : "没成：") + text.replace("｜", "，"),
                    Toast.LENGTH_LONG).show();
        });
    }
}
