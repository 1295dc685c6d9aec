/*
 * Searches a remote gif API for one term and shows the results as an endlessly scrolling list.
 * getVidData resets paging, fetches the first 25 results and works out totalPages from the
 * reported total. When EndlessRecyclerViewScrollListener calls onLoadMore, offset goes up by one
 * and getmoreVidData fetches the next 25, appending them to gfy while offset stays below
 * totalPages. Pull-to-refresh starts over with getVidData. Both requests go through the shared
 * Volley queue with an Authorization header and carry the fragment as tag, so onDestroyView can
 * cancel them.
 */
package brivinex.vidsgifs.views.fragments;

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
import brivinex.vidsgifs.data.GfyCatGifRepresentation;
import brivinex.vidsgifs.data.ParserAPIs;
import brivinex.vidsgifs.views.EndlessRecyclerViewScrollListener;
import brivinex.vidsgifs.views.adapters.GifAdapter;

public class SearchGifRecyclerViewFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private GifAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private TextView tv_no_data;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * tags is the "TAG" argument, read in onCreate, so each instance keeps its own term and a
     * recreated one gets it back. offset and totalPages belong to the instance too.
     */
    private String tags = "";
    private int offset, totalPages;
    /**
     * gfy holds every result shown so far and is replaced as a whole by each first-page load;
     * moregfy holds only the latest extra page and is reassigned by each load-more response.
     */
    private ArrayList<GfyCatGifRepresentation> gfy, moregfy = new ArrayList<>();
    private AdView mAdview;
    private View sep;

    public static SearchGifRecyclerViewFragment newInstance(String TAG) {
        SearchGifRecyclerViewFragment searchfrag = new SearchGifRecyclerViewFragment();
        Bundle args = new Bundle();
        args.putString("TAG", TAG);
        // setArguments keeps this same Bundle, so the encoded value put below is the one onCreate
        // reads.
        searchfrag.setArguments(args);
        try {
            // The term is stored URL-encoded, or raw if UTF-8 is reported unsupported, and the
            // request URLs append it as is, so "cat dog" is sent as "cat+dog".
            args.putString("TAG", URLEncoder.encode(TAG, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            args.putString("TAG", TAG);
        }
        return searchfrag;
    }

    public SearchGifRecyclerViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tags = getArguments().getString("TAG");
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

        // Both views are looked up in the hosting activity's layout, not in this fragment's view;
        // they are shown when a search returns results and hidden when it returns none.
        mAdview = getActivity().findViewById(R.id.adView);
        sep = getActivity().findViewById(R.id.sep);

        getVidData();
        mRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                swipeRefreshLayout.setRefreshing(true);

                // Fetch the next page of search results
                offset++;
                getmoreVidData(offset);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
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

    private void getVidData()
    {
        // Clearing and notifying first empties the list on screen while the new search runs; the
        // response then brings a new gfy and a new adapter.
        swipeRefreshLayout.setRefreshing(true);

        if(gfy!=null) {
            gfy.clear();
            if(mAdapter!=null) {
                mAdapter.notifyDataSetChanged();
            }

        }
        tv_no_data.setVisibility(View.GONE);
        // With both reset, a load-more fired before the first response finds 1 < 0 false and sends
        // nothing.
        offset = 0;
        totalPages = 0;

        // An empty term sends no request at all.
        if (!tags.equals("")) {

            String url = Constants.GIF_API + "/v1/gifs/search?api_key=" + Constants.API_KEY + "&q=" +
                    tags + "&limit=25&offset=0&rating=g&lang=en&bundle=messaging_non_clips";
            RequestQueue queue = Constants.getRequestQueue(getActivity());
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                    url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {
                        // Rounded up: a total_count of 130 gives 6 pages, the last one partial. A
                        // missing pagination object gives 0, so no further pages are requested.
                        totalPages = (response.getJSONObject("pagination").getInt("total_count") + 24)/25;
                    } catch (JSONException e) {
                        totalPages = 0;
                    }
                    gfy = ParserAPIs.parseGifs(response);
                    // A non-empty first page gets a new adapter; an empty one shows the decoded
                    // term in the message, so "cat+dog" is displayed as "cat dog".
                    if(gfy.size()>0) {
                        mAdapter = new GifAdapter(getActivity(), gfy);
                        mRecyclerView.setAdapter(mAdapter);
                        Constants.displayViews(mAdview, sep, View.VISIBLE);

                    }else {
                        tv_no_data.setVisibility(View.VISIBLE);
                        try {
                            String q = URLDecoder.decode(tags, "UTF-8");
                            tv_no_data.setText("No gifs found for \""+q+"\", refine your search");
                            Constants.displayViews(mAdview, sep, View.GONE);

                        } catch (UnsupportedEncodingException e) {
                            tv_no_data.setText("No gifs found for the search term, refine your search");
                            Constants.displayViews(mAdview, sep, View.GONE);
                        }

                    }
                    swipeRefreshLayout.setRefreshing(false);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                   // When the device reports a connection, the failure calls
                   // Constants.refreshAccessToken and shows no message; only when offline does the
                   // empty-state text ask the user to pull again.
                   if(Constants.isNetworkAvailable(getActivity()))
                    {
                    Constants.refreshAccessToken(getActivity());
                    }else {

                       tv_no_data.setVisibility(View.VISIBLE);
                       tv_no_data.setText("Connection Error!, pull to refresh to try again");

                   }
                    swipeRefreshLayout.setRefreshing(false);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Authorization", Constants.getToken(getActivity()));
                    return params;
                }
            };
            // Allows 60 000 ms per attempt and one retry, with the default backoff multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(1000*60, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            request.setTag(this);
            queue.add(request);

        }


    }


    private void getmoreVidData(int newoffset)
    {
        if(moregfy!=null)
        {
            moregfy.clear();
        }

        // With totalPages 5, only pages 1 to 4 are requested (offsets 25 to 100), and once the page
        // reaches totalPages nothing is sent and the spinner stops.
        if(newoffset<totalPages) {
            if (!tags.equals("")) {

                String url = Constants.GIF_API + "/v1/gifs/search?api_key=" + Constants.API_KEY + "&q=" +
                        tags + "&limit=25&offset=" + (newoffset * 25) + "&rating=g&lang=en&bundle=messaging_non_clips";

                RequestQueue queue = Constants.getRequestQueue(getActivity());


                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                        url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        moregfy = ParserAPIs.parseGifs(response);
                        // New results are appended to gfy, the list the current adapter was built
                        // over, and the adapter is then notified; an empty page only shows a toast
                        // and leaves the list as it was.
                        if (moregfy.size() > 0) {
                            gfy.addAll(moregfy);
                            mAdapter.notifyDataSetChanged();

                        } else {
                            Toast.makeText(getActivity(), "No more items!", Toast.LENGTH_SHORT).show();
                        }

                        swipeRefreshLayout.setRefreshing(false);

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure while online is silent; only an offline device gets a toast,
                        // and in either case the spinner stops.
                        if(!Constants.isNetworkAvailable(getActivity()))
                        {
                            Toast.makeText(getActivity(), "Connection Error, try again", Toast.LENGTH_SHORT).show();

                        }
                        swipeRefreshLayout.setRefreshing(false);

                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("Authorization", Constants.getToken(getActivity()));
                        return params;
                    }
                };
                request.setRetryPolicy(new DefaultRetryPolicy(1000 * 60, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                request.setTag(this);

                queue.add(request);

            }
        } else {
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
