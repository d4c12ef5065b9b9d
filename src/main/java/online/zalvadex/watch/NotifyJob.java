/*
 * NotifyJob is the JobService run by Notif's periodic job. When Notif.active is false it cancels
 * the schedule and does nothing. Otherwise it fetches pending items for the device id on a worker
 * thread and reports completion without retry. Support items are always shown, and partner items
 * only while alerts are enabled.
 */
package online.zalvadex.watch;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** Periodic background poll for pending partner-joined and support-reply notifications of this device. */
public class NotifyJob extends JobService {
  private volatile Thread worker;
  @Override public boolean onStartJob(JobParameters params){
    // Returning false tells the system no work is in progress.
    if(!Notif.active(this)){Notif.cancel(this);return false;}
    worker=new Thread(()->{
      try{poll();}catch(Exception ignored){}
      // Called even when poll throws; false asks for no retry.
      jobFinished(params,false);
    },"wt-notify");worker.start();return true;
  }
  /**
   * Interrupts the worker; returning false declines an early reschedule.
   */
  @Override public boolean onStopJob(JobParameters params){Thread w=worker;if(w!=null)w.interrupt();return false;}
  void poll()throws Exception{
    String device=Notif.deviceId(this);
    HttpURLConnection c=(HttpURLConnection)new URL("https://roomie.example/api/notify/pending?device="+device).openConnection();
    c.setConnectTimeout(10000);c.setReadTimeout(10000);c.setUseCaches(false);c.setRequestProperty("User-Agent","WatchTogetherApp/1.0.12 notify");
    try{
      if(c.getResponseCode()!=200)return;
      InputStream in=c.getInputStream();ByteArrayOutputStream bo=new ByteArrayOutputStream();byte[]b=new byte[4096];int n,t=0;
      // Reading stops at end of stream or once at least 65536 bytes are read, so the body can
      // exceed that by up to one buffer.
      while((n=in.read(b))>0&&t<65536){bo.write(b,0,n);t+=n;}
      JSONArray items=new JSONObject(bo.toString("UTF-8")).optJSONArray("items");if(items==null)return;
      // At most five items are handled; a missing room becomes "", which Notif.show rejects.
      for(int i=0;i<items.length()&&i<5;i++){JSONObject it=items.optJSONObject(i);if(it==null)continue;if("support".equals(it.optString("type")))Notif.showSupport(this,it.optString("body",""));else if(Notif.enabled(this))Notif.show(this,it.optString("name","Someone"),it.optString("room",""));}
    }finally{c.disconnect();}
  }
}
