/*
 * Shows search results for one query as a vertical list that fills in batch by batch. The first
 * request runs from onCreateView and again on pull-to-refresh; it replaces the list and builds a
 * new VideoAdapter. Each scroll to the end sends the cursor from the latest answer, appends the
 * next batch to the same list and calls notifyDataSetChanged. Every request goes through the
 * shared Volley queue tagged with this fragment, so onDestroyView can cancel whatever is still
 * pending. The activity's banner and separator are shown while results exist and hidden when a
 * search finds nothing.
 */
package brivinex.vidsgifs.views.fragments;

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

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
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

public class SearchVideoRecyclerViewFragment extends Fragment {

    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private VideoAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tv_no_data;
    private AdView mAdview;
    private View sep;
    /**
     * Items of the current search. Null until the first answer is parsed, then replaced by each
     * first-page answer and extended in place by load-more.
     */
    private ArrayList<GfyCatVidRepresentation> gfy;
    /**
     * Cursor from the latest response of this instance.
     */
    private String pages = "";
    /**
     * Holds one load-more batch. It is cleared before each request and replaced by the parsed
     * batch when the answer arrives.
     */
    private ArrayList<GfyCatVidRepresentation> moregfy = new ArrayList<>();
    /**
     * URL-encoded search text: the "TAG" argument, read in onCreate, so each instance keeps its own
     * and a recreated one gets it back.
     */
    private String tags = "";

    /**
     * Builds the fragment for one search text. The second put overwrites the raw text under the
     * same key with its UTF-8 URL encoding, so the bundle ends up holding the encoded form; if
     * encoding throws, the raw text is kept.
     */
    public static SearchVideoRecyclerViewFragment newInstance(String tag) {
        SearchVideoRecyclerViewFragment fragment = new SearchVideoRecyclerViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("TAG", tag);
        fragment.setArguments(bundle);
        try {
            bundle.putString("TAG", URLEncoder.encode(tag, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            bundle.putString("TAG", tag);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Needs the arguments bundle set by newInstance; getArguments() returns null for a
        // fragment created without one.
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

        // The banner and separator live in the hosting activity's layout, not in this fragment's
        // view, so they are looked up on the activity.
        mAdview = getActivity().findViewById(R.id.adView);
        sep = getActivity().findViewById(R.id.sep);
        Constants.displayViews(mAdview,sep,View.VISIBLE);

        // The first request starts here, before the scroll and refresh listeners are attached. Its
        // answer arrives later through Volley's callbacks.
        getVidData();

        mRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Sends whatever cursor the latest answer stored in pages. Either callback of
                // getmoreVidData turns the spinner off again.
                swipeRefreshLayout.setRefreshing(true);
                getmoreVidData(pages);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }

            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                // All three scroll states fall into one branch, so the adapter is told of every
                // state change. This only happens once a non-empty first page has created an
                // adapter.
                switch (scrollState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        if(mAdapter!=null) {
                            mAdapter.onScrolled(view);
                        }
                        break;

                }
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
     * Loads the first page for the current search and discards earlier items. Each non-empty
     * answer swaps in a new VideoAdapter instead of updating the old one.
     */
    private void getVidData() {

        swipeRefreshLayout.setRefreshing(true);
        // Emptying the old list and notifying first keeps stale rows from showing while the new
        // request runs.
        if(gfy!=null) {
            gfy.clear();
            // no adapter exists yet when the previous search returned nothing
            if(mAdapter!=null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        tv_no_data.setVisibility(View.GONE);
        String url = "";
        // tags is already URL-encoded, so it goes into the query unchanged. With empty tags the
        // URL stays empty and the request is still queued.
        if (!tags.equals("")) {
            url = Constants.VIDEO_API + "/v1/gfycats/search?search_text=" + tags + "&count=10";
        }

        RequestQueue queue = Constants.getRequestQueue(getActivity());

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null
                , new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    // An answer without a cursor leaves pages at the value from the previous
                    // answer.
                    pages = response.getString("cursor");
                } catch (JSONException e) {
                }

                gfy = ParserAPIs.parseVids(response);
                // A non-empty page replaces the adapter. An empty one shows the message with the
                // decoded query and hides the banner; for example, encoded cats+dogs is shown as
                // "cats dogs".
                if(gfy.size()>0) {
                    mAdapter = new VideoAdapter(getActivity(), gfy);
                    mRecyclerView.setAdapter(mAdapter);
                    Constants.displayViews(mAdview,sep,View.VISIBLE);
                }
                else if(gfy.size()==0){
                    tv_no_data.setVisibility(View.VISIBLE);
                    String qu = "";
                    try {
                        qu = URLDecoder.decode(tags, "UTF-8");
                        tv_no_data.setText("No vids or gifs found for \""+qu+"\", refine your search");
                        Constants.displayViews(mAdview,sep,View.GONE);
                    } catch (UnsupportedEncodingException e) {
                        tv_no_data.setText("No vids or gifs found for the search term, refine your search");
                        Constants.displayViews(mAdview,sep,View.GONE);
                    }

                }
                swipeRefreshLayout.setRefreshing(false);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // With no connection the user gets a retry hint. Otherwise the failure goes to
                // Constants.refreshAccessToken, and this callback sends no new request.
                if(!Constants.isNetworkAvailable(getActivity())){
                    tv_no_data.setVisibility(View.VISIBLE);
                    tv_no_data.setText("Connection Error!, pull to refresh to try again");
                }else{
                    Constants.refreshAccessToken(getActivity());
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String,String> headers = new HashMap<>();
                headers.put("Authorization", Constants.getToken(getActivity()));

                return headers;
            }
        };

        // 60-second socket timeout with one retry; the retry's timeout grows by Volley's default
        // backoff multiplier.
        int socketTimeout = 60000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        // Tagging with the fragment lets onDestroyView cancel this fragment's requests through
        // cancelAll(this).
        jsonObjReq.setTag(this);

        queue.add(jsonObjReq);

    }

    /**
     * Fetches the batch after the given cursor and appends it to gfy. It relies on a non-empty
     * first page having already created gfy and mAdapter.
     */
    private void getmoreVidData(String cursor) {

        if(moregfy!=null)
            moregfy.clear();

        String url = "";
        if (!tags.equals("")) {
            url = Constants.VIDEO_API + "/v1/gfycats/search?search_text=" + tags + "&count=10&cursor=" + cursor;
        }

        RequestQueue queue = Constants.getRequestQueue(getActivity());

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null
                , new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Example: pages holds c1 from the first answer. A load-more answer with
                    // cursor c2 stores c2 and appends its items. A later answer that again returns
                    // c2 only shows the toast.
                    String cur = response.getString("cursor");

                    // an unchanged cursor means the end of the results
                    if(!pages.equals(cur)) {

                        pages = response.getString("cursor");
                        moregfy = ParserAPIs.parseVids(response);
                        if (moregfy.size() > 0) {
                            // New items are added to the list the adapter was built with, and then
                            // the whole adapter is notified.
                            gfy.addAll(moregfy);
                            mAdapter.notifyDataSetChanged();
                        } else if (moregfy.size() == 0)
                            Toast.makeText(getActivity(), "No more items!", Toast.LENGTH_SHORT).show();
                    }else
                        Toast.makeText(getActivity(), "No more items!", Toast.LENGTH_SHORT).show();

                } catch (JSONException e) {
                }

                // Reached even when the answer lacks a cursor, because that JSONException is
                // swallowed above, so the spinner still stops.
                swipeRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
               // Unlike the first-page handler, this one never calls refreshAccessToken. With a
               // connection present, the only visible effect of a failure is the spinner stopping.
               if(!Constants.isNetworkAvailable(getActivity())){
                    Toast.makeText(getActivity(), "Connection Error, try again", Toast.LENGTH_SHORT).show();
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String,String> headers = new HashMap<>();
                headers.put("Authorization", Constants.getToken(getActivity()));

                return headers;
            }
        };

        int socketTimeout = 60000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        jsonObjReq.setTag(this);

        queue.add(jsonObjReq);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Answers still on their way would reach a list that is gone.
        Constants.getRequestQueue(getActivity()).cancelAll(this);
    }

}
