/*
 * End-to-end tests of the favourites section against the stub server. A row is favourited from the
 * trending list, and the favourites menu then shows the gif or the video fragment. Tapping the
 * favourite button on a saved row opens a confirm dialog. savedDates reads the database directly,
 * so each test checks both the shown list and the stored rows. The last test checks the message
 * shown when nothing is saved.
 */
package brivinex.vidsgifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import brivinex.vidsgifs.data.Constants;
import brivinex.vidsgifs.data.Db;
import brivinex.vidsgifs.views.activities.MainActivity;
import brivinex.vidsgifs.views.fragments.FavDBGifFragment;
import brivinex.vidsgifs.views.fragments.FavDBVideoFragment;

public class FavouritesTest extends AppTest {
    /**
     * The dates of the saved favourites.
     */
    private static List<String> savedDates() {
        // Opens its own Db connection and closes it afterwards. Column 6 holds the stored date as
        // a numeric string, which the test parses with Long.parseLong.
        Db db = new Db(RuntimeEnvironment.getApplication());
        db.openToRead();
        Cursor cursor = db.getDb();
        List<String> dates = new ArrayList<>();
        while (cursor.moveToNext()) {
            dates.add(cursor.getString(6));
        }
        cursor.close();
        db.close();
        return dates;
    }

    /**
     * Adds the first row of the trending list to the favourites, then opens them.
     */
    private MainActivity favouriteFirstRowAndOpenFavourites(String listType) {
        MainActivity activity = launch(listType);
        waitFor(() -> rows(activity) > 0);
        // One click stores one favourite, so the favourites list is then expected to hold exactly
        // one row.
        row(activity, 0).findViewById(R.id.fav_layout).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_favourites);
        // Waits until the database-backed list shows the single saved row.
        waitFor(() -> rows(activity) == 1);
        return activity;
    }

    @Test
    public void favouriteGifsListWithTitleAndDateAndOneIsRemovedAfterTheDialog() {
        MainActivity activity = favouriteFirstRowAndOpenFavourites("Gif");
        assertTrue(shown(activity) instanceof FavDBGifFragment);
        assertEquals("Cat chases a laser dot", title(activity, 0));
        String date = ((TextView) row(activity, 0).findViewById(R.id.timestamp)).getText().toString();
        // The shown date must equal the app's own formatting of the stored value, so this check
        // holds whatever the format or time zone.
        assertEquals(Constants.dateString(Long.parseLong(savedDates().get(0))), date);
        // sharing the file needs no storage permission from Android 13
        menu(row(activity, 0), 0);
        assertEquals("image/gif", nextStarted(activity).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());

        row(activity, 0).findViewById(R.id.fav_layout).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete \"Cat chases a laser dot\" from Favorites?", dialog.getContentView().getText().toString());
        // Confirming removes the row from both the adapter and the database. Both are checked
        // right after the click, with no waiting.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(0, rows(activity));
        assertEquals(0, savedDates().size());
    }

    @Test
    public void favouriteVideosListAndOneIsRemovedAfterTheDialog() {
        MainActivity activity = favouriteFirstRowAndOpenFavourites("Video");
        assertTrue(shown(activity) instanceof FavDBVideoFragment);
        assertEquals("Cat chases a laser dot", title(activity, 0));

        row(activity, 0).findViewById(R.id.fav_layout).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // The negative button closes the dialog without deleting anything, so the row stays stored
        // until the positive button is used.
        assertEquals(1, savedDates().size());
        row(activity, 0).findViewById(R.id.fav_layout).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(0, rows(activity));
        assertEquals(0, savedDates().size());
    }

    @Test
    public void noFavouritesShowsTheEmptyMessage() {
        MainActivity activity = launch("Gif");
        shadowOf(activity).clickMenuItem(R.id.action_favourites);
        // Waits until the message is visible, because message() returns an empty string while it
        // is hidden.
        waitFor(() -> !message(activity).isEmpty());
        assertEquals("You have not added any Favorites yet", message(activity));
    }
}
