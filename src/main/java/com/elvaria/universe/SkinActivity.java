/*
 * Shows every skin in Skin.ALL as a tappable row with a preview chip and its name, and marks the
 * active one. Choosing a different skin saves it through Skin.set and recreates the activity, so
 * the list is rebuilt against the new mode.
 */
package com.elvaria.universe;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class SkinActivity extends Activity {
    /**
     * Holds the skin rows; render clears and refills it.
     */
    private LinearLayout list;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout root = Ui.root(this, 18);
        root.addView(Ui.topBar(this, "背景切换", () -> finish()));

        ScrollView sv = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        // Width matches the parent, and height is 0 with weight 1, so the scroll area takes the
        // space left below the top bar.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, 0, 1f);
        slp.topMargin = Ui.dp(this, 10);
        root.addView(sv, slp);

        setContentView(root);
        render();
        // Focuses the first row, or passes null when there are no rows.
        Ui.focus(list.getChildCount() > 0 ? list.getChildAt(0) : null);
    }

    private void render() {
        list.removeAllViews();
        // Read once, so every row is compared against the same mode.
        int cur = Skin.mode;
        for (int i = 0; i < Skin.ALL.length; i++) {
            final int mode = Skin.ALL[i];
            final String name = Skin.NAMES[i];
            final boolean on = (mode == cur);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setFocusable(true);
            row.setClickable(true);
            row.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
            row.setBackground(Ui.round(this, on ? Ui.CARD_PRESS : Ui.CARD, 14));
            // The active row gets the pressed background and a description with the "current"
            // suffix, so accessibility services announce which skin is in use.
            row.setContentDescription(on ? name + "，当前使用" : name);

            View chip = new View(this);
            // Each chip calls Skin.swatch, which switches the global skin state briefly and then
            // restores it.
            chip.setBackground(Skin.swatch(mode, this));
            chip.setFocusable(false);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40));
            row.addView(chip, clp);

            TextView tv = Ui.label(this, on ? name + "，当前使用" : name, 19, Ui.TEXT, on);
            tv.setFocusable(false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
            lp.leftMargin = Ui.dp(this, 12);
            row.addView(tv, lp);

            row.setOnClickListener(v -> {
                // Tapping the active skin only shows a toast and leaves the state unchanged.
                if (Skin.mode == mode) {
                    Toast.makeText(this, "现在用的就是" + name, Toast.LENGTH_SHORT).show();
                    return;
                }
                Skin.set(this, mode);
                Toast.makeText(this, "换成" + name + "了", Toast.LENGTH_SHORT).show();
                // recreate runs onCreate again, so render redraws the list for the mode that
                // Skin.set has just stored and applied.
                recreate();
            });
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
            rlp.topMargin = Ui.dp(this, 8);
            list.addView(row, rlp);
        }
    }
}
