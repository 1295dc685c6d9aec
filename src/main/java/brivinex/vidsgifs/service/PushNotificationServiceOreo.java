/*
 * Runs the same once-a-day "Gif of the Day" fetch and notification as a JobService for the
 * periodic job. onStartJob applies the date check and, when the notification switch is on, starts
 * the Volley request and returns true to keep the job open. The poster download then posts the
 * notification and calls jobFinished. Unlike the IntentService variant, a failed poster download
 * falls back to the bundled noposter image, a tap always opens the gif link, and every
 * display_notification call ends by passing the base context to Constants.cancelExistingJobOreo.
 */
package brivinex.vidsgifs.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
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

import java.io.FileNotFoundException;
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

public class PushNotificationServiceOreo extends JobService {

    /**
     * Assigned in onStartJob before anything reads it.
     */
    SharedPreferences sharedPrefs;
    /**
     * Set in the response callback and read later by display_notification and
     * getNotificationIntent at the stored position.
     */
    private ArrayList<GfyCatVidRepresentation> gfy;
    /**
     * Set to true by onStopJob when the system stops the job.
     */
    private boolean jobCancelled = false;

    private void doBackgroundWork(final JobParameters params) {
        getData(params);

    }

    /**
     * Returning true tells JobScheduler the work goes on after this method returns. Returning
     * false ends the job at once, as when today was already handled or notifications are off. A
     * stored day of 0 never equals a real day of month, so the first run proceeds. Example: stored
     * 3 and 6 with now 4 and 6 differs, so the fetch starts.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // get the count of day from start of month and month
        Calendar calendar = Calendar.getInstance();
        int dt = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);

        // load last saved values
        int saved_day = sharedPrefs.getInt("DAY", 0);
        int saved_month = sharedPrefs.getInt("MONTH", 0);

        // Check if it was already executed today using what was previously saved in the sharedPreferences
        if ((saved_day != dt) || (saved_month != month)) {
            // Update that service was executed
            sharedPrefs.edit().putInt("DAY", dt).commit();
            sharedPrefs.edit().putInt("MONTH", month).commit();

            // The date is already stored here, so switching notifications off still marks today as
            // handled.
            if (sharedPrefs.getBoolean("notifications_new_message", true)) {
                doBackgroundWork(params);
                return true;
            } else {
                return false;
            }


        }
        return false;
    }

    /**
     * Returning true asks JobScheduler to reschedule the job under its retry policy.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        jobCancelled = true;
        return true;
    }

    /**
     * Requests one trending video with the Authorization token. Success with an item starts the
     * poster download at position 0, while an empty list or a request error shows the bundled
     * image with position -1.
     */
    private void getData(JobParameters params) {
        if (gfy != null)
            gfy.clear();
        RequestQueue queue = Constants.getRequestQueue(this);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, Constants.VIDEO_API + "/v1/gfycats/trending?count=1", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // response download complete and successfully
                // this completion handler will be run on the main queue

                gfy = ParserAPIs.parseVids(response);
                // The JobParameters travel with the task so that onPostExecute can finish this
                // job.
                if (gfy.size() > 0)
                    new generatePictureStyleNotification(0, params).execute(gfy.get(0).getMobilePosterUrl());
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
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", Constants.getToken(PushNotificationServiceOreo.this));
                return params;
            }
        };
        // 5000 * 12 = 60000 ms timeout per attempt, with Volley's default retries and backoff.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                5000 * 12,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjReq);

    }

    /**
     * Downloads the poster off the main thread, then posts the notification and closes the job
     * with jobFinished, asking for no reschedule.
     */
    public class generatePictureStyleNotification extends AsyncTask<String, Void, Bitmap> {
        int position;
        JobParameters parameters;


        public generatePictureStyleNotification(int position, JobParameters parameters) {
            super();
            this.position = position;
            this.parameters = parameters;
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
                    // If the bytes do not decode, null is returned from here and
                    // display_notification then posts nothing.
                    return BitmapFactory.decodeStream(in);
                } finally {
                    // releases the stream and the connection, whether the download worked or not
                    connection.disconnect();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after any caught failure, including a FileNotFoundException that is
            // swallowed without a trace, so the notification still appears with the noposter
            // image.
            return BitmapFactory.decodeResource(getResources(), R.drawable.noposter);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            display_notification(result, position);
            // Called after the notification is posted, and false means this run needs no retry.
            jobFinished(parameters, false);
        }
    }

    /**
     * Posts only when notifications are allowed and the bitmap is not null, reading each switch
     * fresh from preferences with true as the default.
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

                // Runs only on API 26 and up, and calling it each time with the id "default"
                // updates the existing channel.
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
                    // Turns the screen on, and the lock is released about 100 ms after the
                    // notification is posted.
                    wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getName());
                    wl.acquire();
                }

                // The title comes from gfy at this position, so the list must still hold that
                // item.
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
                    // The incoming bitmap is swapped for the bundled gifoftheday image.
                    builder
                            .setSmallIcon(R.drawable.ic_gif_black_24dp)
                            .setContentTitle("Gif of the Day")
                            .setContentText("Gif of the Day")
                            .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(pic))
                            .setPriority(Notification.PRIORITY_MAX)
                            .setAutoCancel(true);


                    // Returns null for position -1, so a tap on this notification opens nothing.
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
        // Runs whether or not a notification was shown, handing the base context to
        // Constants.cancelExistingJobOreo.
        Constants.cancelExistingJobOreo(getBaseContext());
    }

    /**
     * Picks an id from 0 to 999, and an equal draw replaces an earlier notification.
     */
    private int notificationId() {
        Random rand = new Random();

        return rand.nextInt(1000);
    }

    /**
     * Unlike the IntentService variant, it ignores pref_list_type and always opens the item's gif
     * link as image/gif.
     */
    private PendingIntent getNotificationIntent(int position) {
        // no loaded item to open for the default notification
        if (position < 0) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(gfy.get(position).getMax2mbGif()), "image/gif");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and immutable. The intent carries FLAG_ACTIVITY_NEW_TASK because a
        // service starts the activity.
        return PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

}
