/*
 * Shows a scrolling list of videos for one tag, fetched as JSON with Volley. A first load, run
 * when the view is created and on pull-to-refresh, empties the list, resets paging, builds a new
 * VideoAdapter from the parsed response and derives totalPages from the reported total count.
 * Scrolling near the end calls getmoreVidData with a growing offset, which appends parsed items to
 * the same list the adapter holds and notifies it. The swipe spinner is turned on before each
 * request and turned off on every answer path. Every request carries an Authorization header and
 * is tagged with the fragment, so onDestroyView can cancel whatever is still queued.
 */
package brivinex.vidsgifs.views.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import brivinex.vidsgifs.data.GfyCatVidRepresentation;
import brivinex.vidsgifs.data.ParserAPIs;
import brivinex.vidsgifs.views.EndlessRecyclerViewScrollListener;
import brivinex.vidsgifs.views.adapters.VideoAdapter;

/**
 * Retrieves populated videos from gfycat and uses the {@link VideoAdapter}
 * to display them
 */
public class TrendingVideoRecyclerViewFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Created anew by each first load that returns items, and null until then, which is why the
     * scroll listener and getVidData check it before use.
     */
    private VideoAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The "TAG" argument, read in onCreate, so each instance keeps its own and a recreated one gets
     * it back.
     */
    private String tags = "";

    /**
     * The ad view and separator come from the host activity's layout, not this fragment's, and are
     * shown or hidden together through Constants.displayViews.
     */
    private AdView mAdView;
    private View sep;

    /**
     * The same list object the adapter was built with, so getmoreVidData only has to append to it
     * and notify; it stays null until the first response arrives.
     */
    private ArrayList<GfyCatVidRepresentation> gfy;
    /**
     * Holds only the latest load-more page; each parse replaces it before its items are copied
     * into gfy.
     */
    private ArrayList<GfyCatVidRepresentation> moregfy = new ArrayList<>();
    /**
     * Message shown in place of the list when a first load yields nothing or the network is down.
     */
    private TextView tv_no_data;

    /**
     * Paging state of this instance; a first load starts it over.
     */
    private int offset = 0;
    /**
     * Set from the first load's pagination count and left at 0 if that count is missing, which
     * blocks every load-more request.
     */
    private int totalPages = 0;

    public TrendingVideoRecyclerViewFragment() {
        // Required empty public constructor
    }

    /**
     * Callers build the fragment here; the tag travels in the arguments bundle under "TAG", the
     * key onCreate reads.
     */
    public static TrendingVideoRecyclerViewFragment newInstance(String tag) {
        TrendingVideoRecyclerViewFragment fragment = new TrendingVideoRecyclerViewFragment();
        Bundle args = new Bundle();
        args.putString("TAG", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the fragment to have been made through newInstance, since the empty constructor
        // alone sets no arguments to read.
        tags = getArguments().getString("TAG");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_video_recycler_view,
                container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe);
        tv_no_data = view.findViewById(R.id.text);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Both views are found through getActivity, so the host layout must contain them; this
        // fragment only changes their visibility.
        mAdView = getActivity().findViewById(R.id.adView);
        sep = getActivity().findViewById(R.id.sep);


        // The first load starts before the listeners below are attached; Volley delivers its
        // answer later on the main thread, by which time they are in place.
        getVidData();

        mRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Triggered only when new data needs to be appended to the list
                // Load more data here
                swipeRefreshLayout.setRefreshing(true);
                // Incremented before the fetch, so the first load-more asks for offset 1. getVidData
                // sets it back to 0.
                offset++;
                getmoreVidData(offset);
            }

            @Override
            public void onScrolled(
                    @NonNull RecyclerView recyclerView,
                    int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(
                    @NonNull RecyclerView recyclerView,
                    int newState) {
                //RecyclerView.SCROLL_STATE_DRAGGING
                // is a scroll initiated by touch
                //RecyclerView.SCROLL_STATE_SETTLING
                // something else moved the list (eg. RecyclerView.smoothScrollToPosition(position);)
                //RecyclerView.SCROLL_STATE_IDLE
                // the scrolling stopped
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING
                        || newState == RecyclerView.SCROLL_STATE_SETTLING
                        || newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Null until a first load has returned items, so scrolls before that are
                    // ignored.
                    if (mAdapter != null) {
                        mAdapter.onScrolled(recyclerView);
                    }
                }

            }

        });
        // swipe refresh
        swipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh runs a full first load, which empties the list and sets
                        // offset back to 0.
                        getVidData();
                    }
                });
        return view;
    }


    /**
     * Shows the spinner, hides the empty message, resets offset and empties the current list in
     * place so the adapter on screen goes blank, then sends a GET whose answer replaces both gfy
     * and the adapter.
     */
    private void getVidData() {
        swipeRefreshLayout.setRefreshing(true);
        tv_no_data.setVisibility(View.GONE);
        offset = 0;
        if (gfy != null) {
            gfy.clear();
            // no adapter exists yet when the previous load returned nothing
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        String url;
        // Any tag other than empty or "Trending" queries by that tag; either of those two takes
        // the general populated list. The tag is URI-encoded, so "funny cats" goes out as
        // funny%20cats.
        if (!tags.equals("") && !tags.equals("Trending"))
            url = Constants.VIDEO_API + "/v1/gfycats/trending?tagName=" + Uri.encode(tags) + "&count=10";
        else url = Constants.VIDEO_API + "/v1/reactions/populated?tagName=trending&gfyCount=10";

        // The app's one request queue serves every call.
        RequestQueue queue = Constants.getRequestQueue(getActivity());
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A response without pagination or total_count ends in the catch
                            // below, leaving no pages for load-more.
                            JSONObject pag = response.getJSONObject("pagination");
                            // Pages of 25, the last one maybe partial, e.g. 260 gives 11 and 24
                            // gives 1. At 0 or 1, load-more never sends a request.
                            totalPages = (pag.getInt("total_count") + 24) / 25;

                        } catch (JSONException e) {
                            totalPages = 0;
                        }

                        // The parsed list replaces the old reference; the cleared old list is
                        // dropped along with its adapter.
                        gfy = ParserAPIs.parseVids(response);
                        if (gfy.size() > 0) {
                            // A fresh adapter per first load ties it to the new gfy, so later
                            // appends reach the list that is actually shown.
                            mAdapter = new VideoAdapter(getActivity(), gfy);
                            mRecyclerView.setAdapter(mAdapter);
                            Constants.displayViews(mAdView, sep, View.VISIBLE);
                        } else {
                            tv_no_data.setVisibility(View.VISIBLE);
                            tv_no_data.setText("Could not get any items!");
                            Constants.displayViews(mAdView, sep, View.GONE);

                        }
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Offline, the retry message is shown. Online, the token is refreshed and
                        // nothing is shown; this load is not resent, so the user has to pull to
                        // refresh again.
                        if (!Constants.isNetworkAvailable(getActivity())) {
                            tv_no_data.setVisibility(View.VISIBLE);
                            tv_no_data.setText("Connection Error!, pull to refresh to try again");
                        } else {
                            Constants.refreshAccessToken(getActivity());
                        }
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", Constants.getToken(getActivity()));
                        return headers;
                    }

                };


        int socketTimeout = 60000;//60 seconds
        // Each attempt gets 60 seconds, with one retry and the library's default backoff
        // multiplier.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        // Tagging with the fragment lets onDestroyView cancel this fragment's requests and no
        // others.
        jsonObjectRequest.setTag(this);
        queue.add(jsonObjectRequest);
    }

    /**
     * The parameter shadows the offset field. A request goes out only while offset < totalPages,
     * e.g. offsets 1 to 9 when totalPages is 10.
     */
    private void getmoreVidData(int offset) {

        // Empties the previous page, whose items were already copied into gfy, so the list on
        // screen is not touched.
        if (moregfy != null) {
            moregfy.clear();
        }
        if (offset < totalPages) {
            String url;
            // Same tag rule as the first load; offset goes into the query as it is, and each
            // request asks for 25 items rated g.
            if (!tags.equals("") && !tags.equals("Trending"))
                url = Constants.GIF_API + "/v1/gifs/search?api_key=" + Constants.API_KEY + "&q=" + Uri.encode(tags) + "&limit=25&offset=" + offset + "&rating=g&lang=en&bundle=messaging_non_clips";
            else
                url = Constants.GIF_API + "/v1/gifs/trending?api_key=" + Constants.API_KEY + "&limit=25&offset=" + offset + "&rating=g&bundle=messaging_non_clips";

            RequestQueue queue = Constants.getRequestQueue(getActivity());
            JsonObjectRequest jsonObjectRequest =
                    new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {


                            // Pagination is not read again here, so totalPages keeps the value
                            // from the first load.
                            moregfy = ParserAPIs.parseVids(response);
                            if (moregfy.size() > 0) {
                                // Appended into the adapter's own list and followed by a full
                                // notify; the adapter object is not replaced.
                                gfy.addAll(moregfy);
                                mAdapter.notifyDataSetChanged();
                            } else {
                                // An empty page only shows a short toast, since the items already
                                // loaded stay visible.
                                Toast.makeText(getActivity(), "No more items!", Toast.LENGTH_SHORT).show();
                            }
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Only an offline failure is reported. Any other error just stops the
                            // spinner, and offset keeps its increment, so the next load-more asks
                            // for the following offset.
                            if (!Constants.isNetworkAvailable(getActivity())) {
                                Toast.makeText(getActivity(), "Connection Error, try again", Toast.LENGTH_SHORT).show();
                            }
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new HashMap<String, String>();
                            headers.put("Authorization", Constants.getToken(getActivity()));
                            return headers;
                        }

                    };


            int socketTimeout = 60000;//60 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjectRequest.setRetryPolicy(policy);
            jsonObjectRequest.setTag(this);
            queue.add(jsonObjectRequest);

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
