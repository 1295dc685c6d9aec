/*
 * Shows GIFs from either the trending feed or a search, chosen by the tag, and loads further
 * 25-item pages as the user scrolls. The first request runs from onCreateView and on
 * pull-to-refresh; it reads the total result count into totalPages and builds a new GifAdapter.
 * Each scroll to the end raises offset by one. While offset stays below totalPages, it requests
 * the items starting at offset times 25 and appends them to the same list. Requests share the
 * Volley queue tagged with this fragment so onDestroyView can cancel pending ones. The activity's
 * banner and separator follow whether the first page had items.
 */
package brivinex.vidsgifs.views.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import brivinex.vidsgifs.R;
import brivinex.vidsgifs.data.Constants;
import brivinex.vidsgifs.data.GfyCatGifRepresentation;
import brivinex.vidsgifs.data.ParserAPIs;
import brivinex.vidsgifs.views.EndlessRecyclerViewScrollListener;
import brivinex.vidsgifs.views.adapters.GifAdapter;

public class TrendingGifRecyclerViewFragment extends Fragment {

    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private GifAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tv_no_data;
    /**
     * Page index of the latest load-more.
     */
    private int offset = 0;
    private AdView mAdview;
    private View sep;
    /**
     * Items shown. Null until the first answer, then replaced by each first-page answer and
     * extended by load-more.
     */
    private ArrayList<GfyCatGifRepresentation> gfy;
    private ArrayList<GfyCatGifRepresentation> moregfy = new ArrayList<>();
    /**
     * The "TAG" argument, read in onCreate and stored unencoded; the request URLs encode it.
     */
    private String tags = "";
    /**
     * Number of 25-item pages, the last one maybe partial, reported by the first response;
     * load-more stops below this index.
     */
    private int totalPages = 0;

    /**
     * Stores the tag unencoded. An empty tag or the exact text "Trending" selects the trending
     * feed instead of a search.
     */
    public static TrendingGifRecyclerViewFragment newInstance(String tag) {
        TrendingGifRecyclerViewFragment fragment = new TrendingGifRecyclerViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("TAG", tag);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        tags = getArguments().getString("TAG");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_recycler_view, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe);
        tv_no_data = view.findViewById(R.id.text);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Found on the activity. Their visibility is only set once the first answer arrives.
        mAdview = getActivity().findViewById(R.id.adView);
        sep = getActivity().findViewById(R.id.sep);

        getVidData();

        mRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // offset is raised before the call even when no page is left. After the last page
                // it keeps growing, while getmoreVidData only stops the spinner.
                swipeRefreshLayout.setRefreshing(true);
                offset++;
                getmoreVidData(offset);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getVidData();

            }
        });

        return view;
    }

    /**
     * Loads the first 25 items of the feed or search and resets paging.
     */
    private void getVidData() {

        swipeRefreshLayout.setRefreshing(true);
        tv_no_data.setVisibility(View.GONE);

        // Paging is reset only once an earlier answer has created gfy. Before that, offset and
        // totalPages still hold their initial zeros.
        if (gfy != null) {
            offset = 0;
            totalPages = 0;
            gfy.clear();
            // no adapter exists yet when the previous load returned nothing
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        String url = "";
        // The raw tag is encoded with Uri.encode at this point. The first page always starts at
        // item offset 0.
        if (!tags.equals("") && !tags.equals("Trending")) {
            url = Constants.GIF_API + "/v1/gifs/search?api_key=" + Constants.API_KEY + "&q=" + Uri.encode(tags)
                    + "&limit=25&offset=0&rating=g&lang=en&bundle=messaging_non_clips";
        } else {
            url = Constants.GIF_API + "/v1/gifs/trending?api_key=" + Constants.API_KEY
                    + "&limit=25&offset=0&rating=g&bundle=messaging_non_clips";
        }

        RequestQueue queue = Constants.getRequestQueue(getActivity());

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null
                , new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    int pagination = response.getJSONObject("pagination").getInt("total_count");
                    // Rounded up, e.g. total_count 130 gives 6, so load-more runs for pages 1 to 5
                    // (items 25 to 129).
                    totalPages = (pagination + 24) / 25;
                } catch (JSONException e) {
                    // With no readable pagination block, totalPages becomes 0 and every later
                    // load-more skips its request.
                    totalPages = 0;
                }

                gfy = ParserAPIs.parseGifs(response);
                // A non-empty page gets a fresh GifAdapter. An empty one shows the message and
                // hides the banner, and leaves mAdapter as it was.
                if (gfy.size() > 0) {
                    mAdapter = new GifAdapter(getActivity(), gfy);
                    mRecyclerView.setAdapter(mAdapter);
                    Constants.displayViews(mAdview,sep,View.VISIBLE);
                } else {

                    tv_no_data.setVisibility(View.VISIBLE);
                    tv_no_data.setText("Could not get any items!");
                    Constants.displayViews(mAdview,sep,View.GONE);
                }

                swipeRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (!Constants.isNetworkAvailable(getActivity())) {
                    tv_no_data.setVisibility(View.VISIBLE);
                    tv_no_data.setText("Connection Error!, pull to refresh to try again");
                } else {
                    Constants.refreshAccessToken(getActivity());
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        }) {
            // This first-page request adds no headers. The load-more request below adds
            // Authorization from Constants.getToken.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<>();

                return headers;
            }
        };

        // 60-second socket timeout with one retry, using Volley's default backoff multiplier.
        int socketTimeout = 60000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        jsonObjReq.setTag(this);

        queue.add(jsonObjReq);

    }

    /**
     * Requests the page at the given index, which onLoadMore has already raised, and appends its
     * items. It needs gfy and mAdapter from a non-empty first page.
     */
    private void getmoreVidData(final int pageOffset) {

        if (moregfy != null)
            moregfy.clear();

        // Example: index 3 asks for offset 75, which is items 75 to 99. An index equal to or above
        // totalPages goes to the else branch and sends nothing.
        if (pageOffset < totalPages) {
            // the API offset counts items, pages hold 25 items each
            String url = "";
            if (!tags.equals("") && !tags.equals("Trending")) {
                url = Constants.GIF_API + "/v1/gifs/search?api_key=" + Constants.API_KEY + "&q="
                        + Uri.encode(tags) + "&limit=25&offset=" + (pageOffset * 25) + "&rating=g&lang=en&bundle=messaging_non_clips";
            } else {
                url = Constants.GIF_API + "/v1/gifs/trending?api_key=" + Constants.API_KEY + "&limit=25&offset=" + (pageOffset * 25)
                        + "&rating=g&bundle=messaging_non_clips";
            }

            RequestQueue queue = Constants.getRequestQueue(getActivity());

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null
                    , new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    // No cursor or count check here. Any non-empty answer is appended, and only an
                    // empty one reports the end.
                    moregfy = ParserAPIs.parseGifs(response);
                    if (moregfy.size() > 0) {
                        gfy.addAll(moregfy);
                        mAdapter.notifyDataSetChanged();
                    } else if (moregfy.size() == 0)
                        Toast.makeText(getActivity(), "No more items!", Toast.LENGTH_SHORT).show();

                    swipeRefreshLayout.setRefreshing(false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // With a connection present, a failure only stops the spinner. Because offset
                    // has already moved on, the next load-more asks for the following page, not
                    // the failed one.
                    if (!Constants.isNetworkAvailable(getActivity())) {
                        Toast.makeText(getActivity(), "Connection Error, try again", Toast.LENGTH_SHORT).show();
                    }
                    swipeRefreshLayout.setRefreshing(false);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", Constants.getToken(getActivity()));

                    return headers;
                }
            };

            int socketTimeout = 60000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjReq.setRetryPolicy(policy);
            // Tagged like the first request, so cancelAll in onDestroyView drops it too.
            jsonObjReq.setTag(this);

            queue.add(jsonObjReq);
        } else {
            // no page is left to ask for
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Answers still on their way would reach a list that is gone.
        Constants.getRequestQueue(getActivity()).cancelAll(this);
    }

}
