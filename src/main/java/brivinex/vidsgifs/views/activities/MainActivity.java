/*
 * Hosts one list fragment at a time in R.id.container: the menu picks a section, showSection turns
 * the section and the list-type preference into a fragment, and show swaps it in. The search bar
 * opens from the home or search item and shows a search list for a non-empty term. On creation it
 * also gets a token when none is saved, arms the daily notification alarm and asks for the
 * notification permission; returning from settings reloads the section through change_fragment.
 */
package brivinex.vidsgifs.views.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.json.JSONObject;

import brivinex.vidsgifs.R;
import brivinex.vidsgifs.data.Constants;
import brivinex.vidsgifs.data.ParserAPIs;
import brivinex.vidsgifs.data.TagRepresentation;
import brivinex.vidsgifs.views.adapters.TagsAdapter;
import brivinex.vidsgifs.views.fragments.FavDBGifFragment;
import brivinex.vidsgifs.views.fragments.FavDBVideoFragment;
import brivinex.vidsgifs.views.fragments.SearchGifRecyclerViewFragment;
import brivinex.vidsgifs.views.fragments.SearchVideoRecyclerViewFragment;
import brivinex.vidsgifs.views.fragments.TrendingGifRecyclerViewFragment;
import brivinex.vidsgifs.views.fragments.TrendingVideoRecyclerViewFragment;
import brivinex.vidsgifs.views.persistentsearchview.SupportDrawerArrowDrawable;
import brivinex.vidsgifs.views.persistentsearchview.io.codetail.animation.SupportAnimator;
import brivinex.vidsgifs.views.persistentsearchview.io.codetail.animation.ViewAnimationUtils;

/**
 * The app's start: trending, tags and favourites from the action bar's menu, each as gifs or
 * videos by the "pref_list_type" preference, a search bar, and the settings screen.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set when the settings open: on resume the current section reloads while it is set, so a
     * changed setting shows. An ad click clears it, so the list stays where it was.
     */
    public static boolean change_fragment = false;
    /**
     * Menu item id of the shown section, trending at start; any id that is not tags or favourites
     * shows trending.
     */
    private int section = R.id.action_trending;
    private SupportDrawerArrowDrawable arrow;
    private View searchBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresco is set up before any layout or list row uses its image views.
        Fresco.initialize(this);
        setContentView(R.layout.activity_main);
        searchBar = findViewById(R.id.search_bar);
        // Needs the theme's action bar, since getSupportActionBar returns null without one.
        arrow = new SupportDrawerArrowDrawable(getSupportActionBar().getThemedContext());
        getSupportActionBar().setHomeAsUpIndicator(arrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((EditText) findViewById(R.id.search_text)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // A blank or all-space term does nothing, and returning true consumes the action
                // either way.
                String term = view.getText().toString().trim();
                if (!term.isEmpty()) {
                    setSearchOpen(false);
                    // Not put on the back stack, so Back leaves the activity instead of returning
                    // to the previous list.
                    show(isVideo() ? SearchVideoRecyclerViewFragment.newInstance(term)
                            : SearchGifRecyclerViewFragment.newInstance(term), false);
                }
                return true;
            }
        });

        if (Constants.getToken(this).isEmpty()) {
            // The request is asynchronous: the token is saved only when its response arrives,
            // after showSection below has already run.
            Constants.refreshAccessToken(this);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs on each launch with the saved time, 8:00 by default; the PendingIntent is the same
        // each time, so the alarm is replaced, not added.
        Constants.startNotifyAlarms(this, preferences.getInt("HOUR", 8), preferences.getInt("MINUTE", 0));
        // Only Android 13 and later need a runtime grant to post notifications; the alarm is armed
        // either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 12);
        }
        showSection();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before reloading so the reload happens once per return from settings.
        if (change_fragment) {
            change_fragment = false;
            showSection();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home || id == R.id.action_search) {
            // Both items toggle: the bar opens when hidden and closes when shown.
            setSearchOpen(searchBar.getVisibility() != View.VISIBLE);
        } else if (id == R.id.action_settings) {
            // Set before leaving so onResume reloads the section with whatever list type was
            // chosen.
            change_fragment = true;
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            // The id is kept so that a reload after settings shows the same section.
            section = id;
            showSection();
        }
        return true;
    }

    private boolean isVideo() {
        // Read on each call, so a changed list type applies at the next show; unset means videos,
        // any other value gifs.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("pref_list_type", "Video").equals("Video");
    }

    private void showSection() {
        if (section == R.id.action_tags) {
            show(new TagsFragment(), false);
        } else if (section == R.id.action_favourites) {
            show(isVideo() ? FavDBVideoFragment.newInstance() : FavDBGifFragment.newInstance(), false);
        } else {
            show(isVideo() ? TrendingVideoRecyclerViewFragment.newInstance("Trending")
                    : TrendingGifRecyclerViewFragment.newInstance("Trending"), false);
        }
    }

    private void show(Fragment fragment, boolean back) {
        // Replace drops the shown fragment; only a tag opened from the grid goes on the back
        // stack, so Back returns to the grid.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment);
        if (back) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Opens the search bar with a circular reveal from the top right, the home icon turned to an
     * arrow, or closes it and turns the icon back.
     */
    private void setSearchOpen(boolean open) {
        arrow.setPosition(open ? 1f : 0f);
        if (open) {
            searchBar.setVisibility(View.VISIBLE);
            // The reveal grows from the parent's top-right corner, radius 0 to its width: with a
            // width of 1080 the centre is (1080, 0) and the final radius 1080.
            int width = ((View) searchBar.getParent()).getWidth();
            SupportAnimator reveal = ViewAnimationUtils.createCircularReveal(searchBar, width, 0, 0, width);
            reveal.setDuration(300);
            reveal.start();
            // Focus moves to the field so typing can start at once.
            findViewById(R.id.search_text).requestFocus();
        } else {
            // Closing hides the bar at once, with no reverse animation.
            searchBar.setVisibility(View.GONE);
        }
    }

    /**
     * The tag grid: the gif API's categories; a tapped tag opens its gifs or videos.
     */
    public static class TagsFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Built in code, two tags per row; the adapter is set only when the categories arrive.
            final GridView grid = new GridView(getActivity());
            grid.setNumColumns(2);
            Constants.getRequestQueue(getActivity()).add(new JsonObjectRequest(Request.Method.GET,
                    Constants.GIF_API + "/v1/gifs/categories?api_key=" + Constants.API_KEY, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // grid.getContext is the activity the grid was built with, so the
                            // callback does not rely on the fragment still being attached.
                            grid.setAdapter(new TagsAdapter(grid.getContext(), ParserAPIs.parseTags(response)));
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the grid stays empty until the fragment's view is made
                            // again.
                            Toast.makeText(grid.getContext(), "Connection Error, try again", Toast.LENGTH_SHORT).show();
                        }
                    }));
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The host must be MainActivity for show and isVideo to be reached.
                    MainActivity activity = (MainActivity) getActivity();
                    String tag = ((TagRepresentation) parent.getItemAtPosition(position)).getTag();
                    activity.show(activity.isVideo() ? TrendingVideoRecyclerViewFragment.newInstance(tag)
                            : TrendingGifRecyclerViewFragment.newInstance(tag), true);
                }
            });
            return grid;
        }
    }

    public static class SettingsActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // These preferences keep their values in the default SharedPreferences, the same store
            // isVideo and the adapters read.
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
