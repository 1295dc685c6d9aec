/*
 * Drives MainActivity's video lists against ApiServer through AppTest's helpers. scrollAndPlay
 * smooth-scrolls the list, then advances the main looper so the scroll finishes and its callbacks
 * run. It returns the single row whose VideoView is visible and fails if more than one is. The
 * tests cover playback moving with scrolling, tag lists and an empty tag, and search paging by
 * cursor with its no-match message. They also cover row actions and recovery from a token the
 * server rejects.
 */
package brivinex.vidsgifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.regex.Pattern;

import brivinex.vidsgifs.data.Constants;
import brivinex.vidsgifs.views.activities.MainActivity;
import brivinex.vidsgifs.views.fragments.SearchVideoRecyclerViewFragment;
import brivinex.vidsgifs.views.fragments.TrendingVideoRecyclerViewFragment;

public class VideoListsTest extends AppTest {
    /**
     * Scrolls the list as a fling would, through its scroll states, and returns the one video
     * shown after it.
     */
    private static VideoView scrollAndPlay(MainActivity activity, int dy) {
        RecyclerView list = list(activity);
        list.smoothScrollBy(0, dy);
        // Two seconds of main-looper time lets the smooth scroll run to its end, including its
        // scroll-state changes, before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        VideoView shown = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            VideoView video = list.getChildAt(i).findViewById(R.id.video);
            if (video.getVisibility() == View.VISIBLE) {
                // Fails if a second row is also visible, so at most one video shows at a time; a
                // null return means none showed.
                assertNull(shown);
                shown = video;
            }
        }
        return shown;
    }

    @Test
    public void trendingVideosPlayTheRowInViewAsTheListScrolls() {
        MainActivity activity = launch("Video");
        waitFor(() -> rows(activity) == 10);
        // Row 2 is an ad row whose card is shown even though no ad loads into it.
        assertEquals(View.VISIBLE, row(activity, 2).findViewById(R.id.ad_card_view).getVisibility());
        VideoView first = row(activity, 0).findViewById(R.id.video);
        // Before any scroll, the first row's video is hidden, so playback starts only once the
        // list scrolls.
        assertEquals(View.GONE, first.getVisibility());

        VideoView playing = scrollAndPlay(activity, 300);
        ShadowVideoView video = shadowOf(playing);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(video.getVideoURIString().matches(Pattern.quote(server.url()) + "/media/[a-z-]+\\.mp4"));

        VideoView next = scrollAndPlay(activity, 300);
        assertNotSame(playing, next);
        assertEquals(ShadowVideoView.START, shadowOf(next).getCurrentVideoState());
        // The earlier video is both stopped and hidden once play moves to another row.
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        assertEquals(View.GONE, playing.getVisibility());
    }

    @Test
    public void aTagOpensThatTagsVideos() {
        MainActivity activity = launch("Video");
        openTag(activity, "food");
        waitFor(() -> rows(activity) == 10);
        // ApiServer keeps tag results in its newest-first item order, so this is the newest item
        // tagged food.
        assertEquals("Pizza cheese pull", title(activity, 0));
        // at the end, with no page to ask for, the spinner stops
        row(activity, 9);
        assertFalse(refreshing(activity));
    }

    @Test
    public void aTagWithNoVideosSaysSoAndKeepsItsTagThroughAPullToRefresh() {
        MainActivity activity = launch("Video");
        Fragment tagList = TrendingVideoRecyclerViewFragment.newInstance("zebra");
        // A second instance made for "Trending" before the zebra list is shown must not change it.
        // After the refresh, the message still belongs to "zebra", so each instance keeps its own
        // tag.
        TrendingVideoRecyclerViewFragment.newInstance("Trending");
        show(activity, tagList);
        waitFor(() -> !message(activity).isEmpty());
        refresh(activity);
        waitFor(() -> !refreshing(activity));
        assertEquals("Could not get any items!", message(activity));
    }

    @Test
    public void searchListsTheMatchesAndPagesOnByCursor() {
        MainActivity activity = launch("Video");
        // "o" matches every item with the letter o in its title or tags, which is more than one
        // page.
        search(activity, "o");
        assertTrue(shown(activity) instanceof SearchVideoRecyclerViewFragment);
        waitFor(() -> rows(activity) == 10);
        row(activity, 9);
        // Reaching row 9 asks for the next page with the cursor the server returned ("10"), so
        // rows grow from 10 to 20.
        waitFor(() -> rows(activity) == 20);
        assertEquals("Cat chases a laser dot", title(activity, 0));
    }

    @Test
    public void aSearchWithNoMatchSaysSo() {
        MainActivity activity = launch("Video");
        search(activity, "zebra");
        waitFor(() -> !message(activity).isEmpty());
        assertEquals("No vids or gifs found for \"zebra\", refine your search", message(activity));
    }

    @Test
    public void aRowPlaysDownloadsFavouritesAndSharesTheMp4() {
        assertRowActions("Video", "cat-laser-chase.mp4", "video/*", "video/mp4", "Video");
    }

    @Test
    public void aTokenTheServerDidNotIssueIsRefreshedAndAPullToRefreshShowsTheList() {
        // The server never issued this token, so every video request gets 401 and the first load
        // shows no rows.
        setPreference("TOKEN", "not-issued");
        MainActivity activity = launch("Video");
        // Constants.getToken adds "Bearer "; a change here shows the app fetched a new token from
        // /v1/oauth/token.
        waitFor(() -> !Constants.getToken(activity).equals("Bearer not-issued"));
        assertEquals(0, rows(activity));

        refresh(activity);
        waitFor(() -> rows(activity) == 10);
    }
}
