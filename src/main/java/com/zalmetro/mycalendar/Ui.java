package com.zalmetro.mycalendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Static styling helpers. The palette is global state set by configure, and colors are applied
 * when a view is created, so views built earlier keep their old colors.
 */
public final class Ui {
    /**
     * Typeface cache indexed by [design][bold]. Index 0 also serves all non-display text.
     */
    private static final Typeface[][] fonts = new Typeface[3][2]; static int design;
    public static int PINK, HOT, PURPLE, INK, MUTED, BG, SURFACE, SOFT, BORDER;
    static { configure(0); }
    private Ui() {}
    /**
     * Out-of-range values are clamped to 0..2, so 5 becomes 2 and -1 becomes 0.
     */
    static void configure(int value) { design = Math.max(0, Math.min(2, value));
        if (design == 1) { PINK = -7906669; HOT = -9023356; PURPLE = -2243085; INK = -593668; MUTED = -4344369; BG = -15263961; SURFACE = -14408905; SOFT = -13225653; BORDER = -11976355; }
        else if (design == 2) { PINK = -6008267; HOT = -13544125; PURPLE = -12099508; INK = -14271696; MUTED = -9931673; BG = -790298; SURFACE = -523; SOFT = -1709091; BORDER = -3419201; }
        else { PINK = -41064; HOT = -54912; PURPLE = -9477986; INK = -14935012; MUTED = -7895161; BG = -592897; SURFACE = Color.WHITE; SOFT = -922117; BORDER = -1514767; } }
    static boolean dark() { return design == 1; }
    /**
     * Design 0 and the current palette colors pass through unchanged. A few specific tints map to
     * per-design equivalents, white maps to SURFACE, and other opaque near-white colors collapse
     * to SOFT.
     */
    static int background(int color) { if (design == 0 || color == 0 || color == SURFACE || color == SOFT || color == BORDER || color == BG || color == PINK || color == HOT) return color;
        if (color == -22326) return dark() ? -7651736 : -1662323; if (color == -7505) return dark() ? -9416407 : -994405; if (color == -1647108) return dark() ? -11976339 : -2891838; if (color == -5006616) return dark() ? -9414513 : -5718128; if (color == Color.WHITE) return SURFACE; if (Color.alpha(color) > 200 && Color.red(color) > 190 && Color.green(color) > 180 && Color.blue(color) > 180) return SOFT; return color; }
    /**
     * Only in the dark design, fairly dark colors other than white and the text palette become
     * INK. For example, grey 128,128,128 turns into INK.
     */
    static int foreground(int color) { return dark() && color != Color.WHITE && color != INK && color != MUTED && color != PURPLE && Color.red(color) < 160 && Color.green(color) < 160 && Color.blue(color) < 180 ? INK : color; }
    /**
     * Rounds to the nearest pixel. For example, 1.5dp at density 2 gives 3px.
     */
    public static int dp(Context c, float value) { return Math.round(value * c.getResources().getDisplayMetrics().density); }
    /**
     * Radius is in dp and is capped per design. Design 2 turns any radius of 16 or more into 6,
     * and design 1 turns 20 or more into 16.
     */
    public static GradientDrawable shape(int color, float radius, Context c) { GradientDrawable d = new GradientDrawable(); d.setColor(background(color)); if (design == 2 && radius >= 16) radius = 6; else if (design == 1 && radius >= 20) radius = 16; d.setCornerRadius(dp(c, radius)); return d; }
    /**
     * Stroke width is always 1.5dp. The stroke color is remapped like the fill.
     */
    public static GradientDrawable outline(int color, int stroke, float radius, Context c) { GradientDrawable d = shape(color, radius, c); d.setStroke(dp(c, 1.5f), background(stroke)); return d; }
    static GradientDrawable card(Context c) { return design == 0 ? shape(SURFACE, 24, c) : outline(SURFACE, BORDER, design == 1 ? 18 : 6, c); }
    /**
     * Non-default designs ignore the index and use one vertical gradient. Design 0 picks one of 12
     * rows via Dates.floorMod.
     */
    public static GradientDrawable pastel(int index, Context c) { if (design != 0) return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{BG, design == 1 ? -14344139 : -1446178, BG});
        int[][] a = {{-1316865, -729364, -1645063}, {-5135, -9753, -3593}, {-1772801, -2300422, -1181441}, {-1575447, -1970457, -985115}, {-4385, -6442, -2837}, {-1450500, -1583888, -988673}, {-2609, -4145, -1560}, {-1905696, -1642529, -789011}, {-203796, -925457, -134923}, {-2038017, -1252358, -986113}, {-923432, -463393, -132881}, {-2099729, -2101003, -1049609}};
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR, a[Dates.floorMod(index, 12)]); }
    public static LinearLayout column(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
    public static LinearLayout row(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.HORIZONTAL); l.setBaselineAligned(false); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    /**
     * The local design shadows the field, so non-display text always uses the design 0 family.
     * Each face is loaded from assets once and then reused.
     */
    static Typeface font(Context c, boolean display, boolean bold) { int design = display ? Ui.design : 0; if (fonts[design][bold ? 1 : 0] == null) { String[] prefix = {"NunitoSans", "Lora", "Bitter"}; fonts[design][bold ? 1 : 0] = Typeface.createFromAsset(c.getAssets(), "fonts/" + prefix[design] + "-" + (bold ? "Semibold" : "Regular") + ".ttf"); } return fonts[design][bold ? 1 : 0]; }
    /**
     * Text of 20sp or more uses the display face. The value goes through L10n.t before display.
     */
    public static TextView text(Context c, String value, float sp, int color) { TextView t = new TextView(c); t.setText(L10n.t(value)); t.setTextSize(sp); t.setTextColor(foreground(color)); t.setFontFeatureSettings("kern"); t.setIncludeFontPadding(false); t.setTypeface(font(c, sp >= 20, false)); return t; }
    /**
     * Bold switches to the display face at 18sp, a lower threshold than regular text.
     */
    public static TextView bold(Context c, String value, float sp, int color) { TextView t = text(c, value, sp, color); t.setTypeface(font(c, sp >= 18, true)); return t; }
    public static ImageView icon(Context c, int id, int size) { ImageView v = new ImageView(c); v.setImageDrawable(CenteredIconDrawable.create(c, id)); v.setScaleType(ImageView.ScaleType.FIT_CENTER); v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, size), dp(c, size))); v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return v; }
    public static void pad(View v, int left, int top, int right, int bottom) { Context c = v.getContext(); v.setPadding(dp(c, left), dp(c, top), dp(c, right), dp(c, bottom)); }
    /**
     * Negative sizes pass through unscaled, so LayoutParams constants such as MATCH_PARENT stay
     * intact.
     */
    public static LinearLayout.LayoutParams lp(Context c, int width, int height) { return new LinearLayout.LayoutParams(width < 0 ? width : dp(c, width), height < 0 ? height : dp(c, height)); }
}
