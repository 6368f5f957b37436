package com.zalmetro.mycalendar;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The companion's care note on Today: one tip at a time, moved on by tapping the companion.
 */
final class CompanionCare {
    // Index of the note shown; CompanionAdvice.pick wraps it by the list size.
    private static int note;

    private CompanionCare() {}

    static void home(MainActivity a, LinearLayout parent) throws Exception {
        if (!a.store.settings().optBoolean("careNotes", true)) return;
        LinearLayout card = a.card(parent);
        card.setTag("today-care-note");
        fill(a, card);
    }

    // Moves to the next note in place, so the companion's reaction keeps playing.
    static void nextHome(MainActivity a) throws Exception {
        note++;
        LinearLayout card = a.body.findViewWithTag("today-care-note");
        if (card == null) return;
        card.removeAllViews();
        fill(a, card);
    }

    private static void fill(MainActivity a, LinearLayout card) throws Exception {
        CompanionAdvice.Tip tip = CompanionAdvice.pick(tips(a, "Today"), note);
        a.title(card, tip.title);
        a.caption(card, CompanionAdvice.homeText(tip));
        details(a, card, tip);
    }

    // The advice cards for a topic, from the current cycle, the goal and whether a period is logged.
    static List<CompanionAdvice.Tip> tips(MainActivity a, String topic) throws Exception {
        return CompanionAdvice.tips(a.summary(), a.store.prediction(Dates.today()).irregular,
                a.store.settings().optString("goal", "Track my period"), !a.store.periods().isEmpty(), topic);
    }

    // The tip's source as a link and its in-app action, when it has one.
    static void details(MainActivity a, LinearLayout card, CompanionAdvice.Tip tip) throws Exception {
        if (!tip.url.isEmpty()) {
            TextView source = Ui.text(a, "Source: " + tip.source, 13, Ui.PURPLE);
            source.setPaintFlags(source.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            Ui.pad(source, 0, 6, 0, 6);
            a.click(source, () -> a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tip.url))));
            card.addView(source);
        }
        int amount = a.store.settings().optInt("cupSize", 300);
        if (tip.action.equals("breathe"))
            card.addView(a.button("Breathe with me", Ui.SOFT, Ui.PURPLE, () -> CareSession.show(a, false)), Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
        else if (tip.action.equals("water"))
            card.addView(a.button("+ " + amount + " ml", Ui.SOFT, Ui.PURPLE, () -> a.changeWater(amount)), Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
        else if (tip.action.equals("log"))
            card.addView(a.button("Check in today", Ui.SOFT, Ui.PURPLE, () -> a.edit(Dates.today())), Ui.lp(a, MATCH_PARENT, WRAP_CONTENT));
    }
}
