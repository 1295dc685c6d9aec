/*
 * Tests EndlessRecyclerViewScrollListener on a plain RecyclerView of 100 px rows inside a bare
 * activity. The test sets the adapter's count field and then announces the change with a notify
 * call. Each onLoadMore is recorded as page/total, so the order and number of requests can be
 * compared. It checks that reaching the end asks once for a given total, asks for the next page
 * after rows are added, and starts again at page 1 after the list is emptied.
 */
package brivinex.vidsgifs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import brivinex.vidsgifs.views.EndlessRecyclerViewScrollListener;

@RunWith(RobolectricTestRunner.class)
public class EndlessScrollTest {
    /**
     * Read by getItemCount. Change it only together with a matching notify call, or RecyclerView
     * sees the adapter change without being told.
     */
    private int count = 10;
    private final List<String> loads = new ArrayList<>();

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> rows = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }
    };

    private static void scrollTo(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Idling runs the layout and the scroll callbacks that the listener reacts to.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void asksOnceAtTheEndAgainAfterMoreRowsAndStartsOverWhenEmptied() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        LinearLayoutManager manager = new LinearLayoutManager(activity);
        list.setLayoutManager(manager);
        list.setAdapter(rows);
        list.addOnScrollListener(new EndlessRecyclerViewScrollListener(manager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loads.add(page + "/" + totalItemsCount);
            }
        });
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        // The first layout alone triggers no request.
        assertEquals(List.of(), loads);

        scrollTo(list, 9);
        scrollTo(list, 0);
        scrollTo(list, 9);
        // Going back to row 0 and then to the end again with the same total of 10 adds no second
        // request.
        assertEquals(List.of("1/10"), loads);

        count = 20;
        rows.notifyItemRangeInserted(10, 10);
        scrollTo(list, 19);
        // After 10 rows are inserted, reaching the new end asks for page 2 with a total of 20.
        assertEquals(List.of("1/10", "2/20"), loads);

        count = 0;
        rows.notifyDataSetChanged();
        scrollTo(list, 0);
        count = 10;
        rows.notifyDataSetChanged();
        scrollTo(list, 9);
        // Emptying the list to 0 resets the listener, so the next end with 10 rows asks for page 1
        // again.
        assertEquals(List.of("1/10", "2/20", "1/10"), loads);
    }
}
