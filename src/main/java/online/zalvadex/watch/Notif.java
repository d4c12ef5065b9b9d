/*
 * Notif holds static helpers for two kinds of notification: partner joined and support reply.
 * Settings and a stable random device id live in private preferences. One periodic job, identified
 * by JOB_ID, stays scheduled while either partner alerts are enabled or a support reply is
 * awaited. setEnabled and setSupWait cancel the job only when the other flag is also off, and
 * showSupport clears the wait flag once a reply is shown. Both show methods check permission,
 * create their channel if needed, and post a notification whose tap opens MainActivity on a deep
 * link.
 */
package online.zalvadex.watch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.security.SecureRandom;
import java.util.regex.Pattern;

/** Settings for the partner-joined and support-reply notifications. A periodic job
 *  polls the server for pending notifications (see NotifyJob). */
final class Notif {
  private Notif(){}
  static final String CHANNEL="partners",CHANNEL_SUP="support";
  /**
   * The job runs every 15 minutes with a 5 minute flex window.
   */
  static final int JOB_ID=4711;static final long PERIOD_MS=15*60_000L;
  /**
   * Room codes must be 4 to 12 lowercase letters or digits; show() rejects others before building
   * its link.
   */
  static final Pattern ROOM=Pattern.compile("^[a-z0-9]{4,12}$");
  static SharedPreferences prefs(Context c){return c.getSharedPreferences("wt_notif",Context.MODE_PRIVATE);}
  /**
   * Synchronized so concurrent first calls in one process store a single id. A missing or
   * malformed value is replaced by 16 random bytes as 32 lowercase hex chars; a byte of -1 becomes
   * "ff" through x&255.
   */
  static synchronized String deviceId(Context c){
    SharedPreferences p=prefs(c);String d=p.getString("device",null);
    if(d==null||!d.matches("^[a-f0-9]{32}$")){byte[]b=new byte[16];new SecureRandom().nextBytes(b);StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format("%02x",x&255));d=s.toString();p.edit().putString("device",d).apply();}
    return d;
  }
  static boolean enabled(Context c){return prefs(c).getBoolean("enabled",false);}
  /** set while a support reply is awaited: keeps the background job polling */
  static boolean supWait(Context c){return prefs(c).getBoolean("sup_wait",false);}
  /**
   * Turning waiting off cancels the job only when partner alerts are also off.
   */
  static void setSupWait(Context c,boolean on){prefs(c).edit().putBoolean("sup_wait",on).apply();if(on)schedule(c);else if(!enabled(c))cancel(c);}
  /** should the background job poll at all? partner alerts or pending support thread */
  static boolean active(Context c){return enabled(c)||supWait(c);}
  /**
   * On API 33+ the runtime permission is required; a missing NotificationManager is treated as
   * allowed.
   */
  static boolean granted(Context c){
    if(Build.VERSION.SDK_INT>=33&&c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)return false;
    NotificationManager nm=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
    return nm==null||nm.areNotificationsEnabled();
  }
  static void setEnabled(Context c,boolean on){
    prefs(c).edit().putBoolean("enabled",on).apply();
    // Disabling cancels the job and calls Fcm.drop only while no support reply is awaited.
    if(on){schedule(c);Fcm.refresh(c);}else{if(!supWait(c)){cancel(c);Fcm.drop(c);}}
  }
  static void schedule(Context c){
    JobScheduler js=(JobScheduler)c.getSystemService(Context.JOB_SCHEDULER_SERVICE);if(js==null)return;
    // Returns if a job with this ID is already pending, so repeated calls leave the existing
    // schedule as it is.
    for(JobInfo j:js.getAllPendingJobs())if(j.getId()==JOB_ID)return;
    JobInfo.Builder jb=new JobInfo.Builder(JOB_ID,new ComponentName(c,NotifyJob.class))
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setPersisted(true);
    jb.setPeriodic(PERIOD_MS,5*60_000L);
    js.schedule(jb.build());
  }
  static void cancel(Context c){JobScheduler js=(JobScheduler)c.getSystemService(Context.JOB_SCHEDULER_SERVICE);if(js!=null)js.cancel(JOB_ID);}
  static void ensureChannel(Context c){
    // Channels exist only on API 26+; an existing channel is left untouched.
    if(Build.VERSION.SDK_INT<26)return;NotificationManager nm=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);if(nm==null||nm.getNotificationChannel(CHANNEL)!=null)return;
    NotificationChannel ch=new NotificationChannel(CHANNEL,"Partner joined",NotificationManager.IMPORTANCE_HIGH);ch.setDescription("When someone joins your room");
    nm.createNotificationChannel(ch);
  }
  static void ensureSupChannel(Context c){
    if(Build.VERSION.SDK_INT<26)return;NotificationManager nm=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);if(nm==null||nm.getNotificationChannel(CHANNEL_SUP)!=null)return;
    NotificationChannel ch=new NotificationChannel(CHANNEL_SUP,"Support replies",NotificationManager.IMPORTANCE_HIGH);ch.setDescription("When Roomie support answers your message");
    nm.createNotificationChannel(ch);
  }
  static void showSupport(Context c,String body){
    if(!granted(c))return;
    // Blank bodies get a default text; anything over 140 chars is cut to 139 plus an ellipsis.
    String text=body==null?"":body.trim();if(text.isEmpty())text="Support replied 💌 tap to read";if(text.length()>140)text=text.substring(0,139)+"…";
    ensureSupChannel(c);
    Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse("https://roomie.example/?support=1"),c,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The fixed request code with FLAG_UPDATE_CURRENT makes each support notification reuse one
    // PendingIntent.
    PendingIntent pi=PendingIntent.getActivity(c,7301,i,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder b=Build.VERSION.SDK_INT>=26?new Notification.Builder(c,CHANNEL_SUP):new Notification.Builder(c);
    b.setSmallIcon(R.drawable.ic_stat_heart).setContentTitle("Roomie 💗").setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
      .setColor(0xFFFF7EB3).setAutoCancel(true).setContentIntent(pi).setCategory(Notification.CATEGORY_MESSAGE);
    // Before API 26 there are no channels, so priority and defaults are set on the notification
    // itself.
    if(Build.VERSION.SDK_INT<26)b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
    NotificationManager nm=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
    // The fixed tag and id make a newer reply replace the previous one.
    if(nm!=null)nm.notify("wt-support",2,b.build());
    // Reached only when notifications are allowed; otherwise the early return leaves sup_wait set
    // and polling continues.
    setSupWait(c,false);// answered: stop waiting for a reply
  }
  static void show(Context c,String name,String room){
    if(room==null||!ROOM.matcher(room).matches()||!granted(c))return;
    // A blank or null name becomes "Someone"; longer names are cut to 24 chars.
    String who=(name==null||name.trim().isEmpty())?"Someone":name.trim();if(who.length()>24)who=who.substring(0,24);
    ensureChannel(c);
    Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse("https://roomie.example/r/"+room),c,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The request code comes from the room string, so different rooms normally get separate
    // PendingIntents.
    PendingIntent pi=PendingIntent.getActivity(c,room.hashCode(),i,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder b=Build.VERSION.SDK_INT>=26?new Notification.Builder(c,CHANNEL):new Notification.Builder(c);
    b.setSmallIcon(R.drawable.ic_stat_heart).setContentTitle("Roomie 💗").setContentText(who+" is missing you, come join the room!")
      .setStyle(new Notification.BigTextStyle().bigText(who+" is missing you, come join the room!"))
      .setColor(0xFFFF7EB3).setAutoCancel(true).setContentIntent(pi).setCategory(Notification.CATEGORY_SOCIAL);
    if(Build.VERSION.SDK_INT<26)b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
    NotificationManager nm=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
    // The tag is per room: a second alert for the same room replaces the first, while other rooms
    // stack.
    if(nm!=null)nm.notify("wt-"+room,1,b.build());
  }
}
