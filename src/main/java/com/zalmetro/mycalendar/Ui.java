/*
 * Holds the app's theme and view factories: configure fills the shared static color fields for one
 * of three designs, and every helper reads those fields and the design number at call time. The
 * static block applies design 0, so configure must run again before views are built for another
 * design to take effect. background and foreground remap incoming colors for designs 1 and 2, and
 * shape, outline, card and text route their colors through them. Fonts load from assets once per
 * family and weight, then come from a static cache.
 */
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

public final class Ui {
    /**
     * Fonts are indexed by family (the design number) and then by regular or bold.
     */
    private static final Typeface[][] fonts = new Typeface[3][2]; static int design;
    public static int PINK, HOT, PURPLE, INK, MUTED, BG, SURFACE, SOFT, BORDER;
    static { configure(0); }
    private Ui() {}
    /**
     * Out-of-range values are clamped, so configure(5) selects design 2 and configure(-1) selects
     * design 0.
     */
    static void configure(int value) { design = Math.max(0, Math.min(2, value));
        if (design == 1) { PINK = 0xff875a93; HOT = 0xff765084; PURPLE = 0xffddc5f3; INK = 0xfff6f0fc; MUTED = 0xffbdb5cf; BG = 0xff171727; SURFACE = 0xff242337; SOFT = 0xff36314b; BORDER = 0xff49415d; }
        else if (design == 2) { PINK = 0xffa45235; HOT = 0xff315543; PURPLE = 0xff47604c; INK = 0xff263b30; MUTED = 0xff687467; BG = 0xfff3f0e6; SURFACE = 0xfffffdf5; SOFT = 0xffe5ebdd; BORDER = 0xffcbd3bf; }
        else { PINK = 0xffff5f98; HOT = 0xffff2980; PURPLE = 0xff6f609e; INK = 0xff1c1c1c; MUTED = 0xff878787; BG = 0xfff6f3ff; SURFACE = Color.WHITE; SOFT = 0xfff1edfb; BORDER = 0xffe8e2f1; } }
    static boolean dark() { return design == 1; }
    /**
     * Design 0, transparent and the current palette colors pass through unchanged; the calendar's
     * four marker colors get per-design replacements; white becomes SURFACE; and any mostly opaque
     * color with red above 190 and green and blue above 180 becomes SOFT, otherwise the color is
     * returned as is.
     */
    static int background(int color) { if (design == 0 || color == Color.TRANSPARENT || color == SURFACE || color == SOFT || color == BORDER || color == BG || color == PINK || color == HOT) return color;
        if (color == CycleCalendar.LOGGED_COLOR) return dark() ? 0xff8b3e68 : 0xffe6a28d; if (color == CycleCalendar.PREDICTED_COLOR) return dark() ? 0xff705129 : 0xfff0d39b; if (color == CycleCalendar.FERTILE_COLOR) return dark() ? 0xff49416d : 0xffd3dfc2; if (color == CycleCalendar.OVULATION_COLOR) return dark() ? 0xff70588f : 0xffa8bf90; if (color == Color.WHITE) return SURFACE; if (Color.alpha(color) > 200 && Color.red(color) > 190 && Color.green(color) > 180 && Color.blue(color) > 180) return SOFT; return color; }
    /**
     * Only in the dark design, a color with red and green below 160 and blue below 180 (for
     * example 51, 51, 51) is swapped for INK so it stays readable on dark surfaces.
     */
    static int foreground(int color) { return dark() && color != Color.WHITE && color != INK && color != MUTED && color != PURPLE && Color.red(color) < 160 && Color.green(color) < 160 && Color.blue(color) < 180 ? INK : color; }
    /**
     * Rounds to whole pixels: 16 dp at density 2.625 is 42 px.
     */
    public static int dp(Context c, float value) { return Math.round(value * c.getResources().getDisplayMetrics().density); }
    /**
     * Large radii are capped per design: 24 becomes 6 in design 2 and 16 in design 1, while
     * smaller radii such as 18 are kept.
     */
    public static GradientDrawable shape(int color, float radius, Context c) { GradientDrawable d = new GradientDrawable(); d.setColor(background(color)); if (design == 2 && radius >= 16) radius = 6; else if (design == 1 && radius >= 20) radius = 16; d.setCornerRadius(dp(c, radius)); return d; }
    /**
     * The border is a fixed 1.5 dp wide, and its color also passes through background.
     */
    public static GradientDrawable outline(int color, int stroke, float radius, Context c) { GradientDrawable d = shape(color, radius, c); d.setStroke(dp(c, 1.5f), background(stroke)); return d; }
    static GradientDrawable card(Context c) { return design == 0 ? shape(SURFACE, 24, c) : outline(SURFACE, BORDER, design == 1 ? 18 : 6, c); }
    /**
     * Designs 1 and 2 ignore the index and return a vertical gradient through BG; design 0 picks
     * one of 12 diagonal three-color gradients.
     */
    public static GradientDrawable pastel(int index, Context c) { if (design != 0) return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{BG, design == 1 ? 0xff252035 : 0xffe9eede, BG});
        int[][] a = {{0xffebe7ff, 0xfff4deec, 0xffe6e5f9}, {0xffffebf1, 0xffffd9e7, 0xfffff1f7}, {0xffe4f2ff, 0xffdce5fa, 0xffedf8ff}, {0xffe7f5e9, 0xffe1eee7, 0xfff0f7e5}, {0xffffeedf, 0xffffe6d6, 0xfffff4eb}, {0xffe9ddfc, 0xffe7d4f0, 0xfff0e9ff}, {0xfffff5cf, 0xffffefcf, 0xfffff9e8}, {0xffe2ebe0, 0xffe6efdf, 0xfff3f5ed}, {0xfffce3ec, 0xfff1e0ef, 0xfffdf0f5}, {0xffe0e6ff, 0xffece3fa, 0xfff0f3ff}, {0xfff1e8d8, 0xfff8eddf, 0xfffdf8ef}, {0xffdff5ef, 0xffdff0f5, 0xffeffbf7}};
        // floorMod makes negative indexes wrap, so index −1 picks the last gradient and 13 picks
        // the second.
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR, a[Dates.floorMod(index, 12)]); }
    public static LinearLayout column(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
    public static LinearLayout row(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.HORIZONTAL); l.setBaselineAligned(false); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    /**
     * The local design shadows the field: non-display text always uses family 0, and only display
     * text follows the active design.
     */
    static Typeface font(Context c, boolean display, boolean bold) { int design = display ? Ui.design : 0; if (fonts[design][bold ? 1 : 0] == null) { String[] prefix = {"NunitoSans", "Lora", "Bitter"}; fonts[design][bold ? 1 : 0] = Typeface.createFromAsset(c.getAssets(), "fonts/" + prefix[design] + "-" + (bold ? "Semibold" : "Regular") + ".ttf"); } return fonts[design][bold ? 1 : 0]; }
    /**
     * Text of 20 sp or more gets the display face; the value is passed through L10n.t before it is
     * shown.
     */
    public static TextView text(Context c, String value, float sp, int color) { TextView t = new TextView(c); t.setText(L10n.t(value)); t.setTextSize(sp); t.setTextColor(foreground(color)); t.setFontFeatureSettings("kern"); t.setIncludeFontPadding(false); t.setTypeface(font(c, sp >= 20, false)); return t; }
    /**
     * Bold uses a lower threshold of 18 sp for the display face, replacing the face set by text.
     */
    public static TextView bold(Context c, String value, float sp, int color) { TextView t = text(c, value, sp, color); t.setTypeface(font(c, sp >= 18, true)); return t; }
    public static ImageView icon(Context c, int id, int size) { ImageView v = new ImageView(c); v.setImageDrawable(CenteredIconDrawable.create(c, id)); v.setScaleType(ImageView.ScaleType.FIT_CENTER); v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, size), dp(c, size))); v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return v; }
    public static void pad(View v, int left, int top, int right, int bottom) { Context c = v.getContext(); v.setPadding(dp(c, left), dp(c, top), dp(c, right), dp(c, bottom)); }
    /**
     * Negative sizes such as MATCH_PARENT and WRAP_CONTENT pass through untouched; only
     * non-negative sizes are converted from dp.
     */
    public static LinearLayout.LayoutParams lp(Context c, int width, int height) { return new LinearLayout.LayoutParams(width < 0 ? width : dp(c, width), height < 0 ? height : dp(c, height)); }
}
