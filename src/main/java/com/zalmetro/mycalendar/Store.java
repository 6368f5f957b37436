/*
 * Keeps the whole calendar as one in-memory JSON document that is read from and written to
 * "calendar.enc" through Vault. Every synchronized method shares that root object, and each
 * mutating method edits it and then calls save(), so the file tracks each change. Profiles,
 * periods and reminders are soft-deleted with a "_deleted" flag rather than removed. Settings and
 * day entries record a per-field timestamp map in "_fields". mergeRemote uses those timestamps to
 * combine a remote copy field by field before validate() accepts the result.
 */
package com.zalmetro.mycalendar;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Store {
  /**
   * Must equal the "schema" value of any document that validate() accepts.
   */
  public static final int SCHEMA = 1;
  /** Stored profiles a document may hold, deleted ones included. */
  static final int PROFILE_LIMIT = 50;
  private final Vault vault;
  private JSONObject root;

  /**
   * On first run no stored text exists, so a document with one default profile is built;
   * addProfile then sets "active" and saves it at once.
   */
  public Store(Context context) throws Exception {
    vault = new Vault(context);
    String text = vault.read("calendar.enc");
    if (text == null) {
      root = new JSONObject();
      root.put("schema", SCHEMA);
      root.put("profiles", new JSONArray());
      addProfile("CyclePetal");
    } else {
      root = new JSONObject(text);
      validate(root);
    }
  }

  /**
   * Re-parses the serialized root, so the caller gets a deep copy that cannot change the stored
   * state.
   */
  public synchronized JSONObject snapshot() throws Exception { return new JSONObject(root.toString()); }
  public synchronized void save() throws Exception { vault.write("calendar.enc", root.toString()); }

  /**
   * Validation runs before anything is assigned, so a rejected import leaves the current document
   * and file untouched.
   */
  public synchronized void replace(JSONObject imported) throws Exception {
    validate(imported);
    root = new JSONObject(imported.toString());
    save();
  }

  /**
   * Checks structure and ranges only and changes nothing; the first problem found throws. Missing
   * or malformed required keys also throw through the getX calls.
   */
  public static void validate(JSONObject candidate) throws Exception {
    if (candidate.optInt("schema") != SCHEMA) throw new IllegalArgumentException("This backup version is not supported");
    JSONArray profiles = candidate.getJSONArray("profiles");
    // The limit counts soft-deleted profiles too, which is why addProfile checks the raw array
    // length.
    if (profiles.length() == 0 || profiles.length() > PROFILE_LIMIT) throw new IllegalArgumentException("Invalid profile count");
    for (int i = 0; i < profiles.length(); i++) {
      JSONObject profile = profiles.getJSONObject(i);
      // UUID.fromString throws IllegalArgumentException on a malformed id, which rejects the
      // document.
      UUID.fromString(profile.getString("id"));
      if (profile.getString("name").length() > 100) throw new IllegalArgumentException("Invalid profile name");
      JSONObject settings = profile.getJSONObject("settings");
      // Absent settings take the same defaults that addProfile writes and prediction() reads, so
      // they always fall inside the accepted ranges.
      int cycle = settings.optInt("cycleLength", 28), period = settings.optInt("periodLength", 4), luteal = settings.optInt("lutealLength", 14);
      if (cycle < 15 || cycle > 90 || period < 1 || period > 30 || luteal < 5 || luteal > 25) throw new IllegalArgumentException("Invalid prediction settings");
      JSONObject days = profile.getJSONObject("days");
      if (days.length() > 73000) throw new IllegalArgumentException("Backup contains too many entries");
      for (Iterator<String> it = days.keys(); it.hasNext(); ) {
        String day = it.next();
        // Each day key must get through Dates.parse; whatever that call rejects aborts validation.
        Dates.parse(day);
        if (!(days.get(day) instanceof JSONObject)) throw new IllegalArgumentException("Invalid daily entry");
      }
      JSONArray periods = profile.getJSONArray("periods");
      for (int p = 0; p < periods.length(); p++) {
        JSONObject value = periods.getJSONObject(p);
        int start = Dates.parse(value.getString("start"));
        // An open period has no "end" or a null one and skips the order check.
        if (value.has("end") && !value.isNull("end") && Dates.parse(value.getString("end")) < start) throw new IllegalArgumentException("Period end is before start");
      }
      if (!(profile.opt("reminders") instanceof JSONArray)) throw new IllegalArgumentException("Invalid reminders");
    }
    String active = candidate.optString("active");
    boolean found = false;
    // The active id may match a soft-deleted profile; only existence is checked here.
    for (int i = 0; i < profiles.length(); i++) found = found || profiles.getJSONObject(i).getString("id").equals(active);
    if (!found) throw new IllegalArgumentException("Active profile is missing");
  }

  public synchronized List<JSONObject> profiles() throws Exception {
    List<JSONObject> result = new ArrayList<>();
    JSONArray array = root.getJSONArray("profiles");
    // Returns the stored objects themselves, not copies, so edits to them change the live
    // document.
    for (int i = 0; i < array.length(); i++) if (!array.getJSONObject(i).optBoolean("_deleted")) result.add(array.getJSONObject(i));
    return result;
  }
  /**
   * Relies on "active" being present, which the constructor, replace() and mergeRemote() all
   * ensure.
   */
  public synchronized JSONObject profile() throws Exception { return profile(root.getString("active")); }
  public synchronized JSONObject profile(String id) throws Exception {
    JSONArray profiles = root.getJSONArray("profiles");
    for (int i = 0; i < profiles.length(); i++) if (profiles.getJSONObject(i).getString("id").equals(id)) return profiles.getJSONObject(i);
    throw new IllegalArgumentException("Profile not found");
  }
  /**
   * Looking the profile up first makes an unknown id throw before "active" changes.
   */
  public synchronized void select(String id) throws Exception { profile(id); root.put("active", id); save(); }
  public synchronized String addProfile(String requestedName) throws Exception {
    String clean = requestedName.trim();
    // The 100-character limit is applied to the input before trimming, while the trimmed name is
    // what gets stored.
    if (clean.isEmpty() || requestedName.length() > 100) throw new IllegalArgumentException("Enter a profile name");
    // One more than validate allows would make the saved calendar unreadable.
    if (root.getJSONArray("profiles").length() >= PROFILE_LIMIT) throw new IllegalArgumentException("No more profiles can be added");
    JSONObject profile = new JSONObject();
    String id = UUID.randomUUID().toString();
    profile.put("id", id);
    profile.put("name", clean);
    profile.put("days", new JSONObject());
    profile.put("periods", new JSONArray());
    profile.put("reminders", new JSONArray());
    JSONObject settings = new JSONObject();
    settings.put("cycleLength", 28);
    settings.put("periodLength", 4);
    settings.put("lutealLength", 14);
    settings.put("automatic", true);
    settings.put("waterGoal", 2000);
    settings.put("cupSize", 300);
    settings.put("goal", "Track my period");
    settings.put("theme", 0);
    settings.put("pet", true);
    profile.put("settings", settings);
    // The profile-level timestamp lets mergeProfile choose which copy of top-level fields wins.
    profile.put("_modified", System.currentTimeMillis());
    root.getJSONArray("profiles").put(profile);
    root.put("active", id);
    save();
    return id;
  }
  public synchronized void removeProfile(String id) throws Exception {
    // Only live profiles count, so at least two must exist before one can be soft-deleted.
    if (profiles().size() <= 1) throw new IllegalArgumentException("Keep at least one profile");
    profile(id).put("_deleted", true).put("_modified", System.currentTimeMillis());
    // After the flag is set, profiles() no longer lists the removed one, so element 0 is another
    // live profile.
    if (root.getString("active").equals(id)) root.put("active", profiles().get(0).getString("id"));
    save();
  }

  public synchronized JSONObject settings() throws Exception { return profile().getJSONObject("settings"); }
  public synchronized void setting(String key, Object value) throws Exception { stamp(settings(), key, value); touch(); save(); }
  /**
   * Records when each key was last written so that mergeFields can settle conflicts per key rather
   * than per object.
   */
  private static void stamp(JSONObject object, String key, Object value) throws Exception {
    object.put(key, value);
    JSONObject fields = object.optJSONObject("_fields");
    if (fields == null) { fields = new JSONObject(); object.put("_fields", fields); }
    long now = System.currentTimeMillis();
    fields.put(key, now);
    object.put("_modified", now);
  }
  /**
   * Bumps the active profile's timestamp after any nested change.
   */
  private void touch() throws Exception { profile().put("_modified", System.currentTimeMillis()); }

  public synchronized JSONObject day(int date) throws Exception {
    JSONObject found = profile().getJSONObject("days").optJSONObject(Dates.key(date));
    // Returns a copy, or an empty object when the date has no entry, so callers cannot edit stored
    // data directly.
    return found == null ? new JSONObject() : new JSONObject(found.toString());
  }
  public synchronized void field(int date, String key, Object value) throws Exception {
    // Works on a copy and writes it back under the same date key, which also creates entries for
    // new dates.
    JSONObject observation = day(date);
    stamp(observation, key, value);
    profile().getJSONObject("days").put(Dates.key(date), observation);
    touch(); save();
  }

  public synchronized List<CycleEngine.Period> periods() throws Exception {
    List<CycleEngine.Period> output = new ArrayList<>();
    JSONArray periods = profile().getJSONArray("periods");
    for (int i = 0; i < periods.length(); i++) {
      JSONObject value = periods.getJSONObject(i);
      // A missing or null end becomes a null Integer, meaning the period is still open.
      if (!value.optBoolean("_deleted")) output.add(new CycleEngine.Period(value.getString("id"), Dates.parse(value.getString("start")), value.has("end") && !value.isNull("end") ? Integer.valueOf(Dates.parse(value.getString("end"))) : null));
    }
    return CycleEngine.sorted(output);
  }
  public synchronized void putPeriod(String requestedId, int start, Integer end) throws Exception {
    // Open periods are checked for overlap as a single day at their start. The id is passed so an
    // edited period can be matched; a new period passes an empty string.
    if (start > Dates.today()) throw new IllegalArgumentException("A period cannot start in the future");
    if (end != null && (end < start || end > Dates.today())) throw new IllegalArgumentException("Choose an end date between the start and today");
    if (CycleEngine.overlaps(periods(), start, end == null ? start : end, requestedId == null ? "" : requestedId)) throw new IllegalArgumentException("This overlaps another period");
    JSONObject value = new JSONObject();
    value.put("id", requestedId == null ? UUID.randomUUID().toString() : requestedId);
    value.put("start", Dates.key(start));
    if (end != null) value.put("end", Dates.key(end));
    value.put("_modified", System.currentTimeMillis());
    JSONArray periods = profile().getJSONArray("periods");
    boolean replaced = false;
    // An existing id is replaced in place, keeping its array position; otherwise the period is
    // appended.
    for (int i = 0; i < periods.length(); i++) if (periods.getJSONObject(i).getString("id").equals(value.getString("id"))) { periods.put(i, value); replaced = true; break; }
    if (!replaced) periods.put(value);
    touch(); save();
  }
  public synchronized void deletePeriod(String id) throws Exception {
    JSONArray periods = profile().getJSONArray("periods");
    // Marks matching entries deleted instead of removing them, so a merge can carry the deletion
    // to other copies; the profile is saved even if nothing matched.
    for (int i = 0; i < periods.length(); i++) if (periods.getJSONObject(i).getString("id").equals(id)) periods.getJSONObject(i).put("_deleted", true).put("_modified", System.currentTimeMillis());
    touch(); save();
  }
  public synchronized CycleEngine.Prediction prediction(int today) throws Exception {
    JSONObject settings = settings();
    // The defaults here match those in validate() and addProfile().
    return CycleEngine.predict(periods(), today, settings.optInt("cycleLength", 28), settings.optInt("periodLength", 4), settings.optInt("lutealLength", 14), settings.optBoolean("automatic", true), settings.optBoolean("variableCycles"));
  }

  public synchronized void reminder(JSONObject value) throws Exception {
    JSONArray reminders = profile().getJSONArray("reminders");
    // Changes the caller's object: it gets a fresh timestamp and, if it has none, a new random id.
    value.put("_modified", System.currentTimeMillis());
    if (!value.has("id")) value.put("id", UUID.randomUUID().toString());
    boolean replaced = false;
    for (int i = 0; i < reminders.length(); i++) if (reminders.getJSONObject(i).getString("id").equals(value.getString("id"))) { reminders.put(i, value); replaced = true; break; }
    if (!replaced) reminders.put(value);
    touch(); save();
  }

  public static JSONObject mergeProfile(JSONObject a, JSONObject b) throws Exception {
    if (!a.getString("id").equals(b.getString("id"))) throw new IllegalArgumentException("Profile identities differ");
    // Top-level fields come from the copy with the newer "_modified", and a tie goes to a.
    // Settings, days, periods and reminders are then rebuilt from both copies.
    JSONObject output = new JSONObject((a.optLong("_modified") >= b.optLong("_modified") ? a : b).toString());
    output.put("settings", mergeFields(a.getJSONObject("settings"), b.getJSONObject("settings")));
    JSONObject days = new JSONObject(a.getJSONObject("days").toString());
    for (Iterator<String> it = b.getJSONObject("days").keys(); it.hasNext(); ) {
      String key = it.next();
      JSONObject right = b.getJSONObject("days").getJSONObject(key);
      // Dates found in only one copy are taken as they are; dates in both are merged key by key.
      days.put(key, days.has(key) ? mergeFields(days.getJSONObject(key), right) : right);
    }
    output.put("days", days);
    output.put("periods", mergeArray(a.getJSONArray("periods"), b.getJSONArray("periods")));
    output.put("reminders", mergeArray(a.getJSONArray("reminders"), b.getJSONArray("reminders")));
    return output;
  }
  /**
   * For each non-underscore key of b, b's value wins if a lacks the key or if b's timestamp is
   * newer. A key without a "_fields" entry uses its object's "_modified". For example, a key
   * stamped 100 in a and 200 in b takes b's value and records 200. On equal times the lexically
   * larger string form wins, so both sides choose the same value whatever the argument order. Keys
   * only in a are kept.
   */
  private static JSONObject mergeFields(JSONObject a, JSONObject b) throws Exception {
    JSONObject output = new JSONObject(a.toString());
    JSONObject left = a.optJSONObject("_fields"), right = b.optJSONObject("_fields");
    JSONObject fields = left == null ? new JSONObject() : new JSONObject(left.toString());
    JSONObject rightFields = right == null ? new JSONObject() : right;
    for (Iterator<String> it = b.keys(); it.hasNext(); ) {
      String key = it.next();
      if (key.startsWith("_")) continue;
      // An object-level "_modified" of 0 or absent makes unstamped keys lose to any stamped write.
      long leftTime = fields.optLong(key, a.optLong("_modified")), rightTime = rightFields.optLong(key, b.optLong("_modified"));
      if (!output.has(key) || rightTime > leftTime || (rightTime == leftTime && b.optString(key).compareTo(a.optString(key)) > 0)) { output.put(key, b.get(key)); fields.put(key, rightTime); }
    }
    output.put("_fields", fields);
    output.put("_modified", Math.max(a.optLong("_modified"), b.optLong("_modified")));
    return output;
  }
  /**
   * Elements are keyed by id; a later duplicate within a overwrites an earlier one.
   */
  private static JSONArray mergeArray(JSONArray a, JSONArray b) throws Exception {
    JSONObject values = new JSONObject();
    for (int i = 0; i < a.length(); i++) { JSONObject value = a.getJSONObject(i); values.put(value.getString("id"), value); }
    for (int i = 0; i < b.length(); i++) {
      JSONObject value = b.getJSONObject(i), old = values.optJSONObject(value.getString("id"));
      // A newer "_modified" wins. On a tie the deleted copy wins, so a deletion is not undone by
      // an unchanged copy.
      if (old == null || value.optLong("_modified") > old.optLong("_modified") || (value.optLong("_modified") == old.optLong("_modified") && value.optBoolean("_deleted"))) values.put(value.getString("id"), value);
    }
    List<String> ids = new ArrayList<>();
    for (Iterator<String> it = values.keys(); it.hasNext(); ) ids.add(it.next());
    // Sorting the ids gives the same array order no matter which side supplied each element.
    Collections.sort(ids);
    JSONArray output = new JSONArray();
    for (String id : ids) output.put(values.getJSONObject(id));
    return output;
  }
  public synchronized void mergeRemote(JSONArray remoteProfiles) throws Exception {
    // Works on a copy and assigns root only after validate() passes, so a failed merge, such as
    // one that pushes the count past PROFILE_LIMIT, leaves state unchanged.
    JSONObject candidate = snapshot();
    JSONArray localProfiles = candidate.getJSONArray("profiles");
    for (int r = 0; r < remoteProfiles.length(); r++) {
      JSONObject remote = remoteProfiles.getJSONObject(r);
      boolean found = false;
      for (int l = 0; l < localProfiles.length(); l++) if (localProfiles.getJSONObject(l).getString("id").equals(remote.getString("id"))) {
        localProfiles.put(l, mergeProfile(localProfiles.getJSONObject(l), remote)); found = true; break;
      }
      // Remote profiles with unknown ids are appended as they are.
      if (!found) localProfiles.put(remote);
    }
    validate(candidate);
    root = candidate;
    // If the merge deleted the active profile, another live one is selected, or a default profile
    // is created when none are left.
    if (profile().optBoolean("_deleted")) {
      if (profiles().isEmpty()) addProfile("CyclePetal");
      else root.put("active", profiles().get(0).getString("id"));
    }
    save();
  }
  public synchronized void clear() throws Exception {
    // Unlike the constructor, this does not read the file; addProfile's save overwrites the stored
    // document with the fresh one.
    root = new JSONObject(); root.put("schema", SCHEMA); root.put("profiles", new JSONArray()); addProfile("CyclePetal");
  }
}
