/*
 * Builds an ordered, de-duplicated list of wellbeing tips for the user's situation and the chosen
 * topic, gives shorter home-card wording for many of them, and picks one by a wrapping index. tips
 * first handles pregnancy, then the three fixed topics, then builds a general list from logging,
 * goal, fertility estimate, lateness and cycle irregularity. Tip ids link the three methods: tips
 * removes duplicates by id, and homeText chooses its wording by id.
 */
package com.zalmetro.mycalendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

final class CompanionAdvice {
  static final String CHECKED = "1 November 2026";
  /**
   * Source links that several tips share.
   */
  static final String TRYING = "https://www.nhs.uk/pregnancy/trying-for-a-baby/trying-to-get-pregnant/";
  static final String FAMILY = "https://www.nhs.uk/contraception/methods-of-contraception/natural-family-planning/";
  static final String PREGNANCY_FOOD = "https://www.nhs.uk/pregnancy/keeping-well/have-a-healthy-diet/";
  static final String PREGNANCY_CARE = "https://www.nhs.uk/pregnancy/your-pregnancy-care/your-antenatal-care-and-appointments/";
  static final String PAIN = "https://www.nhs.uk/symptoms/period-pain/";
  static final String RELAX = "https://www.healthdirect.gov.au/treatments-and-self-care/managing-period-pain";
  static final String IRON = "https://www.nhs.uk/conditions/iron-deficiency-anaemia/";
  static final String EAT = "https://www.nhs.uk/live-well/eat-well/food-guidelines-and-food-labels/the-eatwell-guide/";

  /**
   * An immutable tip. url is empty only for the check-in tip. action is empty for most tips, and
   * three carry a non-empty value: "breathe", "water" and "log".
   */
  static final class Tip {
    final String id, title, text, source, url, action;
    Tip(String id, String title, String text, String source, String url, String action) {
      this.id = id; this.title = title; this.text = text; this.source = source; this.url = url; this.action = action;
    }
  }

  /**
   * Each id must stay unique, because tips keeps one tip per id and homeText matches on it.
   */
  static final Tip WINDOW = new Tip("fertile-estimate", "About this fertile estimate", "Your calendar is estimating a fertile window, not confirming ovulation. If pregnancy is not your plan, use contraception rather than treating other dates as safe.", "NHS", FAMILY, "");
  static final Tip AVOID = new Tip("contraception", "Your plans, your protection", "Not planning pregnancy? Keep using your chosen contraception throughout the cycle. A calendar estimate cannot confirm a safe day for unprotected sex, including outside the highlighted window.", "NHS", FAMILY, "");
  static final Tip CONDOM = new Tip("condoms", "A little protection reminder", "Condoms can reduce pregnancy and STI risks when used correctly, but cannot remove every risk. Use a new condom for each act of sex.", "CDC", "https://www.cdc.gov/condom-use/", "");
  static final Tip TRY = new Tip("trying", "If you are trying for a baby", "If you are trying through sex, having sex every 2 to 3 days across the cycle can help. You do not need to chase one exact day, and no date guarantees pregnancy.", "NHS", TRYING, "");
  static final Tip PLAN = new Tip("planning", "A little preparation", "Before trying for a baby, ask a doctor or pharmacist about your medicines and folic acid. Do not stop prescribed medicines on your own.", "NHS", TRYING, "");
  static final Tip VARIABLE = new Tip("variable-cycles", "Patterns can take time", "With varying cycles, calendar fertility dates are less dependable. Keep a gentle record, and speak to a clinician if your usual pattern changes or concerns you.", "NHS", "https://www.nhs.uk/symptoms/irregular-periods/", "");
  static final Tip LATE = new Tip("late-period", "A prediction is not a test", "If pregnancy is possible and your period has not arrived, a pregnancy test can help. Follow its instructions; a calendar cannot tell you whether you are pregnant.", "NHS", "https://www.nhs.uk/pregnancy/trying-for-a-baby/doing-a-pregnancy-test/", "");

  static final Tip HEAT = new Tip("warmth", "A little warmth", "Cramps bothering you? Try a warm shower, or a heat pack wrapped in a cloth on your tummy. Keep it comfortably warm.", "NHS", PAIN, "");
  static final Tip MOVE = new Tip("gentle-movement", "Small, gentle steps", "If you feel up to it, a gentle walk or some yoga may ease period pain. Choose what feels comfortable today.", "NHS", PAIN, "");
  static final Tip BREATH = new Tip("breathing", "A quiet minute together", "A relaxation break may help you feel more comfortable while you rest. Want to try a gentle breathing session with me?", "Healthdirect", RELAX, "breathe");
  static final Tip HELP = new Tip("get-help", "You do not have to push through", "Severe or worsening pelvic pain, especially when usual pain relief is not helping, needs urgent medical advice. If period pain stops your normal activities, arrange a clinic visit.", "NHS", PAIN, "");

  static final Tip IRON_FOOD = new Tip("iron-food", "Something nourishing", "Meal idea: beans or lentils with leafy greens, or an iron-fortified cereal. These are useful iron sources. Heavy periods and lasting tiredness are worth discussing with a clinician.", "NHS", IRON, "");
  static final Tip BALANCE = new Tip("balanced-food", "An easy plate", "Try a mix of vegetables, a starchy food such as rice or potatoes, and some protein. Balance over the day or week matters more than a perfect meal.", "NHS", EAT, "");
  static final Tip OMEGA = new Tip("period-food", "A food idea for period days", "Walnuts, chia seeds or cooked oily fish are omega-3 food options. These foods may help period pain, but they are not a guaranteed fix.", "Healthdirect", RELAX, "");
  static final Tip WATER = new Tip("water", "Keep your cup nearby", "Have a drink with your meal or keep water within reach. Small, regular drinks can make staying hydrated easier.", "NHS", EAT, "water");
  static final Tip PREG_FOOD = new Tip("pregnancy-food", "Variety, at your pace", "During pregnancy, aim for varied meals with fruit, vegetables, starchy foods and protein. You do not need to eat for two; check pregnancy food-safety guidance too.", "NHS", PREGNANCY_FOOD, "");
  static final Tip PREG_SNACK = new Tip("pregnancy-snack", "A simple snack idea", "How about fruit, porridge, or a vegetable and bean soup? Follow pregnancy food-safety guidance and ask your care team about supplements and individual dietary needs.", "NHS", PREGNANCY_FOOD, "");
  static final Tip PREG_CARE = new Tip("pregnancy-care", "Your care team is there for you", "Keep in touch with a midwife or clinician during pregnancy. They can help with check-ups and concerns; I can help you keep your notes and reminders together.", "NHS", PREGNANCY_CARE, "");

  static final Tip CHECK_IN = new Tip("check-in", "One little check-in", "A note about how you feel can help you recognise your own patterns. Your daily check-in plants a petal, and you can skip any day you want.", "CyclePetal", "", "log");

  /**
   * topic and tryingText are matched exactly against fixed strings; any other value falls through
   * to the general list. A pregnancy summary takes priority over every topic.
   */
  static List<Tip> tips(TodaySummary summary, boolean irregular, String tryingText, boolean hasLogged, String topic) {
    List<Tip> tips = new ArrayList<>();
    if (summary.pregnancy) {
      // The pregnancy lists hold no repeats, so they skip de-duplication: two tips for "Food",
      // four for any other topic.
      if (topic.equals("Food")) Collections.addAll(tips, PREG_FOOD, PREG_SNACK);
      else Collections.addAll(tips, PREG_CARE, PREG_FOOD, PREG_SNACK, CHECK_IN);
      return tips;
    }
    if (topic.equals("Comfort")) { Collections.addAll(tips, HEAT, MOVE, BREATH, HELP); return tips; }
    if (topic.equals("Food")) { Collections.addAll(tips, IRON_FOOD, BALANCE, OMEGA, WATER); return tips; }
    if (topic.equals("Pregnancy plans")) {
      // Irregular cycles swap the balanced-food tip for the variable-cycles tip as the third
      // entry.
      if (tryingText.equals("Try to conceive")) Collections.addAll(tips, TRY, PLAN, irregular ? VARIABLE : BALANCE);
      else if (tryingText.equals("Avoid pregnancy")) Collections.addAll(tips, AVOID, CONDOM, WINDOW);
      else { Collections.addAll(tips, WINDOW, AVOID, TRY, PLAN, CONDOM); }
      return tips;
    }
    // General list trace: nothing logged, no current period, "Avoid pregnancy", state "late" and
    // regular cycles give AVOID, CONDOM, LATE, then BALANCE, WATER, CHECK_IN, six tips in all.
    if (hasLogged || summary.current != null) Collections.addAll(tips, HEAT, MOVE, IRON_FOOD, BREATH);
    if (tryingText.equals("Avoid pregnancy")) Collections.addAll(tips, AVOID, CONDOM);
    else if (tryingText.equals("Try to conceive")) Collections.addAll(tips, TRY, PLAN);
    else if (summary.fertilityState.equals("current") || summary.fertilityState.equals("upcoming")) tips.add(WINDOW);
    if (summary.state.equals("late")) tips.add(LATE);
    if (irregular) tips.add(VARIABLE);
    // When nothing else applied, CHECK_IN is added here and again on the next line; de-duplication
    // keeps its first position, so the result is CHECK_IN, BALANCE, WATER.
    if (tips.isEmpty()) tips.add(CHECK_IN);
    Collections.addAll(tips, BALANCE, WATER, CHECK_IN);
    // Re-putting an existing key keeps its original insertion position, so each tip appears once,
    // where it was first added.
    LinkedHashMap<String, Tip> unique = new LinkedHashMap<>();
    for (Tip tip : tips) unique.put(tip.id, tip);
    return new ArrayList<>(unique.values());
  }

  /** Short home-card wording for a tip; other tips fall back to their full text. */
  static String homeText(Tip tip) {
    // Five tips have no short wording and fall back to their full text: condoms, get-help, and the
    // three pregnancy tips.
    switch (tip.id) {
      case "fertile-estimate": return "These dates are estimates. If pregnancy isn’t your plan, use contraception throughout your cycle.";
      case "contraception": return "Keep using your chosen contraception throughout your cycle. Calendar dates cannot identify safe days.";
      case "trying": return "Trying for a baby? Sex every 2 to 3 days can help, without chasing one exact date.";
      case "warmth": return "A warm shower or a heat pack wrapped in a cloth may ease cramps. Keep it comfortably warm.";
      case "breathing": return "Want a quiet minute together? A gentle breathing break may help you relax while you rest.";
      case "iron-food": return "How about lentils, beans or leafy greens today? They’re useful sources of iron.";
      case "gentle-movement": return "A gentle walk or some yoga may help period pain. Choose what feels comfortable for you.";
      case "balanced-food": return "A little variety today: vegetables, rice or potatoes, and some protein. It doesn’t have to be perfect.";
      case "period-food": return "Walnuts, chia seeds or cooked oily fish are food ideas for period days. They may help, without guarantees.";
      case "water": return "Keep a glass of water nearby. Small, regular drinks can make staying hydrated easier.";
      case "planning": return "Before trying for a baby, ask a doctor or pharmacist about medicines and folic acid.";
      case "late-period": return "If pregnancy is possible and your period hasn’t arrived, a pregnancy test can help. Follow its instructions.";
      case "variable-cycles": return "Cycle timing can vary. These dates are rough estimates; keep tracking at your own pace.";
      case "check-in": return "How are you feeling today? A little check-in plants a petal. You can always skip a day.";
      default: return tip.text;
    }
  }

  /**
   * The index wraps through Dates.floorMod so a running counter can cycle through the list; tips
   * always returns at least two entries, so the list passed in from there is never empty.
   */
  static Tip pick(List<Tip> tips, int index) { return tips.get(Dates.floorMod(index, tips.size())); }
}
