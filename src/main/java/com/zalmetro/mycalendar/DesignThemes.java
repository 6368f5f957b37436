/*
 * Builds the theme-picker screen: a heading, then one card per design with a drawn preview,
 * description and apply button, then a palette chooser that appears only while design 0 is active,
 * and finally a pet card. Choosing a design or palette writes a setting through activity.store and
 * calls activity.render(), so the whole screen is rebuilt from the new settings rather than
 * patched in place. preview reads the shared Ui.design value to get each design's font,
 * temporarily swapping it and then restoring it.
 */
package com.zalmetro.mycalendar;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class DesignThemes {
  /**
   * NAMES and DETAILS are read in parallel by design index 0 to 2, the same numbers compared
   * against Ui.design and passed to preview.
   */
  static final String[] NAMES = {"Petal Play", "Moonlight", "Field Notes"};
  private static final String[] DETAILS = {
    "Soft cards, playful flowers and a companion stage.",
    "An orbital outlook, luminous icons and a quiet night sky.",
    "A botanical journal, crisp paper cards and illustrated stationery."
  };

  static void draw(MainActivity activity) throws Exception {
    activity.screen("Themes", null, null);
    TextView heading = Ui.text(activity, "Make it feel like you", 25, Ui.INK);
    Ui.pad(heading, 8, 10, 8, 4); activity.body.addView(heading);
    TextView intro = Ui.text(activity, "Three designs. Your calendar and companion come with you.", 14, Ui.MUTED);
    Ui.pad(intro, 8, 0, 8, 14); activity.body.addView(intro);
    for (int design = 0; design < NAMES.length; design++) {
      // selectedDesign is a final copy so each button's lambda keeps its own loop index; selected
      // marks the design already in use, which switches the label to "Using …" and swaps to the
      // soft background with purple text.
      final int selectedDesign = design; boolean selected = Ui.design == design;
      LinearLayout card = activity.card(activity.body); card.setTag("theme-preview-" + design);
      card.addView(preview(activity, design), Ui.lp(activity, MATCH_PARENT, 136));
      TextView name = Ui.bold(activity, NAMES[design], 22, Ui.INK); Ui.pad(name, 0, 16, 0, 4);
      card.addView(name); card.addView(Ui.text(activity, DETAILS[design], 14, Ui.MUTED));
      TextView button = activity.button(selected ? "Using " + NAMES[design] : "Use " + NAMES[design], selected ? Ui.SOFT : Ui.HOT, selected ? Ui.PURPLE : Color.WHITE, () -> {
        // The design index is stored under "designTheme", and resetScrollOnRender is set before
        // render so the rebuilt screen opens at the top.
        activity.store.setting("designTheme", selectedDesign);
        activity.resetScrollOnRender = true; activity.render();
        Toast.makeText(activity, NAMES[selectedDesign] + " is ready", Toast.LENGTH_SHORT).show();
      });
      button.setContentDescription("Apply " + NAMES[design] + " theme");
      LinearLayout.LayoutParams lp = Ui.lp(activity, MATCH_PARENT, WRAP_CONTENT); lp.topMargin = activity.dp(14); card.addView(button, lp);
    }
    // The palette names below are offered only for design 0, so this card is drawn only while that
    // design is active.
    if (Ui.design == 0) {
      LinearLayout petal = activity.card(activity.body); activity.title(petal, "Petal Play colours");
      activity.caption(petal, "Keep this design and change its background.");
      String[] names = {"Lavender & pink","Rose","Sky blue","Mint","Peach","Lilac","Buttercup","Sage","Blossom","Periwinkle","Sand","Seafoam"};
      // The stored "theme" index is reduced with floorMod, so any integer picks a name: 14 gives
      // names[2] "Sky blue", -1 gives names[11] "Seafoam", and a missing setting reads as 0,
      // "Lavender & pink". On selection the chosen name is matched back to its position, which is
      // saved as the new index before rendering.
      activity.row(petal, "Colour palette", names[Dates.floorMod(activity.store.settings().optInt("theme"), names.length)], R.drawable.ic_flower, () ->
        activity.chooseOne("Colour palette", names, names[Dates.floorMod(activity.store.settings().optInt("theme"), names.length)],
          selected -> { for (int i = 0; i < names.length; i++) if (names[i].equals(selected)) activity.store.setting("theme", i); activity.render(); }));
    }
    LinearLayout pet = activity.card(activity.body);
    // The pet is shown by default when "pet" has never been stored; the write and re-render run
    // inside activity.safe.
    activity.toggle(pet, "Show pet", null, activity.store.settings().optBoolean("pet", true), on -> activity.safe(() -> { activity.store.setting("pet", on); activity.render(); }));
    activity.row(pet, "Pet appearance", null, R.drawable.ic_cat, activity::petDialog);
  }

  /**
   * Draws a small mock of a design with its own colours, corner radii, font and icon set. In the
   * colour choices, any design other than 1 or 2 falls through to design 0's accent and ink.
   */
  private static LinearLayout preview(MainActivity activity, int design) {
    int background = design == 0 ? 0xfff0e4f9 : design == 1 ? 0xff191929 : 0xffedf0e3;
    int accent = design == 1 ? 0xff28263c : design == 2 ? 0xfffffdf5 : Color.WHITE;
    int ink = design == 1 ? 0xfff5ebff : design == 2 ? 0xff315543 : 0xff725d96;
    LinearLayout frame = Ui.column(activity); Ui.pad(frame, 14, 12, 14, 8);
    GradientDrawable backgroundDrawable = new GradientDrawable(); backgroundDrawable.setColor(background);
    backgroundDrawable.setCornerRadius(activity.dp(design == 2 ? 3 : 14)); frame.setBackground(backgroundDrawable);

    LinearLayout summary = Ui.row(activity); Ui.pad(summary, 12, 8, 12, 8);
    GradientDrawable cardDrawable = new GradientDrawable(); cardDrawable.setColor(accent);
    cardDrawable.setCornerRadius(activity.dp(design == 2 ? 2 : design == 1 ? 12 : 20));
    // Only the journal-style design 2 gets a thin outline on its nearly square card.
    if (design == 2) cardDrawable.setStroke(activity.dp(1), 0xffcbd3bf); summary.setBackground(cardDrawable);
    TextView card = new TextView(activity); card.setText(design == 2 ? "CYCLE JOURNAL\n14 days away" : "NEXT PERIOD\n14 days away");
    // Ui.design is shared static state read by Ui.font. It is set to the previewed design just for
    // this call and restored immediately, so the rest of the screen keeps the active design's
    // font.
    card.setTextColor(ink); card.setTextSize(16); int old = Ui.design; Ui.design = design;
    card.setTypeface(Ui.font(activity, true, false)); Ui.design = old; summary.addView(card,
      new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    ImageView sample = new ImageView(activity); sample.setImageDrawable(CenteredIconDrawable.create(activity, R.drawable.ic_flower, design));
    summary.addView(sample, Ui.lp(activity, 42, 42)); frame.addView(summary, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

    LinearLayout icons = Ui.row(activity); icons.setGravity(Gravity.CENTER); Ui.pad(icons, 0, 8, 0, 0);
    // The five icons share one row with equal weights, so each gets a fifth of the width at 28 dp
    // high, and each is drawn through CenteredIconDrawable for this design.
    for (int icon : new int[]{R.drawable.ic_flower, R.drawable.ic_calendar, R.drawable.ic_add, R.drawable.ic_care, R.drawable.ic_analysis}) {
      ImageView item = new ImageView(activity); item.setImageDrawable(CenteredIconDrawable.create(activity, icon, design));
      item.setScaleType(ImageView.ScaleType.FIT_CENTER); Ui.pad(item, 6, 0, 6, 0); icons.addView(item,
        new LinearLayout.LayoutParams(0, activity.dp(28), 1));
    }
    // The preview is hidden from accessibility services along with all its children, so the card's
    // apply button, which has its own content description, is what gets announced.
    frame.addView(icons); frame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    return frame;
  }
}
