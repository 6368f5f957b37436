/*
 * Schedules and delivers reminder notifications for every profile held in the Store. schedule
 * cancels each alarm recorded in SharedPreferences, then re-arms three kinds: one period check-in
 * per profile, each enabled cycle or personal reminder, and an optional test alarm. When an alarm
 * fires, deliver re-checks that the alarm still matches the current data, posts the notification,
 * and calls schedule again to arm the next occurrence. The alarm key is profileId/reminderId,
 * profileId/period-checkin or test, and key.hashCode() also serves as the notification id.
 */
package com.zalmetro.mycalendar;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Reminders {
    /**
     * Notification channel id. The builders, the channel creation in manager and the importance
     * check in notificationsEnabled all use it, so all three must agree.
     */
    static final String CHANNEL = "calendar-reminders";
    private Reminders() {}
    /**
     * The "alarms" file holds the armed key set, the check-in tokens, the delivery markers and
     * testAt that schedule and deliver share.
     */
    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("alarms", Context.MODE_PRIVATE); }
    /**
     * The data URI carries the key, so PendingIntents for different keys stay distinct even if
     * their hashCode request codes collide. Intent matching ignores extras, so schedule can cancel
     * with an empty message and a zero time. FLAG_UPDATE_CURRENT refreshes the extras when a key
     * is re-armed.
     */
    static PendingIntent intent(Context context, String key, String message, long fireAt) {
        Intent i = new Intent(context, ReminderReceiver.class).setData(Uri.parse("mycalendar://reminder/"+key));
        i.putExtra("key", key).putExtra("message", message).putExtra("fireAt", fireAt);
        return PendingIntent.getBroadcast(context, key.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * Before Android 12 exact alarms need no grant, so the SDK check alone returns true there.
     */
    public static boolean exactAllowed(Context context) { return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms(); }
    /**
     * The channel is created on every call from Android O on. Re-creating an existing channel
     * keeps an importance the user has changed.
     */
    static NotificationManager manager(Context context) { NotificationManager m=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) m.createNotificationChannel(new NotificationChannel(CHANNEL,"Cycle and personal reminders",NotificationManager.IMPORTANCE_DEFAULT)); return m; }
    /**
     * There are three gates: the runtime permission from Android 13, the app-wide toggle from
     * Android N, and the channel importance from O. manager() runs first, so the channel exists
     * before getNotificationChannel reads it.
     */
    public static boolean notificationsEnabled(Context context) { NotificationManager manager=manager(context); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) return false; if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N && !manager.areNotificationsEnabled()) return false; return Build.VERSION.SDK_INT<Build.VERSION_CODES.O || manager.getNotificationChannel(CHANNEL).getImportance()!=NotificationManager.IMPORTANCE_NONE; }
    /**
     * If the exact call throws SecurityException, control falls through to the inexact alarm. Both
     * variants wake the device and may fire in Doze.
     */
    static void arm(Context context, long triggerAt, PendingIntent p) { AlarmManager am=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE); if(exactAllowed(context)) try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, p); return; } catch(SecurityException ignored) {} am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, p); }
    /**
     * Entries flagged _deleted are skipped. The end date is null when it is absent or explicitly
     * JSON null.
     */
    static List<CycleEngine.Period> periods(JSONObject p) throws Exception { List<CycleEngine.Period> values=new ArrayList<>(); JSONArray a=p.getJSONArray("periods"); for(int i=0;i<a.length();i++){ JSONObject o=a.getJSONObject(i); if(!o.optBoolean("_deleted")) values.add(new CycleEngine.Period(o.getString("id"),Dates.parse(o.getString("start")),o.has("end") && !o.isNull("end")?Dates.parse(o.getString("end")):null)); } return values; }
    static CycleEngine.Prediction prediction(JSONObject p) throws Exception { return prediction(p, Dates.today()); }
    /**
     * Missing settings default to a cycle of 28, a period of 4, a luteal length of 14, automatic
     * on and variableCycles off.
     */
    static CycleEngine.Prediction prediction(JSONObject p, int day) throws Exception { JSONObject s=p.getJSONObject("settings"); return CycleEngine.predict(periods(p), day, s.optInt("cycleLength",28),s.optInt("periodLength",4),s.optInt("lutealLength",14),s.optBoolean("automatic",true),s.optBoolean("variableCycles")); }
    /**
     * The method is synchronized on the class with deliver and testInOneMinute, so a rebuild
     * cannot interleave with a delivery that reads the same preferences.
     */
    public static synchronized void schedule(Context context, Store store) throws Exception {
        // The stored set is copied because it is used again at the end to clear stale check-in
        // notifications, after prefs has been rewritten.
        AlarmManager alarmManager=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE); Set<String> previous=new HashSet<>(prefs(context).getStringSet("ids",Collections.emptySet())); for(String id:previous) alarmManager.cancel(intent(context,id,"",0));
        // nextAt tracks the earliest armed time. It stays Long.MAX_VALUE when nothing is armed.
        Set<String> ids=new HashSet<>(); long nextAt=Long.MAX_VALUE; long now=System.currentTimeMillis(); JSONArray profiles=store.snapshot().getJSONArray("profiles");
        // The check-in token stores expectedStart/cycleId/checkAt, and deliver drops any check-in
        // alarm whose token differs. A posted check-in notification is removed when the check-in
        // is not due, none is armed, it is answered, or postedCheckIn names another cycle.
        for(int profileIndex=0;profileIndex<profiles.length();profileIndex++){ JSONObject profile=profiles.getJSONObject(profileIndex); if(profile.optBoolean("_deleted"))continue; CycleEngine.Prediction p=prediction(profile); JSONArray reminders=profile.getJSONArray("reminders"); String profileId=profile.getString("id"); String checkKey=profileId+"/period-checkin"; PeriodCheckIn check=PeriodCheckIn.create(periods(profile),p,civilDay(now),profile.getJSONObject("settings").optBoolean("pregnancy")); long checkAt=nextCheckIn(context,profile,p,now); if(checkAt>0){ arm(context,checkAt,intent(context,checkKey,"",checkAt)); ids.add(checkKey); nextAt=Math.min(checkAt,nextAt); prefs(context).edit().putString("checkInToken:"+profileId,check.expectedStart+"/"+check.cycleId+"/"+checkAt).commit(); } String cycleKey=check.expectedStart+"/"+check.cycleId; if(!check.due || checkAt<0 || PeriodCheckIns.answered(profile,check,civilDay(now)) || !cycleKey.equals(prefs(context).getString("postedCheckIn:"+profileId,""))) manager(context).cancel(checkKey.hashCode()); for(int r=0;r<reminders.length();r++){ JSONObject reminder=reminders.getJSONObject(r); if(reminder.optBoolean("_deleted") || !reminder.optBoolean("enabled",true)) continue; // A scheduled check-in replaces the same-day period reminder.
                // The key's single slash is what lets deliver split it into exactly two parts.
                // fireAt is -1 when the reminder has no upcoming time, and such reminders are not
                // armed.
                if(checkAt>0 && reminder.optString("type").equals("Period") && reminder.optInt("daysBefore")==0) continue; long fireAt=next(reminder,p,profile.getJSONObject("settings").optBoolean("pregnancy"),now); if(fireAt<0)continue; String key=profile.getString("id")+"/"+reminder.getString("id"); arm(context,fireAt,intent(context,key,message(reminder,p),fireAt)); ids.add(key); nextAt=Math.min(fireAt,nextAt); } }
        // The test alarm is kept only while it is more than 500 ms ahead; otherwise a leftover
        // testAt is removed. deliver ignores this message and writes its own text.
        long test=prefs(context).getLong("testAt",0); if(test>now+500) { arm(context,test,intent(context,"test","Your reminder reached you with CyclePetal closed. You're ready to go.",test)); ids.add("test"); nextAt=Math.min(test,nextAt); } else if(test>0) prefs(context).edit().remove("testAt").apply();
        // A check-in key that was armed before but not now, for example for a deleted profile, has
        // its notification removed.
        for(String oldId:previous) if(oldId.endsWith("/period-checkin") && !ids.contains(oldId)) manager(context).cancel(oldId.hashCode());
        // commit writes synchronously, so a delivery that starts right after this returns reads
        // the new ids.
        prefs(context).edit().putStringSet("ids",ids).putLong("scheduledAt",now).putLong("nextAt",nextAt==Long.MAX_VALUE?0:nextAt).commit(); }
    /**
     * Uses the default time zone, so the day number follows the device's local date.
     */
    static int civilDay(long epoch){Calendar c=Calendar.getInstance(); c.setTimeInMillis(epoch); return Dates.of(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));}
    /**
     * clear() zeroes the milliseconds, so the result lands exactly on hour:minute:00 local time,
     * with DST applied by Calendar.
     */
    static long at(int day, int hour, int minute) { Calendar source=Dates.calendar(day), c=Calendar.getInstance(); c.clear(); c.set(source.get(Calendar.YEAR),source.get(Calendar.MONTH),source.get(Calendar.DAY_OF_MONTH),hour,minute,0); return c.getTimeInMillis(); }
    /**
     * Returns -1 when check-ins are off, notifications are blocked, the time is out of range or
     * the check-in is not eligible. If today is already answered or delivered, it moves to
     * tomorrow. Example: at 14:00 with a 9:00 check-in due today and unanswered, at() is in the
     * past, so the result is now+10000.
     */
    static long nextCheckIn(Context context, JSONObject profile, CycleEngine.Prediction p, long now) throws Exception { JSONObject s=profile.getJSONObject("settings"); if(!s.optBoolean("periodCheckIns",true)||!notificationsEnabled(context))return -1; int today=civilDay(now),h=s.optInt("checkInHour",9),m=s.optInt("checkInMinute",0); if(h<0||h>23||m<0||m>59)return -1; PeriodCheckIn check=PeriodCheckIn.create(periods(profile),p,today,s.optBoolean("pregnancy")); if(!check.eligible)return -1; int day=Math.max(today,check.expectedStart); if(day==today&&(PeriodCheckIns.answered(profile,check,today)||checkInDelivered(context,profile,check,today)))day++; return Math.max(at(day,h,m),now+10000); }
    /**
     * Matches the lastCheckIn marker that deliver writes after posting a check-in.
     */
    static boolean checkInDelivered(Context context, JSONObject profile, PeriodCheckIn check, int day) throws Exception { return (check.expectedStart+"/"+check.cycleId+"/"+day).equals(prefs(context).getString("lastCheckIn:"+profile.getString("id"),"")); }
    /**
     * Returns epoch millis, or -1 when there is no upcoming time.
     */
    static long next(JSONObject r, CycleEngine.Prediction p, boolean pregnant, long now) {
        // Period and Ovulation reminders fire once at nextStart or ovulation minus daysBefore,
        // with no roll-forward: if that moment has passed or its weekday is masked, the result is
        // -1. The weekday bit is DAY_OF_WEEK-1, so Sunday is bit 0, Monday is bit 1, and 127
        // allows all seven days.
        String type=r.optString("type"), phase=type.equals("Period")||type.equals("Ovulation")?type:null; int h=r.optInt("hour",9),m=r.optInt("minute",0),days=r.optInt("daysBefore",0); if(h<0||h>23||m<0||m>59||days<0||days>30)return -1;
        // Cycle-based reminders require a valid prediction and are not sent during pregnancy.
        if(phase!=null){ if(!p.valid || pregnant || (type.equals("Ovulation")&&!p.fertilityAvailable)) return -1; int base=type.equals("Period")?p.nextStart:p.ovulation; int day=base-days; long at=at(day,h,m); return at>now+1000 && (r.optInt("weekdays",127)&(1<<(Dates.calendar(day).get(Calendar.DAY_OF_WEEK)-1)))!=0 ? at : -1; }
        // Personal reminders step through civil days.
        int today=civilDay(now), interval=Math.max(1,r.optInt("intervalDays",1)), anchor=r.optInt("startDay",today);
        // The search covers 3650 days. A day must be on or after the anchor, land on the interval
        // and fall inside the active part of each active+pause block. Example: anchor 100, active
        // 21, pause 7: days 121–127 give floorMod ≥ 21 and are skipped, and day 128 resumes. A
        // slot already past today moves the result to a later day.
        for(int day=today; day<today+3650; day++){ if(day<anchor||Dates.floorMod(day-anchor,interval)!=0)continue; int active=r.optInt("activeDays",0),pause=r.optInt("pauseDays",0); if(active>0&&pause>0&&Dates.floorMod(day-anchor,active+pause)>=active)continue; if((r.optInt("weekdays",127)&(1<<(Dates.calendar(day).get(Calendar.DAY_OF_WEEK)-1)))==0)continue; long at=at(day,h,m); if(at>now+1000)return at; }
        return -1; }
    /**
     * Period and Ovulation messages are built from the prediction at delivery time. Any other type
     * falls back to its title.
     */
    static String message(JSONObject r, CycleEngine.Prediction p){ if(r.optString("type").equals("Period")){int days=r.optInt("daysBefore"); return (days==0?"Your period is predicted to start today." : "Your period is predicted to start in "+days+" day"+(days==1?"":"s")+".")+" "+PredictionText.period(p)+". Tap to view your calendar.";} if(r.optString("type").equals("Ovulation")) return "Calendar ovulation estimate: "+Dates.format(p.ovulation,"d MMM")+". This is an estimate, not contraception."; return r.optString("title","Your personal reminder");}
    /**
     * Throws before storing anything if notifications are blocked. Otherwise testAt is stored
     * first, so the schedule call sees it more than 500 ms ahead and arms the test key.
     */
    public static synchronized long testInOneMinute(Context context, Store store) throws Exception { if(!notificationsEnabled(context)) throw new IllegalStateException("Enable notifications first so you can see the test reminder."); long at=System.currentTimeMillis()+60000; prefs(context).edit().putLong("testAt",at).commit(); schedule(context,store); return at; }
    /**
     * Ignores intents that lack a key or fireAt, or that fire more than 1.5 s early.
     */
    static synchronized void deliver(Context context, Intent intent) throws Exception { String key=intent.getStringExtra("key"); long scheduledAt=intent.getLongExtra("fireAt",0), now=System.currentTimeMillis(); if(key==null||scheduledAt==0||scheduledAt>now+1500)return; // Alarms more than a day late are not shown.
        // A test alarm counts only while testAt still equals its time. A check-in is posted only
        // if it is due, enabled, on the same civil day, still carries the token schedule stored,
        // is unanswered and not yet delivered. Its markers then block a repeat today and let
        // schedule keep the notification. A normal reminder must still yield the same time: next()
        // from scheduledAt-2000 passes the +1000 check, so an unchanged reminder returns exactly
        // scheduledAt.
        if(now-scheduledAt>Dates.DAY){if(key.endsWith("/period-checkin"))schedule(context,new Store(context)); return;} Store store=new Store(context); String message=null, profile=null; if(key.equals("test")){if(prefs(context).getLong("testAt",0)!=scheduledAt)return; message="Your test reminder arrived. CyclePetal can remind you without staying open.";} else { String[] parts=key.split("/",-1); if(parts.length!=2)return; for(JSONObject item:store.profiles()) if(item.getString("id").equals(parts[0])) { JSONArray reminders=item.getJSONArray("reminders"); CycleEngine.Prediction p=prediction(item); if(parts[1].equals("period-checkin")){ PeriodCheckIn check=PeriodCheckIn.create(periods(item),p,civilDay(now),item.getJSONObject("settings").optBoolean("pregnancy")); String token=check.expectedStart+"/"+check.cycleId+"/"+scheduledAt; if(check.due&&item.getJSONObject("settings").optBoolean("periodCheckIns",true)&&civilDay(scheduledAt)==civilDay(now)&&token.equals(prefs(context).getString("checkInToken:"+parts[0],""))&&!PeriodCheckIns.answered(item,check,civilDay(now))&&!checkInDelivered(context,item,check,civilDay(now))&&notifyCheckIn(context,item,check,key.hashCode())) prefs(context).edit().putString("lastCheckIn:"+parts[0],check.expectedStart+"/"+check.cycleId+"/"+civilDay(now)).putString("postedCheckIn:"+parts[0],check.expectedStart+"/"+check.cycleId).putLong("lastDeliveredAt",now).putString("lastDeliveredKey",key).commit(); schedule(context,store); CalendarWidget.refresh(context); return; } for(int r=0;r<reminders.length();r++){ JSONObject reminder=reminders.getJSONObject(r); if(reminder.optString("id").equals(parts[1])&&!reminder.optBoolean("_deleted")&&reminder.optBoolean("enabled",true)&&next(reminder,p,item.getJSONObject("settings").optBoolean("pregnancy"),scheduledAt-2000)==scheduledAt){message=message(reminder,p); profile=parts[0];} } } }
        // The delivered marker per key stops a duplicate alarm at the same time from posting
        // twice. schedule then arms the next occurrence, even when nothing was shown.
        if(message!=null&&prefs(context).getLong("delivered:"+key,0)!=scheduledAt){ if(notify(context,"CyclePetal",message,key.hashCode(),profile)) prefs(context).edit().putLong("delivered:"+key,scheduledAt).putLong("lastDeliveredAt",now).putString("lastDeliveredKey",key).commit(); if(key.equals("test")) prefs(context).edit().remove("testAt").commit(); } schedule(context,store); }
    public static boolean notify(Context context, String title, String content, int id) { return notify(context,title,content,id,null); }
    /**
     * All three PendingIntents share request code id, and their different data URIs keep each one
     * from replacing another. The public version keeps the check-in text off the lock screen.
     */
    static boolean notifyCheckIn(Context context, JSONObject item, PeriodCheckIn check, int id)throws Exception{ if(!notificationsEnabled(context))return false; Intent open=new Intent(context,MainActivity.class).setAction("com.zalmetro.mycalendar.OPEN_REMINDER").setData(Uri.parse("mycalendar://checkin/"+id)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("profile",item.getString("id")).putExtra("periodCheckIn",true).putExtra("expectedStart",check.expectedStart).putExtra("cycleId",check.cycleId).putExtra("notificationId",id); PendingIntent act=PendingIntent.getActivity(context,id,open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); Notification.Builder builder=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(context,CHANNEL):new Notification.Builder(context); builder.setSmallIcon(R.drawable.ic_flower).setContentTitle("A little cycle check-in ♡").setContentText(check.message()).setStyle(new Notification.BigTextStyle().bigText(check.message())).setAutoCancel(true).setContentIntent(act).setColor(Ui.PINK).setVisibility(Notification.VISIBILITY_PRIVATE).setCategory(Notification.CATEGORY_REMINDER); for(String response:new String[]{"started","notYet"}){ Intent action=new Intent(open).setData(Uri.parse("mycalendar://checkin/"+id+"/"+response)).putExtra("checkInResponse",response); PendingIntent pendingAction=PendingIntent.getActivity(context,id,action,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); builder.addAction(new Notification.Action.Builder(null,response.equals("started")?"Yes, it started ♡":"Not yet",pendingAction).build()); } Notification privateCheckIn=(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(context,CHANNEL):new Notification.Builder(context)).setSmallIcon(R.drawable.ic_flower).setContentTitle("CyclePetal").setContentText("A gentle check-in is waiting ♡").setContentIntent(act).build(); builder.setPublicVersion(privateCheckIn); manager(context).notify(id,builder.build()); return true; }
    /**
     * The day extra is the day the notification is posted. The "Log today" action differs from the
     * main intent only by its data URI and the log flag.
     */
    static boolean notify(Context context, String title, String content, int id, String profileId) { if(!notificationsEnabled(context))return false; Intent open=new Intent(context,MainActivity.class).setAction("com.zalmetro.mycalendar.OPEN_REMINDER").setData(Uri.parse("mycalendar://notification/"+id)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP); open.putExtra("profile",profileId); open.putExtra("day",Dates.today()); Intent log=new Intent(open).setData(Uri.parse("mycalendar://notification/log/"+id)).putExtra("log",true); PendingIntent main=PendingIntent.getActivity(context,id,open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); PendingIntent action=PendingIntent.getActivity(context,id,log,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); Notification.Builder b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(context,CHANNEL):new Notification.Builder(context); b.setSmallIcon(R.drawable.ic_flower).setContentTitle(title).setContentText(content).setStyle(new Notification.BigTextStyle().bigText(content)).setAutoCancel(true).setContentIntent(main).setColor(Ui.PINK).setVisibility(Notification.VISIBILITY_PRIVATE).setCategory(Notification.CATEGORY_REMINDER).addAction(new Notification.Action.Builder(null,"Log today",action).build()); manager(context).notify(id,b.build()); return true; }
}
