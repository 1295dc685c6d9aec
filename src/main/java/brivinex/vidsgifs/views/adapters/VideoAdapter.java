package brivinex.vidsgifs.views.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import brivinex.vidsgifs.R;
import brivinex.vidsgifs.data.GfyCatVidRepresentation;

/**
 * Binds each video item like GifAdapter binds a gif, for the mp4: the row shows the poster until a
 * scroll plays the row in view. The ad card is only made visible at ad positions.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {
    private final FragmentActivity context;
    private final ArrayList<GfyCatVidRepresentation> gfy;
    private final boolean showHeader;
    private ViewHolder playing;

    public VideoAdapter(@NonNull FragmentActivity context, @NonNull ArrayList<GfyCatVidRepresentation> gfy) {
        this.context = context;
        this.gfy = gfy;
        // Read once per adapter, as in GifAdapter.
        showHeader = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("app_list_item_header", false);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return create(viewGroup);
    }

    /**
     * A row of list_item_video. FavDBVideoAdapter shares it.
     */
    static ViewHolder create(ViewGroup viewGroup) {
        FrameLayout itemview = (FrameLayout) LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_video, viewGroup, false);
        itemview.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(itemview);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final GfyCatVidRepresentation item = gfy.get(position);
        bind(context, holder, position, item.getGfyId(), item.getMobilePosterUrl(), item.getMobileUrl());
        if (showHeader) {
            holder.header.setVisibility(View.VISIBLE);
            holder.title.setText(item.getTitle());
        } else
            holder.header.setVisibility(View.GONE);

        holder.fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GifAdapter.addToFavorites(context, item.getGfyId(), item.getTitle(), item.getMobilePosterUrl(),
                        item.getMobileUrl(), item.getMax2mbGif());
            }
        });
    }

    /**
     * Shows the ad card at ad positions (2, then 10, 20, ...) and the poster, keeps the video for
     * a scroll to play (a recycled row stops what it played), and sets GifAdapter's play,
     * download and menu actions for the mp4. FavDBVideoAdapter shares it.
     */
    static void bind(final FragmentActivity context, ViewHolder holder, int position, final String gfyId,
                     String poster, final String video) {
        if (position == 2 || (position > 2 && position % 10 == 0)) {
            GifAdapter.loadAds(context, holder);
        } else {
            holder.adView.setVisibility(View.GONE);
            holder.ad_card.setVisibility(View.GONE);
        }
        holder.gifimage.setImageURI(poster);
        holder.videoUrl = video;
        holder.stop();

        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GifAdapter.play(context, video, "video/*");
            }
        });
        holder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GifAdapter.download(context, video, gfyId + ".mp4");
            }
        });
        final ListPopupWindow listPopupWindow = new ListPopupWindow(context);
        GifAdapter.setListPopWindowParams(context, holder, listPopupWindow, "Share Video");
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                GifAdapter.onMenuItemClick(context, listPopupWindow, i, video, gfyId + ".mp4", 2);
            }
        });
    }

    /**
     * Called on every scroll state change: plays the row in view and stops the one before.
     */
    public void onScrolled(RecyclerView recyclerView) {
        playing = playRowInView(recyclerView, playing);
    }

    /**
     * The row in view is the first one wholly shown, else the first one shown at all. Returns the
     * row that plays now. FavDBVideoAdapter shares it.
     */
    static ViewHolder playRowInView(RecyclerView recyclerView, ViewHolder playing) {
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int position = manager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = manager.findFirstVisibleItemPosition();
        }
        ViewHolder inView = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        if (playing != null && playing != inView) {
            playing.stop();
        }
        if (inView != null && inView.video.getVisibility() != View.VISIBLE) {
            inView.play();
        }
        return inView;
    }

    @Override
    public int getItemCount() {
        return gfy.size();
    }

    /**
     * The views of list_item_video: those of a gif row, and the video that plays over the poster.
     */
    static class ViewHolder extends GifAdapter.ViewHolder {
        VideoView video;
        String videoUrl;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            video = itemView.findViewById(R.id.video);
        }

        void play() {
            video.setVisibility(View.VISIBLE);
            video.setVideoURI(Uri.parse(videoUrl));
            video.start();
        }

        void stop() {
            video.stopPlayback();
            video.setVisibility(View.GONE);
        }
    }
}
