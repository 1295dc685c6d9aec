/*
 * Shows the rows of a local database cursor as a vertical list of gifs. Loading runs in an
 * AsyncTask when the view is created and again on each pull-to-refresh. GetDBData first empties
 * gfy and turns on the spinner, then builds gfy from the cursor on a background thread. It ends by
 * setting a new FavDBGifAdapter over gfy, or by showing the empty-state text when there are no
 * rows.
 */
package brivinex.vidsgifs.views.fragments;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import brivinex.vidsgifs.R;
import brivinex.vidsgifs.data.Db;
import brivinex.vidsgifs.data.FavDBRepresentation;
import brivinex.vidsgifs.views.adapters.FavDBGifAdapter;

public class FavDBGifFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private FavDBGifAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private TextView tv_no_data;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Db db;
    /**
     * Cleared, with the adapter notified, before each reload; the background step then assigns a
     * new list, and the next adapter is built over it.
     */
    private ArrayList<FavDBRepresentation> gfy;

    public static FavDBGifFragment newInstance() {
        return new FavDBGifFragment();
    }

    public FavDBGifFragment() {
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

        // Each run needs a new task, because an AsyncTask instance can execute only once.
        new GetDBData().execute("");
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                        new GetDBData().execute("");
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

            // A fresh Db is opened for every load and closed on both return paths, each time after
            // its cursor.
            db = new Db(getActivity());
            db.openToRead();

            Cursor fromFavs = db.getDb();
            // With zero rows gfy is not rebuilt and "0" is returned, which onPostExecute turns
            // into the empty-state text; one or more rows return "1".
            if(fromFavs.getCount()>0)
            {
                gfy = new ArrayList<FavDBRepresentation>();
                if (fromFavs.moveToFirst()) {
                    for (int ii = 0; ii < fromFavs.getCount(); ii++) {
                        // Columns 1 to 6 of each row feed the constructor in order, and column 0
                        // is not read; for 3 rows the loop reads rows 0, 1 and 2, moving forward
                        // once after each.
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
                // Every successful load replaces the adapter instead of updating the old one.
                mAdapter = new FavDBGifAdapter(getActivity(), gfy);
                mRecyclerView.setAdapter(mAdapter);

            }
            swipeRefreshLayout.setRefreshing(false);
        }
    }

}
