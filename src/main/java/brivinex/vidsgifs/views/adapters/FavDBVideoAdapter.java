/*
 * Shows favourites as video rows through VideoAdapter's static create, bind and playRowInView, so
 * these rows look and play like the online ones. The dialog that removes an entry gets this
 * adapter, the list and the row's position. playing is the only state kept between scrolls, and
 * onScrolled must be called by the list for any row to play, since bind only stops video.
 */
package brivinex.vidsgifs.views.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import brivinex.vidsgifs.R;
import brivinex.vidsgifs.data.Constants;
import brivinex.vidsgifs.data.FavDBRepresentation;

/**
 * The video rows of VideoAdapter for the favourites table: the saved poster and video link, the
 * date in the header, and a star that removes the favourite after FavDBGifAdapter's dialog.
 */
public class FavDBVideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {
    private final FragmentActivity context;
    private final ArrayList<FavDBRepresentation> gfy;
    private final boolean showHeader;
    /**
     * The row playing now, or null; handed to playRowInView so it can stop it when another row
     * comes into view.
     */
    private VideoAdapter.ViewHolder playing;

    public FavDBVideoAdapter(FragmentActivity activity, ArrayList<FavDBRepresentation> gfy) {
        this.context = activity;
        this.gfy = gfy;
        showHeader = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("app_list_item_header", false);
    }

    @NonNull
    @Override
    public VideoAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        VideoAdapter.ViewHolder holder = VideoAdapter.create(parent);
        ((ImageView) holder.itemView.findViewById(R.id.action_fav)).setImageResource(R.drawable.ic_star_black_24dp);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull VideoAdapter.ViewHolder holder, final int position) {
        final FavDBRepresentation item = gfy.get(position);
        VideoAdapter.bind(context, holder, position, item.getGfycatid(), item.getPosterlink(), item.getVideolink());
        if (showHeader) {
            holder.header.setVisibility(View.VISIBLE);
            holder.title.setText(item.getTitle());
            // The stored date must be milliseconds as digits; other text makes parseLong throw
            // NumberFormatException.
            holder.time.setText(Constants.dateString(Long.parseLong(item.getDate())));
        } else {
            holder.header.setVisibility(View.GONE);
        }

        holder.fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog gets this adapter and the same list the rows are bound from.
                FavDBGifAdapter.displayalertDialog(context, FavDBVideoAdapter.this, gfy, position);
            }
        });
    }

    public void onScrolled(RecyclerView recyclerView) {
        playing = VideoAdapter.playRowInView(recyclerView, playing);
    }

    @Override
    public int getItemCount() {
        return gfy.size();
    }
}
