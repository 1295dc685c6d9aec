/*
 * Tests MainActivity's navigation and start-up. The menu swaps the fragment for each section
 * according to the list type, and the search bar opens and closes with the drawer arrow. A section
 * left before its answer arrives still ends on the new section. A changed setting reloads the list
 * on resume unless change_fragment is cleared. Start-up stores a token, schedules a daily alarm
 * and asks for the notification permission.
 */
package brivinex.vidsgifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import brivinex.vidsgifs.data.Constants;
import brivinex.vidsgifs.views.activities.MainActivity;
import brivinex.vidsgifs.views.fragments.FavDBGifFragment;
import brivinex.vidsgifs.views.fragments.FavDBVideoFragment;
import brivinex.vidsgifs.views.fragments.SearchGifRecyclerViewFragment;
import brivinex.vidsgifs.views.fragments.TrendingGifRecyclerViewFragment;
import brivinex.vidsgifs.views.fragments.TrendingVideoRecyclerViewFragment;
import brivinex.vidsgifs.views.persistentsearchview.SupportDrawerArrowDrawable;

public class MainActivityTest extends AppTest {
    /**
     * Clicks the section's menu item and returns the class of the fragment now in the container.
     * shown() idles first, so the transaction has run.
     */
    private static Class<?> open(MainActivity activity, int section) {
        shadowOf(activity).clickMenuItem(section);
        return shown(activity).getClass();
    }

    @Test
    public void eachSectionOpensForBothListTypes() {
        // launch is called twice in this test. The second call builds a new activity and replaces
        // controller, while the first activity is not destroyed.
        MainActivity gifs = launch("Gif");
        assertEquals(TrendingGifRecyclerViewFragment.class, shown(gifs).getClass());
        assertEquals(MainActivity.TagsFragment.class, open(gifs, R.id.action_tags));
        assertEquals(FavDBGifFragment.class, open(gifs, R.id.action_favourites));

        MainActivity videos = launch("Video");
        assertEquals(TrendingVideoRecyclerViewFragment.class, shown(videos).getClass());
        assertEquals(FavDBVideoFragment.class, open(videos, R.id.action_favourites));
        assertEquals(TrendingVideoRecyclerViewFragment.class, open(videos, R.id.action_trending));
        // Waits until the reopened video list has rows from the server.
        waitFor(() -> rows(videos) > 0);
    }

    @Test
    public void searchOpensWithTheArrowAndAnEmptyTermSearchesNothing() {
        MainActivity activity = launch("Gif");
        Fragment trending = shown(activity);
        SupportDrawerArrowDrawable arrow = (SupportDrawerArrowDrawable)
                ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getNavigationIcon();
        // The arrow's position is 0 before the search opens and 1 while the bar is open, compared
        // exactly.
        assertEquals(0f, arrow.getPosition(), 0);

        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_bar).getVisibility());
        assertEquals(1f, arrow.getPosition(), 0);
        EditText field = activity.findViewById(R.id.search_text);
        // A term made only of spaces leaves the same trending fragment and shows no toast.
        field.setText("  ");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertSame(trending, shown(activity));
        assertNull(ShadowToast.getLatestToast());

        field.setText("dog");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(shown(activity) instanceof SearchGifRecyclerViewFragment);
        // A real search closes the bar and returns the arrow to 0.
        assertEquals(View.GONE, activity.findViewById(R.id.search_bar).getVisibility());
        assertEquals(0f, arrow.getPosition(), 0);
        // The stub has five matches for dog.
        waitFor(() -> rows(activity) == 5);
    }

    @Test
    public void aListLeftBeforeItsAnswerArrivesLetsTheAnswerGo() {
        MainActivity activity = launch("Video");
        FragmentManager fragments = activity.getSupportFragmentManager();
        shadowOf(activity).clickMenuItem(R.id.action_trending);
        // executePendingTransactions runs each switch at once, without idling the looper, so the
        // trending request is still pending when favourites replaces it.
        fragments.executePendingTransactions();
        shadowOf(activity).clickMenuItem(R.id.action_favourites);
        fragments.executePendingTransactions();
        long until = System.currentTimeMillis() + 1000;
        // Idles for one real second so the abandoned answer can arrive. The test fails if handling
        // that answer throws or changes the shown fragment.
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(FavDBVideoFragment.class, shown(activity).getClass());
    }

    @Test
    public void aChangedSettingShowsOnReturnButNotAfterAnAdClick() {
        MainActivity activity = launch("Video");
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settings = nextStarted(activity);
        assertEquals(MainActivity.SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings activity is built from the intent that MainActivity started, because
        // Robolectric only records that intent and does not start the activity.
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) Robolectric.buildActivity(MainActivity.SettingsActivity.class, settings)
                .setup().get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference listType = screen.findPreference("pref_list_type");
        assertEquals("Video", listType.getValue());
        // setValue persists the value to the default preferences, and MainActivity reads them on
        // resume.
        listType.setValue("Gif");
        controller.pause().resume();
        Fragment reloaded = shown(activity);
        assertEquals(TrendingGifRecyclerViewFragment.class, reloaded.getClass());

        // Clearing this static flag makes the next resume keep the current fragment, even though
        // the preference has changed.
        MainActivity.change_fragment = false;
        setPreference("pref_list_type", "Video");
        controller.pause().resume();
        assertSame(reloaded, shown(activity));
    }

    @Test
    public void startFetchesATokenArmsTheDailyAlarmAndAsksToNotify() {
        MainActivity activity = launch("Video");
        // The token arrives from the stub in the background. This waits until Constants.getToken
        // returns a non-empty value.
        waitFor(() -> !Constants.getToken(activity).isEmpty());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The alarm is set for 08:00 local time and repeats every day.
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The permission request made at launch is still the last one recorded.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
