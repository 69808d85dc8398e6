/*
 * Keeps the app's current skin as static state: a mode number saved in the "skin" shared
 * preferences, plus the colors that follow from it. load and set change mode, then applyColors
 * rewrites every public color field, the private gradient ends and the picture flag. Readers of
 * TEXT, CARD and the other fields see a new skin only after one of these has run. paint and
 * paintWindow reload the saved preference, then put either a drawable resource or a top-left to
 * bottom-right gradient behind a view or a window. swatch borrows the same state to build a
 * preview for any mode, then restores the previous mode.
 */
package com.elvaria.universe;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

/**
 * 统一视觉皮肤。改 SharedPreferences skin.mode。
 * SPACE/NEBULA_*：真背景图——Activity 根 View 设资源；其它皮肤用渐变/实色背景。
 */
public class Skin {
    private static final String SP = "skin";
    /**
     * Mode ids are stored values, not positions, so they need not be contiguous; only the ids
     * listed in ALL count as valid.
     */
    public static final int SPACE = 0, NEBULA_SEA = 20, NEBULA_NIGHT = 21, NEBULA_ROSE = 22, NEBULA_MOSS = 23,
            BLACK = 1, MARS = 9,
            WARM = 5, LIGHT_PINK = 15, LIGHT_BLUE = 16, LIGHT_MINT = 17;
    public static final int WHITE = 2, COSMOS = 7, GALAXY = 8, AURORA2 = 10, SAKURA = 11, PEACH = 12, MINT = 13, LILAC = 14;
    private static final int MAX_MODE = 23;
    /**
     * ALL and NAMES are parallel arrays: NAMES[i] labels ALL[i], so both must keep the same length
     * and order, because the picker screen indexes them together.
     */
    public static final int[] ALL = {SPACE, NEBULA_SEA, NEBULA_NIGHT, NEBULA_ROSE, NEBULA_MOSS, BLACK, MARS, LIGHT_PINK, LIGHT_BLUE, LIGHT_MINT};
    public static final String[] NAMES = {"科幻星云", "深海星云", "极夜星云", "星尘玫瑰", "墨绿星云", "纯黑", "火星橙", "浅樱粉", "浅雾蓝", "浅奶绿"};

    /**
     * Current mode; load and set change it, and swatch changes it briefly.
     */
    public static int mode = SPACE;
    /**
     * ARGB colors that applyColors overwrites as a group; these starting values hold only until
     * load or set first runs.
     */
    public static int TEXT = 0xFFFFFFFF, SUB = 0xFFA8B6D6, CARD = 0xF216203A, CARD_PRESS = 0xF224325A, ACCENT = 0xFF4C8DFF;
    /** 实色背景色（亮色皮肤是浅色，深色皮肤暗色）。 */
    public static int BG = 0xFF0E1424;
    private static int bgTop = 0xFF0E1424, bgBottom = 0xFF0E1424; // 渐变背景（左上到右下；同色=实色）
    private static boolean imageBg = true; // 是否用真背景图（星云系列）

    /**
     * Linear scan of ALL; for example, 20 passes and 3 fails.
     */
    public static boolean valid(int m) { for (int a : ALL) if (a == m) return true; return false; }

    public static void load(Context c) {
        // A missing key gives SPACE; a stored value not in ALL, or any exception while reading
        // preferences, also falls back to SPACE.
        try { mode = c.getSharedPreferences(SP, Context.MODE_PRIVATE).getInt("mode", SPACE); if (!valid(mode)) mode = SPACE; }
        catch (Exception e) { mode = SPACE; }
        // Colors are recomputed even when mode is unchanged, so the fields always match mode after
        // load returns.
        applyColors();
    }

    public static void set(Context c, int m) {
        // m is not checked here, so an id outside ALL is kept and saved, but the next load
        // replaces it with SPACE.
        mode = m;
        // apply() writes in the background, and a failure to save is swallowed, so the in-memory
        // mode changes either way.
        try { c.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().putInt("mode", m).apply(); } catch (Exception ignored) {}
        applyColors();
    }

    /** 是否浅色皮肤。 */
    public static boolean isLight() { return mode == WHITE || mode == WARM || mode == LIGHT_PINK || mode == LIGHT_BLUE || mode == LIGHT_MINT; }

    private static void applyColors() {
        // The flag is reset first so that only branches which set it true use a picture; each
        // branch assigns every color field, so no value from the previous skin survives.
        imageBg = false;
        switch (mode) {
            case NEBULA_SEA:   imageBg = true; TEXT=0xFFFFFFFF; SUB=0xFF9FD8F2; CARD=0xF2071B2C; CARD_PRESS=0xF2102C46; ACCENT=0xFF00C2FF; BG=0xFF020A14; bgTop=0xFF0B3A6B; bgBottom=0xFF01050A; break;
            case NEBULA_NIGHT: imageBg = true; TEXT=0xFFF3F0FF; SUB=0xFFB6AEE8; CARD=0xF20F0B24; CARD_PRESS=0xF21B1540; ACCENT=0xFF9C6BFF; BG=0xFF050310; bgTop=0xFF2A1B5E; bgBottom=0xFF020208; break;
            case NEBULA_ROSE:  imageBg = true; TEXT=0xFFFFF0F6; SUB=0xFFE7B0C8; CARD=0xF2210A18; CARD_PRESS=0xF2321226; ACCENT=0xFFFF6FA8; BG=0xFF0D0410; bgTop=0xFF5E1B3A; bgBottom=0xFF080208; break;
            case NEBULA_MOSS:  imageBg = true; TEXT=0xFFF0FFF6; SUB=0xFFA6D9BE; CARD=0xF2051C14; CARD_PRESS=0xF20A2E22; ACCENT=0xFF35E0A0; BG=0xFF020C09; bgTop=0xFF0C4636; bgBottom=0xFF010706; break;
            case BLACK:       TEXT=0xFFFFFFFF; SUB=0xFFB9B9B9; CARD=0xFF1C1C1C; CARD_PRESS=0xFF2C2C2C; ACCENT=0xFF6FA8FF; BG=0xFF000000; bgTop=0xFF000000; bgBottom=0xFF000000; break;
            case COSMOS:      TEXT=0xFFFFFFFF; SUB=0xFF9FBADC; CARD=0xF20B1A2E; CARD_PRESS=0xF2152A46; ACCENT=0xFF3FB8FF; BG=0xFF040D1A; bgTop=0xFF104A82; bgBottom=0xFF03070F; break;
            case GALAXY:      TEXT=0xFFF7F0FF; SUB=0xFFC0A6E6; CARD=0xF21C1030; CARD_PRESS=0xF22C1A4A; ACCENT=0xFFB07BFF; BG=0xFF0B0518; bgTop=0xFF4A1F8A; bgBottom=0xFF07030F; break;
            case MARS:        TEXT=0xFFFFF2EA; SUB=0xFFDDAE96; CARD=0xF2230F0A; CARD_PRESS=0xF2361A12; ACCENT=0xFFFF7A45; BG=0xFF120704; bgTop=0xFF7A2A12; bgBottom=0xFF0C0403; break;
            case AURORA2:     TEXT=0xFFECFFF8; SUB=0xFF8FD9C2; CARD=0xF206201B; CARD_PRESS=0xF20B322B; ACCENT=0xFF2FE3A8; BG=0xFF04120E; bgTop=0xFF11785C; bgBottom=0xFF020A08; break;
            case SAKURA:      TEXT=0xFFFFF2F7; SUB=0xFFE3A8C0; CARD=0xF2281220; CARD_PRESS=0xF23A1B2E; ACCENT=0xFFFF8FB8; BG=0xFF1A0A12; bgTop=0xFF6E2246; bgBottom=0xFF12060B; break;
            case PEACH:       TEXT=0xFFFFF4EE; SUB=0xFFE7B8A0; CARD=0xF2261512; CARD_PRESS=0xF238221A; ACCENT=0xFFFFA07A; BG=0xFF1A0B07; bgTop=0xFF7A3520; bgBottom=0xFF120705; break;
            case MINT:        TEXT=0xFFF0FFFA; SUB=0xFFA6E0CD; CARD=0xF2082620; CARD_PRESS=0xF20D3730; ACCENT=0xFF7FE0C0; BG=0xFF04120F; bgTop=0xFF126E5E; bgBottom=0xFF030B09; break;
            case LILAC:       TEXT=0xFFF9F2FF; SUB=0xFFD0B8E8; CARD=0xF21F122E; CARD_PRESS=0xF22E1B44; ACCENT=0xFFCBA6FF; BG=0xFF0E0718; bgTop=0xFF46226E; bgBottom=0xFF08040F; break;
            case LIGHT_PINK:   TEXT=0xFF3A2230; SUB=0xFF8A6E7C; CARD=0xFFFFFFFF; CARD_PRESS=0xFFFFE9F1; ACCENT=0xFFE0618C; BG=0xFFFFF2F6; bgTop=0xFFFFE3EC; bgBottom=0xFFFFF7F9; break;
            case LIGHT_BLUE:   TEXT=0xFF1B2C3A; SUB=0xFF6E8494; CARD=0xFFFFFFFF; CARD_PRESS=0xFFE8F1FA; ACCENT=0xFF2F7FD8; BG=0xFFF2F7FF; bgTop=0xFFDDEAF8; bgBottom=0xFFF7FAFF; break;
            case LIGHT_MINT:   TEXT=0xFF20402F; SUB=0xFF6F8E7E; CARD=0xFFFFFFFF; CARD_PRESS=0xFFE9F7EF; ACCENT=0xFF2FA06A; BG=0xFFF4FBF6; bgTop=0xFFDDF3E5; bgBottom=0xFFF8FDFA; break;
            // Covers SPACE and any mode without its own case, such as WARM or WHITE, giving them
            // the space colors and a picture background.
            default:           imageBg = true; TEXT=0xFFFFFFFF; SUB=0xFFA8B6D6; CARD=0xD816203A; CARD_PRESS=0xE624325A; ACCENT=0xFF4C8DFF; BG=0xFF0E1424; bgTop=0xFF0E1424; bgBottom=0xFF0E1424; break;
        }
    }

    private static int bgRes() {
        // Only the four nebula modes have their own picture; every other mode, SPACE included,
        // maps to bg_space.
        switch (mode) {
            case NEBULA_SEA: return R.drawable.bg_nebula_sea;
            case NEBULA_NIGHT: return R.drawable.bg_nebula_night;
            case NEBULA_ROSE: return R.drawable.bg_nebula_rose;
            case NEBULA_MOSS: return R.drawable.bg_nebula_moss;
            default: return R.drawable.bg_space; // 科幻星云
        }
    }

    /** 给页面根 View 上背景：星云系列用真图，其它渐变/实色。 */
    public static void paint(Activity a, View root) {
        if (root == null) return;
        // Reloads the preference on each call, so a skin saved from another screen is applied
        // before painting.
        load(a);
        if (imageBg) {
            // If setting the resource throws, the early return is skipped and the gradient below
            // is used instead.
            try { root.setBackgroundResource(bgRes()); return; } catch (Exception ignored) {}
        }
        // When bgTop equals bgBottom, as with BLACK, the gradient draws a solid fill.
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{bgTop, bgBottom}));
    }

    /** 给 Window 上背景。 */
    public static void paintWindow(Activity a) {
        load(a);
        // Same choice as paint, but applied to the activity window; gradient failures are ignored
        // as well.
        if (imageBg) { try { a.getWindow().setBackgroundDrawableResource(bgRes()); return; } catch (Exception ignored) {} }
        try { a.getWindow().setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{bgTop, bgBottom})); } catch (Exception ignored) {}
    }

    /** 皮肤预览缩略图。 */
    public static Drawable swatch(int m, Context c) {
        int old = mode;
        // Switches to m so that applyColors, imageBg and bgRes all describe the previewed skin
        // until the previous mode is restored below.
        mode = m; applyColors();
        Drawable out = null;
        if (imageBg) {
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // A sample size of 4 decodes a quarter of the width and height, one sixteenth of
                // the pixels, which is enough for a small chip.
                o.inSampleSize = 4;
                Bitmap b = BitmapFactory.decodeResource(c.getResources(), bgRes(), o);
                if (b != null) {
                    RoundedBitmapDrawable rd = RoundedBitmapDrawableFactory.create(c.getResources(), b);
                    // The radius is 10 dp in pixels; at density 3.0 that is 30.
                    rd.setCornerRadius(10f * c.getResources().getDisplayMetrics().density);
                    out = rd;
                }
            } catch (Throwable ignored) {}
        }
        if (out == null) {
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{bgTop, bgBottom});
            // For example, density 2.75 gives round(27.5) = 28 px corners.
            int r = Math.round(10f * c.getResources().getDisplayMetrics().density);
            g.setCornerRadius(r);
            // Draws a 1 dp border in the previewed skin's CARD color, since the fields still hold
            // m's values here.
            g.setStroke(Math.round(1f * c.getResources().getDisplayMetrics().density), CARD);
            out = g;
        }
        // Restores the earlier mode and its colors; without this step the whole app would stay on
        // the previewed skin.
        mode = old; applyColors();
        return out;
    }
}
