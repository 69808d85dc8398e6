package com.elvaria.universe;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.MathContext;

/** 单位换算：长度（米换尺……）和重量（斤换公斤……），输一个数，其它单位一起算出来。 */
public class UnitsActivity extends Activity {
    /** 各组单位名和折成基准单位（米 / 公斤）的倍数。 */
    static final String[][] NAMES = {
            {"米", "厘米", "毫米", "公里", "尺", "寸", "里", "英尺", "英寸"},
            {"公斤", "克", "斤", "两", "吨", "磅"}};
    static final double[][] RATE = {
            {1, 0.01, 0.001, 1000, 1.0 / 3, 1.0 / 30, 500, 0.3048, 0.0254},
            {1, 0.001, 0.5, 0.05, 1000, 0.45359237}};
    private static final String[] KIND = {"长度", "重量"};

    private int kind = 0, from = 0;
    private EditText numIn;
    private TextView fromLabel;
    private LinearLayout units, results;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (!SafeLock.enter(this, "units")) return;

        LinearLayout root = Ui.root(this, 18);
        root.addView(Ui.topBar(this, "单位换算", this::finish));

        LinearLayout kinds = new LinearLayout(this);
        kinds.setOrientation(LinearLayout.HORIZONTAL);
        for (int k = 0; k < KIND.length; k++) {
            final int kk = k;
            Button kb = button(KIND[k]);
            kb.setOnClickListener(v -> { kind = kk; from = 0; showUnits(); convert(); });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1);
            if (k > 0) p.leftMargin = Ui.dp(this, 10);
            kinds.addView(kb, p);
        }
        root.addView(kinds, lp());

        numIn = new EditText(this);
        numIn.setHint("输入数字");
        numIn.setTextSize(20);
        numIn.setSingleLine(true);
        numIn.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        numIn.setTextColor(Ui.TEXT);
        numIn.setHintTextColor(Ui.SUB);
        numIn.setContentDescription("输入数字");
        numIn.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void onTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void afterTextChanged(Editable e) { convert(); }
        });
        root.addView(numIn, lp());

        fromLabel = Ui.label(this, "", 17, Ui.TEXT, true);
        fromLabel.setFocusable(true);
        root.addView(fromLabel, lp());
        units = new LinearLayout(this);
        units.setOrientation(LinearLayout.VERTICAL);
        root.addView(units, lp());

        results = new LinearLayout(this);
        results.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(this);
        sv.addView(results, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, 0, 1f);
        rp.topMargin = Ui.dp(this, 10);
        root.addView(sv, rp);

        setContentView(root);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        showUnits();
        convert();
        Ui.focus(numIn);
    }

    private LinearLayout.LayoutParams lp() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = Ui.dp(this, 10);
        return p;
    }

    private Button button(String s) {
        Button b = new Button(this);
        b.setText(s);
        b.setTextSize(17);
        b.setAllCaps(false);
        b.setTextColor(Ui.TEXT);
        b.setBackground(Ui.round(this, Ui.CARD, 12));
        b.setContentDescription(s);
        return b;
    }

    /** 当前这组的单位按钮，一行四个，点哪个就从哪个换。 */
    private void showUnits() {
        units.removeAllViews();
        fromLabel.setText(KIND[kind] + "，从 " + NAMES[kind][from] + " 换");
        LinearLayout row = null;
        for (int i = 0; i < NAMES[kind].length; i++) {
            if (i % 4 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                units.addView(row, lp());
            }
            final int u = i;
            Button ub = button(NAMES[kind][i]);
            ub.setOnClickListener(v -> { from = u; showUnits(); convert(); });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1);
            p.leftMargin = i % 4 == 0 ? 0 : Ui.dp(this, 6);
            row.addView(ub, p);
        }
        // 末行补空位，按钮宽度一致
        for (int i = NAMES[kind].length; i % 4 != 0; i++) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Ui.dp(this, 48), 1);
            p.leftMargin = Ui.dp(this, 6);
            row.addView(new TextView(this), p);
        }
    }

    /** 把输入的数换成这组其它单位，一行一个。 */
    private void convert() {
        results.removeAllViews();
        String s = numIn.getText() == null ? "" : numIn.getText().toString().trim();
        double v;
        try { v = Double.parseDouble(s); } catch (Exception e) { v = Double.NaN; }
        if (s.isEmpty() || Double.isNaN(v) || Double.isInfinite(v)) {
            TextView t = Ui.label(this, s.isEmpty() ? "输个数就能换" : "这不是数字", 16, Ui.SUB, false);
            t.setFocusable(true);
            results.addView(t);
            return;
        }
        for (int i = 0; i < NAMES[kind].length; i++) {
            if (i == from) continue;
            String line = fmt(s) + " " + NAMES[kind][from] + " = "
                    + fmt(conv(v, kind, from, i)) + " " + NAMES[kind][i];
            TextView t = Ui.label(this, line, 18, Ui.TEXT, false);
            t.setFocusable(true);
            t.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
            results.addView(t);
        }
    }

    static double conv(double v, int kind, int from, int to) {
        return v * RATE[kind][from] / RATE[kind][to];
    }

    /** 最多 8 位有效数字，去掉尾巴上的 0。 */
    static String fmt(double v) {
        return new BigDecimal(v).round(new MathContext(8)).stripTrailingZeros().toPlainString();
    }

    private static String fmt(String s) {
        return fmt(Double.parseDouble(s));
    }
}
