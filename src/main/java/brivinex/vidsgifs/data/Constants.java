package brivinex.vidsgifs.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import brivinex.vidsgifs.service.AlarmReceiver;

/**
 * Settings and helpers shared by the lists, the rows and the notification.
 */
public class Constants {
    /**
     * The gif API's key: a placeholder, like the ad unit ids.
     */
    public static final String API_KEY = "YOUR_API_KEY";
    /**
     * Base URLs of the gif and the video API. Runs and tests point them at the replacement server.
     */
    public static String GIF_API = "https://api.giphy.com";
    public static String VIDEO_API = "https://api.gfycat.com";
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private static RequestQueue requestQueue;

    /**
     * The app's one request queue, so its threads are started once and not for every request.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * The Authorization value of the saved token, or an empty one while none is saved.
     */
    public static String getToken(Context context) {
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("TOKEN", "");
        return token.isEmpty() ? "" : "Bearer " + token;
    }

    /**
     * Asks the video API's token endpoint for a new token and saves it for the next requests.
     */
    public static void refreshAccessToken(final Context context) {
        JSONObject body = new JSONObject();
        try {
            body.put("grant_type", "client_credentials");
            body.put("client_id", CLIENT_ID);
            body.put("client_secret", CLIENT_SECRET);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getRequestQueue(context).add(new JsonObjectRequest(Request.Method.POST, VIDEO_API + "/v1/oauth/token", body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putString("TOKEN", response.optString("access_token")).apply();
                    }
                }, null));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Shows or hides the banner and its separator together.
     */
    public static void displayViews(View adView, View sep, int visibility) {
        adView.setVisibility(visibility);
        sep.setVisibility(visibility);
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells the message and opens this app's screen in the system settings.
     */
    public static void openAppDetails(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Saves the file under fileName in the public Downloads folder.
     */
    public static void downloadFile(Context context, String url, String fileName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        new FetchFile(context, file, 0).execute(url);
    }

    /**
     * Fetches the file, then offers it to share: type 1 a gif, else a video.
     */
    public static void downloadAndShareFile(Context context, String url, String fileName, int type) {
        new FetchFile(context, new File(context.getCacheDir(), fileName), type).execute(url);
    }

    public static void shareTextUrl(Context context, String url, int type) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, url);
        context.startActivity(Intent.createChooser(share, type == 1 ? "Share Gif link" : "Share Video link"));
    }

    public static void copytoClipBoard(Context context, String url) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", url));
    }

    public static String dateString(long milliseconds) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(milliseconds));
    }

    /**
     * Arms a daily alarm at hour:minute, the next one to come, that broadcasts to AlarmReceiver.
     */
    public static void startNotifyAlarms(Context context, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                alarmIntent(context));
    }

    public static void cancelExistingAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context));
    }

    public static void cancelExistingJobOreo(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(124);
    }

    private static PendingIntent alarmIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Fetches a URL into a file off the main thread, then tells where it was saved (share 0) or
     * offers it to share (share 1 a gif, else a video).
     */
    private static class FetchFile extends AsyncTask<String, Void, File> {
        private final Context context;
        private final File file;
        private final int share;

        FetchFile(Context context, File file, int share) {
            this.context = context;
            this.file = file;
            this.share = share;
        }

        @Override
        protected File doInBackground(String... url) {
            file.getParentFile().mkdirs();
            try (InputStream in = new URL(url[0]).openStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(File result) {
            if (result == null) {
                Toast.makeText(context, "Download failed, try again", Toast.LENGTH_SHORT).show();
            } else if (share == 0) {
                Toast.makeText(context, "Saved " + result.getName() + " to Downloads", Toast.LENGTH_SHORT).show();
            } else {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType(share == 1 ? "image/gif" : "video/mp4");
                send.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", result));
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(send, share == 1 ? "Share Gif" : "Share Video"));
            }
        }
    }
}
