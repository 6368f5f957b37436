/*
 * Supplies pet artwork and the companion chooser screen. icon returns a static image for a pet
 * index: index 0 comes from its own drawable and the rest are cropped from one shared atlas
 * bitmap. draw lays out a grid of CompanionView previews, and tapping one writes petStyle and pet
 * to the store's settings and renders again.
 */
package com.zalmetro.mycalendar;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PetCatalogue {
    /**
     * The position in this array is the petStyle value stored in settings.
     */
    static final String[] NAMES = {"Kitten", "Puppy", "Rabbit", "Zebra", "Fox", "Bear", "Panda",
            "Penguin", "Hamster", "Unicorn", "Koala", "Tiger", "Sheep"};

    /**
     * Decoded on the first icon call that needs it and reused by every later call.
     */
    private static Bitmap atlas;

    static ImageView icon(MainActivity activity, int index, int sizeDp) {
        // Out-of-range indexes are clamped to 0..12; for example, -3 becomes 0 and 20 becomes 12.
        int safe = Math.max(0, Math.min(NAMES.length - 1, index));
        if (safe == 0) return Ui.icon(activity, R.drawable.ic_cat, sizeDp);
        if (atlas == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false keeps the bitmap at the resource's own pixel size, so the fixed crop
            // coordinates line up at any screen density.
            options.inScaled = false;
            atlas = BitmapFactory.decodeResource(activity.getResources(), R.drawable.pets_atlas, options);
        }
        // Crop rectangles (left, top, right, bottom) in the atlas for pets 1 to 12.
        int[] bounds = new int[][]{
                {34, 31, 366, 384}, {424, 7, 683, 381}, {779, 34, 1056, 382}, {1121, 33, 1424, 381},
                {48, 394, 339, 713}, {410, 400, 704, 714}, {766, 396, 1037, 719}, {1122, 403, 1393, 718},
                {44, 713, 370, 1068}, {374, 730, 737, 1061}, {766, 723, 1079, 1066}, {1087, 730, 1417, 1060}
        }[safe - 1];
        // Width and height are right minus left and bottom minus top of the chosen rectangle; each
        // call makes a new cropped bitmap.
        Bitmap crop = Bitmap.createBitmap(atlas, bounds[0], bounds[1],
                bounds[2] - bounds[0], bounds[3] - bounds[1]);
        ImageView view = new ImageView(activity);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), crop));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setLayoutParams(Ui.lp(activity, sizeDp, sizeDp));
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    static CompanionView current(MainActivity activity, int sizeDp) throws Exception {
        // Builds the companion for the stored petStyle and tags it today-companion so it can be
        // found with findViewWithTag.
        CompanionView view = new CompanionView(activity, activity.store.settings().optInt("petStyle"), sizeDp, false);
        view.setTag("today-companion");
        return view;
    }

    static void draw(MainActivity activity) throws Exception {
        activity.screen("Companions", null, null);
        Ui.pad(activity.body, 16, 8, 16, 20);
        activity.title(activity.body, "A little company");
        activity.caption(activity.body, "Tap to choose and play. Every pet is included.");
        LinearLayout controls = activity.card(activity.body);
        activity.toggle(controls, "Show companion", null, activity.store.settings().optBoolean("pet", true),
                value -> activity.safe(() -> {
                    activity.store.setting("pet", value);
                    activity.render();
                }));
        activity.toggle(controls, "Care notes on Today", null,
                activity.store.settings().optBoolean("careNotes", true),
                value -> activity.safe(() -> {
                    activity.store.setting("careNotes", value);
                    activity.render();
                }));

        android.content.res.Configuration configuration = activity.getResources().getConfiguration();
        // Three columns are used only on screens at least 360dp wide with a font scale up to 1.2;
        // otherwise two.
        int columns = configuration.screenWidthDp >= 360 && configuration.fontScale <= 1.2f ? 3 : 2;
        int selected = activity.store.settings().optInt("petStyle");
        // Each pass builds one row of up to columns tiles; with 3 columns the 13 pets fill rows of
        // 3, 3, 3, 3 and 1.
        for (int start = 0; start < NAMES.length; start += columns) {
            LinearLayout row = Ui.row(activity);
            row.setGravity(Gravity.TOP);
            row.setClipChildren(false);
            activity.body.addView(row, Ui.lp(activity, MATCH_PARENT, WRAP_CONTENT));
            for (int index = start; index < Math.min(start + columns, NAMES.length); index++) {
                LinearLayout tile = Ui.column(activity);
                tile.setGravity(Gravity.CENTER);
                tile.setClipChildren(false);
                Ui.pad(tile, 6, 14, 6, 12);
                tile.setBackground(Ui.outline(selected == index ? 0xffffe8f1 : Color.WHITE,
                        selected == index ? Ui.PINK : 0xffeee7f3, 18, activity));
                CompanionView preview = new CompanionView(activity, index, 70, true);
                preview.setTag("pet-preview-" + index);
                tile.addView(preview, Ui.lp(activity, MATCH_PARENT, 84));
                TextView label = Ui.text(activity, NAMES[index], 14, Ui.INK);
                label.setGravity(Gravity.CENTER);
                Ui.pad(label, 0, 8, 0, 2);
                tile.addView(label);
                tile.setContentDescription("Choose " + NAMES[index]);
                tile.setSelected(index == selected);
                LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                parameters.setMargins(activity.dp(3), activity.dp(4), activity.dp(3), activity.dp(4));
                row.addView(tile, parameters);
                // Copied into a local so the click lambda captures this tile's own index.
                int style = index;
                activity.click(tile, () -> {
                    // Tapping the pet that is already selected and shown only plays its reaction;
                    // any other tap selects it, turns the companion on and renders again.
                    if (activity.store.settings().optInt("petStyle") == style
                            && activity.store.settings().optBoolean("pet", true)) {
                        preview.react();
                    } else {
                        activity.store.setting("petStyle", style);
                        activity.store.setting("pet", true);
                        activity.render();
                        // After render, the preview for the chosen style is looked up again by tag
                        // instead of using the captured preview, and it reacts once laid out.
                        CompanionView current = activity.body.findViewWithTag("pet-preview-" + style);
                        if (current != null) current.reactWhenLaidOut();
                    }
                });
            }
            // Pads a short last row with empty weighted views so its tiles keep the width of a
            // full row; for example, 13 pets in 3 columns leave one tile, so two spacers are
            // added.
            for (int i = Math.min(columns, NAMES.length - start); i < columns; i++) {
                row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
            }
        }
    }
}
