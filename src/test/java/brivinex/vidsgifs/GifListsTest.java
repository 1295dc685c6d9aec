/*
 * Runs the gif lists against the stub server. It covers trending pages of 25 rows loaded by
 * scrolling to the last row, a pull to refresh or a reopened section starting again from the first
 * page, the banner and the ad cards, tag lists, search paging and searches with no match. The row
 * actions run through assertRowActions from AppTest.
 */
package brivinex.vidsgifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;

import brivinex.vidsgifs.views.activities.MainActivity;
import brivinex.vidsgifs.views.fragments.SearchGifRecyclerViewFragment;
import brivinex.vidsgifs.views.fragments.TrendingGifRecyclerViewFragment;

public class GifListsTest extends AppTest {
    @Test
    public void trendingPagesByTwentyFiveAndAPullToRefreshStartsOver() {
        MainActivity activity = launch("Gif");
        // The page size is 25. The first page fills 25 rows, and scrolling to row 24 asks for 25
        // more, giving 50.
        waitFor(() -> rows(activity) == 25);
        assertEquals("Cat chases a laser dot", title(activity, 0));
        row(activity, 24);
        waitFor(() -> rows(activity) == 50);
        // Row 25 is the first row of the second page, so its title shows the next slice of the
        // stub data arrived.
        assertEquals("Powder day run", title(activity, 25));

        // A refresh drops back to one page of 25. Paging again then shows the offset restarted
        // rather than going on from 50.
        refresh(activity);
        waitFor(() -> rows(activity) == 25);
        row(activity, 24);
        waitFor(() -> rows(activity) == 50);
        assertEquals("Powder day run", title(activity, 25));

        // a new list pages from its own start
        shadowOf(activity).clickMenuItem(R.id.action_trending);
        waitFor(() -> rows(activity) == 25);
        row(activity, 24);
        waitFor(() -> rows(activity) == 50);
        assertEquals("Powder day run", title(activity, 25));
        // one request queue served every request: its four network threads run, no more
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count() <= 4);
    }

    @Test
    public void theBannerAndTheAdCardsShowWithItemsAndHideWithout() {
        MainActivity activity = launch("Gif");
        waitFor(() -> rows(activity) == 25);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sep).getVisibility());
        // With 25 rows, positions 2 and 10 show an ad card and positions 1 and 3 do not. Other
        // positions are not checked.
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.ad_card_view).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 2).findViewById(R.id.ad_card_view).getVisibility());
        assertEquals(View.GONE, row(activity, 3).findViewById(R.id.ad_card_view).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 10).findViewById(R.id.ad_card_view).getVisibility());

        // A search with no match leaves the list empty, which hides the banner and its separator.
        search(activity, "zebra");
        waitFor(() -> !message(activity).isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sep).getVisibility());
    }

    @Test
    public void aTagOpensThatTagsGifs() {
        MainActivity activity = launch("Gif");
        openTag(activity, "food");
        // The stub's food tag has 14 gifs, fewer than a page, so there is no second page to ask
        // for.
        waitFor(() -> rows(activity) == 14);
        assertEquals("Pizza cheese pull", title(activity, 0));
        // at the end, with no page left, the spinner stops
        row(activity, 13);
        assertFalse(refreshing(activity));
    }

    @Test
    public void eachTagListKeepsItsOwnTagAndSendsItEncoded() {
        MainActivity activity = launch("Gif");
        Fragment tagList = TrendingGifRecyclerViewFragment.newInstance("funny cats");
        // This second instance is never shown. It is created after the first so that a tag kept in
        // shared state would overwrite funny cats.
        TrendingGifRecyclerViewFragment.newInstance("Trending");
        show(activity, tagList);
        // Three rows are the stub's answer for the tag funny cats.
        waitFor(() -> rows(activity) == 3);
        assertEquals("Kitten jumps into a box", title(activity, 1));
    }

    @Test
    public void searchListsTheMatchesAndPagesOnWithNoRepeats() {
        MainActivity activity = launch("Gif");
        // A one-letter term matches enough titles for at least two pages.
        search(activity, "o");
        assertTrue(shown(activity) instanceof SearchGifRecyclerViewFragment);
        waitFor(() -> rows(activity) == 25);
        String second = title(activity, 1);
        row(activity, 24);
        waitFor(() -> rows(activity) == 50);
        // The second page's first row differs from the first page's second row, which shows the
        // offset advanced. It does not compare every row.
        assertNotEquals(second, title(activity, 25));

        // the term is sent encoded once, and the one page's end stops the spinner
        search(activity, "dog's beach");
        // The term holds an apostrophe and a space. The stub answers with one row for it.
        waitFor(() -> rows(activity) == 1);
        row(activity, 0);
        // Scrolling to the only row asks for no further page, and the spinner is off.
        assertFalse(refreshing(activity));
    }

    @Test
    public void aSearchWithNoMatchSaysSo() {
        MainActivity activity = launch("Gif");
        search(activity, "zebra");
        waitFor(() -> !message(activity).isEmpty());
        assertEquals("No gifs found for \"zebra\", refine your search", message(activity));
    }

    @Test
    public void aRowPlaysDownloadsFavouritesAndShares() {
        // In the gif list the viewer type and the shared file type are both image/gif.
        assertRowActions("Gif", "cat-laser-chase.gif", "image/gif", "image/gif", "Gif");
    }

    @Test
    public void sharingTheFileNeedsNoStoragePermissionFromAndroid13() {
        // Unlike assertRowActions, no storage permission is granted before the file is shared.
        MainActivity activity = launch("Gif");
        waitFor(() -> rows(activity) == 25);
        menu(row(activity, 0), 0);
        assertEquals("image/gif", nextStarted(activity).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
    }
}
