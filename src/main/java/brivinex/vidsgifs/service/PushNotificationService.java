/*
 * Posts at most one "Gif of the Day" notification per calendar day from a background
 * IntentService. onHandleIntent runs the day check in startService, which calls getData. getData
 * sends an authorized Volley request for one trending video, and its callbacks either download the
 * poster in generatePictureStyleNotification or fall back to a bundled drawable, and both paths
 * end in display_notification. The parsed list is kept in the gfy field because
 * display_notification and getNotificationIntent read the item at the given position after these
 * asynchronous steps finish, and position -1 marks the fallback notification with no item behind
 * it.
 */
package brivinex.vidsgifs.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

import brivinex.vidsgifs.R;
import brivinex.vidsgifs.data.Constants;
import brivinex.vidsgifs.data.GfyCatVidRepresentation;
import brivinex.vidsgifs.data.ParserAPIs;

/**
 * Used instead of JobScheduler on devices below Android Lollipop
 */
public class PushNotificationService extends IntentService {

    private static final String TAG = "VidsGifs";
    /**
     * Filled by the response callback. Whenever display_notification is called with a position
     * other than -1, the item at that position must exist here.
     */
    private ArrayList<GfyCatVidRepresentation> gfy;
    /**
     * Set in onCreate and set again in display_notification, and both times it reads the default
     * preferences.
     */
    SharedPreferences sharedPrefs;

    @Override
    public void onCreate() {
        super.onCreate();

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Runs the fetch once per calendar day by comparing today's DAY_OF_MONTH and MONTH with the
     * values stored by the last run. The default of 0 never matches a real day of month (1 to 31),
     * so the first run always goes ahead. Example: stored 14 and 2 with today 14 and 2 sends no
     * request, while tomorrow's 15 and 2 differs and runs.
     */
    private void startService() {
            // get the count of day from start of month and month
            Calendar calendar = Calendar.getInstance();
            int dt = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);

            // load last saved values
            int saved_day = sharedPrefs.getInt("DAY",0);
            int saved_month = sharedPrefs.getInt("MONTH",0);


            // Check if it was already executed today using what was previously saved in the sharedPreferences
            if( (saved_day != dt) || (saved_month != month)){
                // Update that service was executed
                sharedPrefs.edit().putInt("DAY",dt).commit();
                sharedPrefs.edit().putInt("MONTH",month).commit();

                // Today's date is already stored at this point, so a day with notifications
                // switched off, or a fetch that fails, still counts as handled.
                if (sharedPrefs.getBoolean("notifications_new_message",true)) {
                    getData();
                }
            }

    }

    /**
     * Requests one trending video with count=1. On success with at least one item, the first
     * item's poster is downloaded. On an empty list or any request error, the bundled gifoftheday
     * image is shown with position -1 instead.
     */
    private void getData() {
        if (gfy != null)
            gfy.clear();
        RequestQueue queue = Constants.getRequestQueue(this);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, Constants.VIDEO_API + "/v1/gfycats/trending?count=1", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // response download complete and successfully
                // this completion handler will be run on the main queue

                gfy = ParserAPIs.parseVids(response);
                // parseVids returns an empty list rather than null, so only emptiness needs
                // checking here.
                if (gfy.size() > 0)
                    new generatePictureStyleNotification(0).execute(gfy.get(0).getMobilePosterUrl());
                else {
                    // Show default image
                    Bitmap picture = BitmapFactory.decodeResource(getResources(), R.drawable.gifoftheday);
                    display_notification(picture, -1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Bitmap picture = BitmapFactory.decodeResource(getResources(), R.drawable.gifoftheday);
                display_notification(picture, -1);
            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Each request carries the token from Constants.getToken in the Authorization
                // header.
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", Constants.getToken(PushNotificationService.this));
                return params;
            }
        };
        // 5000 * 12 = 60000 ms initial timeout per attempt, with Volley's default retry count and
        // backoff multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                5000 * 12,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjReq);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Downloads a poster bitmap off the main thread, then posts the notification for the stored
     * position. Any caught failure returns null, which display_notification treats as nothing to
     * show, so a failed download ends without a notification.
     */
    public class generatePictureStyleNotification extends AsyncTask<String, Void, Bitmap> {
        int position;


        public generatePictureStyleNotification(int position) {
            super();
            this.position = position;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            InputStream in;
            try {
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    connection.setDoInput(true);
                    connection.connect();
                    in = connection.getInputStream();
                    // decodeStream also yields null when the bytes are not an image, which has the
                    // same outcome as a failed download.
                    return BitmapFactory.decodeStream(in);
                } finally {
                    // releases the stream and the connection, whether the download worked or not
                    connection.disconnect();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            display_notification(result, position);
        }
    }

   /**
    * Reads the notification switches fresh from preferences, each defaulting to true, and posts
    * only when notifications are allowed and a bitmap exists. Sound, lights and waking the screen
    * are added when their switch is on, and turning vibration off is expressed as a one-entry
    * pattern of 0.
    */
   private void display_notification(Bitmap pic, int position) {
       final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

       sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

       boolean notificationsAllowed = sharedPrefs.getBoolean("notifications_new_message", true);
       boolean sound = sharedPrefs.getBoolean("notifications_new_message_sound", true);
       boolean vibrate = sharedPrefs.getBoolean("notifications_new_message_vibrate", true);
       boolean lights = sharedPrefs.getBoolean("notifications_new_message_blink", true);
       boolean wakeScreen = sharedPrefs.getBoolean("notifications_new_message_wake_screen", true);

       if (notificationsAllowed) {
           if (pic != null) {
               PowerManager pm = null;
               PowerManager.WakeLock wl = null;

               // Channels exist only from API 26. Creating the "default" channel on every call
               // updates its name and description rather than adding another channel, and the
               // builder below posts to it.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                   int importance = NotificationManager.IMPORTANCE_DEFAULT;
                   NotificationChannel notificationChannel = new NotificationChannel("default", "notifications", importance);
                   notificationChannel.setDescription("gIfs notifications");
                   notificationManager.createNotificationChannel(notificationChannel);
               }

               final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
               if (sound)
                   builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

               if (!vibrate)
                   builder.setVibrate(new long[]{0});

               if (lights) {
                   builder.setLights(Color.BLUE, 500, 500);
               }

               if (wakeScreen) {
                   pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                   // FULL_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on, and
                   // the lock is released about 100 ms after the notification is posted.
                   wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getName());
                   wl.acquire();
               }

               // A real position takes its title from gfy, so the list must still hold that item
               // when this runs.
               if (position != -1) {
                   // is an online picture
                   builder
                           .setSmallIcon(R.drawable.ic_gif_black_24dp)
                           .setContentTitle("Gif of the Day")
                           .setContentText(gfy.get(position).getTitle())
                           .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(pic))
                           .setPriority(Notification.PRIORITY_MAX)
                           .setAutoCancel(true);

                   builder.setContentIntent(getNotificationIntent(position));


                   notificationManager.notify(notificationId(), builder.build());

                   if (wakeScreen) {
                       try {
                           Thread.sleep(100);
                       } catch (InterruptedException e) {
                           e.printStackTrace();
                       }
                       wl.release();
                   }

               } else {
                   // is a resource picture
                   pic = BitmapFactory.decodeResource(getResources(), R.drawable.gifoftheday);
                   // The bitmap passed in is replaced by the bundled image, so the fallback
                   // notification always shows gifoftheday.
                   builder
                           .setSmallIcon(R.drawable.ic_gif_black_24dp)
                           .setContentTitle("Gif of the Day")
                           .setContentText("Gif of the Day")
                           .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(pic))
                           .setPriority(Notification.PRIORITY_MAX)
                           .setAutoCancel(true);


                   // getNotificationIntent returns null for position -1, so this notification
                   // opens nothing when tapped.
                   builder.setContentIntent(getNotificationIntent(position));
                   notificationManager.notify(notificationId(), builder.build());

                   if (wakeScreen) {
                       try {
                           Thread.sleep(100);
                       } catch (InterruptedException e) {
                           e.printStackTrace();
                       }
                       wl.release();
                   }
               }
           }
       }
   }

    /**
     * Picks a random id from 0 to 999, and two notifications that draw the same id replace each
     * other instead of stacking.
     */
    private int notificationId() {
        Random rand = new Random();

        return rand.nextInt(1000);
    }

    private PendingIntent getNotificationIntent(int position) {
        // no loaded item to open for the default notification
        if (position < 0) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (sharedPrefs.getString("pref_list_type", "Video").equals("Video")) {
            intent.setDataAndType(Uri.parse(gfy.get(position).getMobileUrl()), "video/*");
        } else {
            intent.setDataAndType(Uri.parse(gfy.get(position).getMax2mbGif()), "image/gif");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and immutable. The intent carries FLAG_ACTIVITY_NEW_TASK because the
        // activity is started from a service context.
        return PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * IntentService needs a name for its worker thread, given here as AlarmService.
     */
    public PushNotificationService() {
        super("AlarmService");
    }

    /**
     * Runs on the IntentService worker thread, while the Volley callbacks and onPostExecute later
     * run on the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        startService();
    }
}
