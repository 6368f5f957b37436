/*
 * Translates English interface strings to Afrikaans or isiZulu by lookup in a static table, and
 * switches the default Locale and the context's resource configuration to match. configure sets
 * the language index that t reads, so t returns its English key unchanged until configure selects
 * Afrikaans or isiZulu. Both fields are static, so the chosen language applies process-wide.
 */
package com.zalmetro.mycalendar;

import android.content.Context;
import android.content.res.Configuration;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** English keys mapped to Afrikaans and isiZulu display text. */
final class L10n {
  /**
   * language is 0 for English, 1 for Afrikaans and 2 for isiZulu. current holds the last
   * configured name so the locale work runs only when the name changes.
   */
  private static int language; private static String current = "";
  /**
   * Each value array holds the Afrikaans text at index 0 and the isiZulu text at index 1.
   */
  private static final Map<String, String[]> TEXT = new HashMap<>();
  static { add("Today","Vandag","Namuhla"); add("Calendar","Kalender","Ikhalenda"); add("Self Care","Selfsorg","Ukuzinakekela");
    add("Analysis","Ontleding","Ukuhlaziya"); add("Settings","Instellings","Izilungiselelo"); add("Reminders","Herinnerings","Izikhumbuzi");
    add("Theme","Tema","Itimu"); add("Add Note","Voeg nota by","Engeza inothi"); add("Note","Nota","Inothi"); add("Period","Menstruasie","Ukuya esikhathini");
    add("Period Starts","Menstruasie begin","Ukuya esikhathini kuyaqala"); add("Start","Begin","Qala"); add("End","Einde","Qeda"); add("Save","Stoor","Londoloza");
    add("Cancel","Kanselleer","Khansela"); add("Done","Klaar","Kwenziwe"); add("Close","Sluit","Vala"); add("Delete","Verwyder","Susa");
    add("Continue","Gaan voort","Qhubeka"); add("Yes","Ja","Yebo"); add("No","Nee","Cha"); add("More","Meer","Okunye"); add("Flow","Vloei","Ukugeleza");
    add("Light","Lig","Kancane"); add("Medium","Matig","Phakathi"); add("Heavy","Swaar","Kakhulu"); add("Extreme","Baie swaar","Kakhulu impela");
    add("Write something","Skryf iets","Bhala okuthile"); add("Sex life","Sekslewe","Impilo yocansi"); add("Symptoms","Simptome","Izimpawu"); add("Moods","Gemoedstoestande","Imizwa");
    add("Energy","Energie","Amandla"); add("Low","Laag","Phansi"); add("High","Hoog","Phezulu"); add("Medicine","Medisyne","Umuthi"); add("Weight","Gewig","Isisindo");
    add("Temperature","Temperatuur","Izinga lokushisa"); add("Drink water","Drink water","Phuza amanzi"); add("My goal","My doel","Inhloso yami");
    add("Prediction settings","Voorspellingsinstellings","Izilungiselelo zokuqagela"); add("Pregnancy","Swangerskap","Ukukhulelwa"); add("Year of Birth","Geboortejaar","Unyaka wokuzalwa");
    add("Backup & Restore","Rugsteun en herstel","Isipele nokubuyisela"); add("Language options","Taalopsies","Izinketho zolimi"); add("Metric & Imperial Units","Metrieke en imperiale eenhede","Amayunithi okulinganisa");
    add("Show / Hide options","Wys / Versteek opsies","Bonisa / Fihla izinketho"); add("Symptoms & Moods","Simptome en gemoedstoestande","Izimpawu nemizwa"); add("Forum","Forum","Inkundla");
    add("Privacy","Privaatheid","Ubumfihlo"); add("Sign in","Meld aan","Ngena ngemvume"); add("Sign out","Meld af","Phuma ngemvume"); add("Create account","Skep rekening","Dala i-akhawunti");
    add("Sync data","Sinkroniseer data","Vumelanisa idatha"); add("Sync now","Sinkroniseer nou","Vumelanisa manje"); add("Invite my partner","Nooi my maat","Mema umlingani wami");
    add("Reports","Verslae","Imibiko"); add("Timeline","Tydlyn","Umugqa wesikhathi"); add("Period & Cycle","Menstruasie en siklus","Ukuya esikhathini nomjikelezo");
    add("Period length","Menstruasieduur","Ubude bokuya esikhathini"); add("Cycle length","Siklusduur","Ubude bomjikelezo"); add("Show fertile days","Wys vrugbare dae","Bonisa izinsuku zokuvunda");
    add("Show predictions","Wys voorspellings","Bonisa ukuqagela"); add("Show pet","Wys troeteldier","Bonisa isilwane"); add("Add profile","Voeg profiel by","Engeza iphrofayela");
    add("New profile","Nuwe profiel","Iphrofayela entsha"); add("Rename","Hernoem","Qamba kabusha"); add("Current profile","Huidige profiel","Iphrofayela yamanje");
    add("Refresh","Verfris","Vuselela"); add("Share","Deel","Yabelana"); add("Play","Speel","Dlala"); add("Pause","Onderbreek","Misa okwesikhashana");
    add("Resume","Hervat","Qhubeka"); add("Start again","Begin weer","Qala futhi"); add("Enabled","Geaktiveer","Kunikwe amandla"); add("Headache","Hoofpyn","Ikhanda elibuhlungu");
    add("Cramps","Krampe","Amajaqamba"); add("Happy","Gelukkig","Ukujabula"); add("Sad","Hartseer","Ukudabuka"); add("Anxious","Angstig","Ukukhathazeka");
    add("How are you feeling today?","Hoe voel jy vandag?","Uzizwa kanjani namuhla?"); add("Add Symptom","Voeg simptoom by","Engeza uphawu"); add("Please enter your period\nfor next prediction","Teken jou menstruasie aan\nvir die volgende voorspelling","Faka izinsuku zakho\nukuze uthole ukuqagela");
    add("I'm not sure","Ek is nie seker nie","Angiqiniseki"); }
  /**
   * A repeated key replaces the earlier translations.
   */
  private static void add(String key, String afrikaans, String zulu) { TEXT.put(key, new String[]{afrikaans, zulu}); }
  /**
   * Null and English return the key unchanged, and unknown keys also fall back to the key.
   * language - 1 picks the array slot, so with language 2, "Save" gives "Londoloza".
   */
  static String t(String key) { if (key == null || language == 0) return key; String[] values = TEXT.get(key); return values == null ? key : values[language - 1]; }
  static void configure(Context context, String name) {
    // Any name other than "Afrikaans" or "isiZulu" means English. The index is reset on every
    // call, before the early return, and name must not be null.
    language = name.equals("Afrikaans") ? 1 : name.equals("isiZulu") ? 2 : 0;
    if (current.equals(name)) return; current = name;
    // The country is always ZA; only the language code changes, with "en" as the fallback.
    Locale locale = new Locale(language == 1 ? "af" : language == 2 ? "zu" : "en", "ZA");
    // Locale.setDefault changes formatting process-wide; the resources get a copied configuration
    // with the new locale applied.
    Locale.setDefault(locale); Configuration configuration = new Configuration(context.getResources().getConfiguration());
    configuration.setLocale(locale); context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
  }
}
