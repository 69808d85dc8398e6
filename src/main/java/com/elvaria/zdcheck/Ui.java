/*
 * Keeps the current skin colours in mutable static fields and passes dp conversion, text labels
 * and rounded backgrounds through to the Ui in the universe package. The fields copy Skin's values
 * when the class loads, and applySkin reloads Skin and copies them again, so a page must call it
 * before drawing to see the current skin.
 */
package com.elvaria.zdcheck;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import com.elvaria.universe.Skin;

/** 争渡打卡各页用的小零件：颜色跟着皮肤走；文字、圆角底、dp 换算交给首页的 Ui。 */
public final class Ui {
    /** 背景、正文、浅字、卡片底，applySkin 时从 Skin 抄过来 */
    public static int BG = Skin.BG, TEXT = Skin.TEXT, SUB = Skin.SUB, CARD = Skin.CARD;

    private Ui() {}

    /** 读一遍当前皮肤，把配色抄过来（页面开画前调） */
    public static void applySkin(Activity a) {
        Skin.load(a);
        BG = Skin.BG; TEXT = Skin.TEXT; SUB = Skin.SUB; CARD = Skin.CARD;
    }

    public static int dp(Context c, int v) { return com.elvaria.universe.Ui.dp(c, v); }

    public static TextView text(Context c, String s, int sizeSp, int color, boolean bold) {
        return com.elvaria.universe.Ui.label(c, s, sizeSp, color, bold);
    }

    /** 圆角色块 */
    public static GradientDrawable shape(int color, int radiusDp, Context c) {
        // The argument order differs here: round takes the context first.
        return com.elvaria.universe.Ui.round(c, color, radiusDp);
    }
}
