/*
 * Base class for the Robolectric app tests. Before each test it clears FileProvider's cached
 * roots, starts an ApiServer and points both API constants at it; after each test it stops the
 * server. launch writes the default preferences, builds MainActivity and waits for its first list,
 * and it must run before the helpers that take the activity or use controller. Every helper drives
 * the UI by idling the main looper, and waitFor repeats that until a condition holds or 15 seconds
 * pass. The helpers read the fragment in R.id.container for its list, rows, titles and message.
 */
package brivinex.vidsgifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import brivinex.vidsgifs.data.Constants;
import brivinex.vidsgifs.data.TagRepresentation;
import brivinex.vidsgifs.views.activities.MainActivity;

/**
 * Runs the app from MainActivity under Robolectric against the API replacement server in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Replaced in startServer for every test. Its url() is the base of the API constants and of
     * the media URLs that assertRowActions expects.
     */
    protected ApiServer server;
    /**
     * Set by launch and null until then, so a test that pauses and resumes the activity must
     * launch first.
     */
    protected ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        // FileProvider keeps the cache folder of the test that first used it; each test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is reached by reflection, so if the library renames it, getDeclaredField
        // throws and every test fails here in setup.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The base URL is read from the started server with url() rather than built from the port
        // argument.
        server = ApiServer.start(0);
        // These static fields are assigned before any test body runs, so the activity that launch
        // builds already sends gif and video requests to this server.
        Constants.GIF_API = server.url();
        Constants.VIDEO_API = server.url();
    }

    @After
    public void stopServer() {
        // JUnit runs this after a failing test too, so each server started in startServer is
        // stopped.
        server.stop();
    }

    /**
     * Writes into the default preferences that the app reads. Any value that is not a Boolean is
     * cast to String, so passing another type throws ClassCastException.
     */
    protected static void setPreference(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        // commit writes synchronously, unlike apply, so the value is stored before the activity is
        // built.
        editor.commit();
    }

    /**
     * Starts MainActivity from the launcher with the given list type and the item headers shown,
     * and waits for the first list's answer.
     */
    protected MainActivity launch(String listType) {
        setPreference("pref_list_type", listType);
        setPreference("app_list_item_header", true);
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // first fragment is added and its request begins here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The start intent is consumed below so that later nextStarted calls return the intents
        // the test triggers rather than this one.
        MainActivity activity = controller.get();
        // the notification permission's request
        shadowOf(activity).getNextStartedActivity();
        // the first list's answer, which a list left before it arrives would get with no activity
        waitFor(() -> !refreshing(activity));
        return activity;
    }

    /**
     * Whether the shown list's refresh spinner turns.
     */
    protected static boolean refreshing(MainActivity activity) {
        // Throws NullPointerException when the shown fragment has no R.id.swipe, as with the tags
        // grid, so call it only while a list fragment is shown.
        return ((SwipeRefreshLayout) shown(activity).getView().findViewById(R.id.swipe)).isRefreshing();
    }

    /**
     * Shows the fragment in MainActivity's container, as a section or a tag would.
     */
    protected static void show(MainActivity activity, Fragment fragment) {
        // commit() is asynchronous. The replacement runs only when the main looper is idled, which
        // shown() and waitFor do.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Runs the main looper, where network answers arrive, until the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is 15000 ms from the call. The condition is tested after every idle, so one
        // that already holds returns after a single idle with no sleep.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition has failed. The 20 ms sleep gives
            // real time for answers from other threads to reach the looper before the next idle.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    protected static Fragment shown(MainActivity activity) {
        // Idling first runs any committed but pending transaction, so the fragment returned is the
        // latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static RecyclerView list(MainActivity activity) {
        return shown(activity).getView().findViewById(R.id.recycler_view);
    }

    protected static int rows(MainActivity activity) {
        RecyclerView list = list(activity);
        // Returns 0 while the recycler view or its adapter is missing, so waitFor(rows(...) > 0)
        // can poll before the list is ready.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * The row at position, scrolled into view.
     */
    protected static View row(MainActivity activity, int position) {
        // scrollToPosition only requests a layout, and idling runs it so the holder exists. A
        // position outside the adapter gives a null holder and a NullPointerException. The tests
        // scroll to the last row this way to make a list ask for its next page.
        list(activity).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String title(MainActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.title)).getText().toString();
    }

    protected static String message(MainActivity activity) {
        TextView text = shown(activity).getView().findViewById(R.id.text);
        // A hidden message reads as empty, so waitFor(() -> !message(...).isEmpty()) waits until
        // the fragment shows it.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /**
     * Opens the search bar from the action bar and submits the term.
     */
    protected static void search(MainActivity activity, String term) {
        // onEditorAction with IME_ACTION_SEARCH acts like the keyboard's search key, and the idle
        // afterwards runs the fragment switch that the search commits.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        EditText field = activity.findViewById(R.id.search_text);
        field.setText(term);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the row's menu and picks its entry i.
     */
    protected static void menu(View row, int i) {
        row.findViewById(R.id.more_layout).performClick();
        // Clicks the most recent ListPopupWindow that Robolectric tracks, which is the one the
        // more button just opened. Entry indexes count from 0 in the popup's order.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(i);
    }

    /**
     * Pulls the list down to refresh it.
     */
    protected static void refresh(MainActivity activity) {
        try {
            SwipeRefreshLayout swipe = shown(activity).getView().findViewById(R.id.swipe);
            // The refresh listener has no getter, so it is read by reflection and onRefresh is
            // called directly, as a pull gesture would call it, with no gesture or spinner
            // animation involved.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the tags section and taps the tag.
     */
    protected static void openTag(MainActivity activity, String tag) {
        shadowOf(activity).clickMenuItem(R.id.action_tags);
        // The root view of the tags section is itself the GridView.
        GridView grid = (GridView) shown(activity).getView();
        // Waits for all five tags from the stub. If the server returns a different number of tags,
        // this times out.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 5);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((TagRepresentation) grid.getAdapter().getItem(i)).getTag().equals(tag)) {
                // The loop has no break, so every tag with that name is clicked. The null view and
                // an id equal to the position are enough for performItemClick to reach the click
                // listener.
                grid.performItemClick(null, i, i);
            }
        }
    }

    protected static Intent nextStarted(MainActivity activity) {
        // A one-element array lets the lambda hand back the intent it polled, since captured
        // locals must be effectively final.
        Intent[] started = new Intent[1];
        // Each getNextStartedActivity call removes one intent, so calls made in sequence return
        // intents in the order they were started.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * On the first row of the trending list: play opens a viewer, download saves the file,
     * favourite adds it once, and the menu shares the file, shares the link and copies it.
     */
    protected void assertRowActions(String listType, String file, String viewType, String shareType, String kind) {
        // The permission is granted before launch so that the download step can write to the
        // public Downloads folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch(listType);
        waitFor(() -> rows(activity) > 0);
        View row = row(activity, 0);
        // The stub serves media under /media/, so the expected view data and the copied link are
        // built from the server's own URL.
        String url = server.url() + "/media/" + file;

        row.findViewById(R.id.play_layout).performClick();
        Intent view = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(viewType, view.getType());
        assertEquals(Uri.parse(url), view.getData());

        row.findViewById(R.id.share_layout).performClick();
        // The download confirms itself with a toast. waitFor polls because the file comes over the
        // network.
        waitFor(() -> ("Saved " + file + " to Downloads").equals(ShadowToast.getTextOfLatestToast()));
        // length() > 0 holds only if the file exists and is not empty.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file).length() > 0);

        row.findViewById(R.id.fav_layout).performClick();
        // The title is that of the stub's first trending row. The second click checks that a
        // favourite already stored is not stored twice.
        assertEquals("Cat chases a laser dot added to your Favorites", ShadowToast.getTextOfLatestToast());
        row.findViewById(R.id.fav_layout).performClick();
        assertEquals("Cat chases a laser dot is already in your Favorites", ShadowToast.getTextOfLatestToast());

        menu(row, 0);
        // Sharing goes through a chooser, so the real share intent is the chooser's EXTRA_INTENT.
        Intent share = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(shareType, share.getType());
        // The file is offered as a content URI from the app's FileProvider under the shared path.
        assertEquals(Uri.parse("content://brivinex.vidsgifs.fileprovider/shared/" + file), share.getParcelableExtra(Intent.EXTRA_STREAM));
        menu(row, 1);
        // Entry 1 shares the media URL as text.
        assertEquals(url, nextStarted(activity).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        menu(row, 2);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard and the toast are read right after the click, with no waiting.
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(kind + " Link copied to clipboard", ShadowToast.getTextOfLatestToast());
    }
}
