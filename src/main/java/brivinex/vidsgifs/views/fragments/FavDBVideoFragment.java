/*
 * Lists the rows of a local database cursor as videos, following the same load cycle as the gif
 * favorites list but with FavDBVideoAdapter. GetDBData empties gfy and shows the spinner, then
 * reads the cursor into a new gfy on a background thread. Afterwards it either sets a new adapter
 * over gfy or shows the empty-state text. Loads start when the view is created and on each
 * pull-to-refresh, and scroll state changes are passed to whichever adapter is current.
 */
package brivinex.vidsgifs.views.fragments;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import brivinex.vidsgifs.R;
import brivinex.vidsgifs.data.Db;
import brivinex.vidsgifs.data.FavDBRepresentation;
import brivinex.vidsgifs.views.adapters.FavDBVideoAdapter;

public class FavDBVideoFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private FavDBVideoAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private TextView tv_no_data;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Db db;
    /**
     * Cleared before each reload so the list empties on screen, then replaced in the background
     * step by the list the next adapter is built over.
     */
    private ArrayList<FavDBRepresentation> gfy;

    public static FavDBVideoFragment newInstance() {
        return new FavDBVideoFragment();
    }

    public FavDBVideoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_video_recycler_view, container, false);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe);

        tv_no_data = view.findViewById(R.id.text);



        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Each load and refresh creates its own task, since an AsyncTask can execute only once.
        new GetDBData().execute("");
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetDBData().execute("");
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // DRAGGING, SETTLING and IDLE are the three states RecyclerView reports, so every
                // state change is forwarded, though only after a successful load has created
                // mAdapter.
                if(newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    if(mAdapter!=null) {
                        mAdapter.onScrolled(recyclerView);
                    }
                }
            }

            // Pixel deltas are ignored here; only the state changes above reach the adapter.
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        return view;
    }

    private class GetDBData extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipeRefreshLayout.setRefreshing(true);
            tv_no_data.setVisibility(View.GONE);


            if(gfy!=null) {
                gfy.clear();
            }

            if(mAdapter!=null) {
                mAdapter.notifyDataSetChanged();
            }

        }

        @Override
        protected String doInBackground(String... strings) {

            // A new Db is opened per load, and both return paths close the cursor before the Db.
            db = new Db(getActivity());
            db.openToRead();

            Cursor fromFavs = db.getDb();
            // An empty cursor returns "0" and leaves gfy as onPreExecute cleared it; any row
            // returns "1".
            if(fromFavs.getCount()>0)
            {
                gfy = new ArrayList<FavDBRepresentation>();
                if (fromFavs.moveToFirst()) {
                    for (int ii = 0; ii < fromFavs.getCount(); ii++) {
                        // Reads columns 1 to 6 of each row into the constructor in order, skipping
                        // column 0; the cursor advances once per iteration, so getCount() rows are
                        // read in turn.
                        gfy.add(new FavDBRepresentation(fromFavs.getString(1), fromFavs.getString(2), fromFavs.getString(3),
                                fromFavs.getString(4), fromFavs.getString(5), fromFavs.getString(6)));
                        fromFavs.moveToNext();

                    }

                }
                fromFavs.close();
                db.close();
                return "1";
            }
            fromFavs.close();
            db.close();
            return "0";
        }
        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            if(res.equals("0"))
            {
                tv_no_data.setVisibility(View.VISIBLE);
                tv_no_data.setText("You have not added any Favorites yet");

            }else {
                // A new adapter is set on each successful load rather than refreshing the old one.
                mAdapter = new FavDBVideoAdapter(getActivity(), gfy);
                mRecyclerView.setAdapter(mAdapter);

            }
            swipeRefreshLayout.setRefreshing(false);
        }
    }

}
