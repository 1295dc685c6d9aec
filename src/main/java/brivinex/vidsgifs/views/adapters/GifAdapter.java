/*
 * Shows a list of gifs as RecyclerView rows, each drawn by a SimpleDraweeView from its max-2MB gif
 * url, with buttons to pause or resume the animation, download, open in a viewer, favourite, and a
 * popup share menu. Row 2 and every tenth row after it also load a native ad into the same card.
 * onBindViewHolder wires each row's buttons to static helpers that take the activity and holder as
 * arguments, so other row adapters can call them too. Whether rows show a title header is read
 * from shared preferences once, when the adapter is built.
 */
package brivinex.vidsgifs.views.adapters;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

import brivinex.vidsgifs.R;
import brivinex.vidsgifs.data.Constants;
import brivinex.vidsgifs.data.Db;
import brivinex.vidsgifs.data.GfyCatGifRepresentation;
import brivinex.vidsgifs.views.activities.MainActivity;

public class GifAdapter extends RecyclerView.Adapter<GifAdapter.ViewHolder> {
    /**
     * Weak handle to the same activity held strongly in context; getActivity returns null from it
     * once the activity has been collected.
     */
    WeakReference<FragmentActivity> activityWeakReference;
    private FragmentActivity context;
    private ArrayList<GfyCatGifRepresentation> gfy;
    private Animatable lastAnimatable;
    private final boolean showHeader;
    private AdLoader adLoader;

    public GifAdapter(@NonNull FragmentActivity context, @NonNull ArrayList<GfyCatGifRepresentation> gfy) {
        this.context = context;
        this.gfy = gfy;
        // Read only here, so changing the preference affects only adapters built afterwards.
        showHeader = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("app_list_item_header", false);
        activityWeakReference = new WeakReference<>(context);
    }

    private FragmentActivity getActivity() {
        return activityWeakReference.get();

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        FrameLayout itemview = (FrameLayout) LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_gif, viewGroup, false);
        // Overrides the params set by inflate so the row fills the parent's width and sizes its
        // height to its content.
        itemview.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new ViewHolder(itemview);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Ads go in row 2 and in each later row whose index is a multiple of 10; of rows 0 to 25,
        // rows 2, 10 and 20 get one.
        if (position == 2 || (position >2 && position % 10 == 0)) {
            loadAds(context, holder);

        } else {
            // Holders are recycled, so a holder that showed an ad must have its ad views hidden
            // again when it is bound to a plain row.
            holder.adView.setVisibility(View.GONE);
            holder.ad_card.setVisibility(View.GONE);

        }
        holder.gifimage.setImageURI(gfy.get(position).getMax2mbGif());
        // The header is shown or hidden on every bind, because a recycled holder keeps whatever
        // visibility it was last given.
        if (showHeader) {
            holder.header.setVisibility(View.VISIBLE);
            holder.title.setText(gfy.get(position).getTitle());
        } else
            holder.header.setVisibility(View.GONE);


        // Before the gif has loaded there may be no controller or animatable, and a tap then does
        // nothing; afterwards each tap flips between running and stopped.
        holder.gifimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.gifimage.getController() != null) {
                    Animatable animatable = holder.gifimage.getController().getAnimatable();
                    if (animatable == null) {
                        return;
                    }
                    if (animatable.isRunning()) {
                        animatable.stop();
                    } else {
                        animatable.start();
                    }
                }
            }
        });
        // The listeners use the position captured at this bind to look up the item; the saved file
        // is named after the gfy id plus ".gif".
        holder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                download(context, gfy.get(position).getMax2mbGif(), gfy.get(position).getGfyId() + ".gif");
            }
        });
        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(context, gfy.get(position).getMax2mbGif(), "image/gif");
            }
        });
        holder.fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addToFavorites(context, gfy.get(position).getGfyId(), gfy.get(position).getTitle(), gfy.get(position).getMobilePosterUrl(),
                        gfy.get(position).getMobileUrl(), gfy.get(position).getMax2mbGif());
            }
        });

        // A new popup is made on every bind; setListPopWindowParams binds it to this row's more
        // button, so its entries act on this row's item.
        final ListPopupWindow listPopupWindow = new ListPopupWindow(context);

        setListPopWindowParams(context, holder, listPopupWindow, "Share Gif");

        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The 1 marks a gif, which selects the gif wording in onMenuItemClick.
                onMenuItemClick(context, listPopupWindow, i, gfy.get(position).getMax2mbGif(), gfy.get(position).getGfyId() + ".gif", 1);
            }
        });

    }

    /**
     * Saves the file under fileName in Downloads. The video rows share it.
     */
    static void download(FragmentActivity context, String url, String fileName) {
        String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // From API 33 the file is saved with no permission check; below that the write permission
        // must already be granted, otherwise it is requested with code 11, or, when hasPermissions
        // reports it held, the app details screen is opened with a message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Constants.downloadFile(context, url, fileName);
            } else {
                if (!Constants.hasPermissions(context, PERMISSIONS)) {

                    ActivityCompat.requestPermissions(context, PERMISSIONS, 11);
                } else {
                    Constants.openAppDetails("You need to give this app read/write external storage permissions", context);
                }
            }
        } else {
            Constants.downloadFile(context, url, fileName);
        }
    }

    /**
     * Opens the url in a viewer of the given MIME type. The video rows share it.
     */
    static void play(FragmentActivity context, String url, String type) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Replaces the data set by the constructor and adds the type, so only apps
            // that open it are offered.
            intent.setDataAndType(Uri.parse(url), type);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(context, type.startsWith("video") ? "Install a video player" : "Install a image viewer", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the item in the favourites table. The video rows share it.
     */
    static void addToFavorites(FragmentActivity context, String gfyId, String title, String poster, String video, String gif) {
        // The insert time is stored as a string of epoch milliseconds.
        String timestamp = "" + Calendar.getInstance().getTimeInMillis();
        Db db = new Db(context);
        // The database is opened for writing before the insert and closed right after, so no
        // handle stays open between taps.
        db.openToWrite();
        long id = db.insertDatatoDB(gfyId, title, poster, video, gif, timestamp);
        db.close();
        // An id of -1 from insertDatatoDB means no row was added, which is reported to the user as
        // the item already being a favourite.
        if (id != -1) {
            Toast.makeText(context, title + " added to your Favorites", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, title + " is already in your Favorites", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs the popup's entry i for the file at url: type 1 a gif, else a video. The video rows
     * share it.
     */
    static void onMenuItemClick(FragmentActivity context, ListPopupWindow listPopupWindow, int i, String url, String fileName, int type) {
        // Indices follow the order of the strings in setListPopWindowParams: 0 Share Gif (or
        // Video), 1 Share Link, 2 Copy Link.
        switch (i) {
            case 0:
                String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // As for a download, the storage permission is checked only below API 33, where it
                // can still be granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Constants.downloadAndShareFile(context, url, fileName, type);
                } else {
                    if (!Constants.hasPermissions(context, PERMISSIONS)) {
                        ActivityCompat.requestPermissions(context, PERMISSIONS, 11);
                    } else {
                        Constants.openAppDetails("You need to give this app read/write external storage permissions", context);
                    }
                }
                // Each entry dismisses the popup once its action has been started, including when
                // a permission request is shown instead.
                listPopupWindow.dismiss();
                break;

            case 1:
                Constants.shareTextUrl(context, url, type);
                listPopupWindow.dismiss();

                break;
            case 2:
                Constants.copytoClipBoard(context, url);
                Toast.makeText(context, (type == 1 ? "Gif" : "Video") + " Link copied to clipboard", Toast.LENGTH_SHORT).show();
                listPopupWindow.dismiss();

        }
    }

    /**
     * Fills the popup with the three entries whose order gives onMenuItemClick its indices,
     * anchors it to holder.more and makes that view open it; the width of 340 is in pixels and
     * modal mode routes outside touches to the popup, which dismisses it.
     */
    static void setListPopWindowParams(FragmentActivity context, @NonNull ViewHolder holder, ListPopupWindow listPopupWindow, String shareLabel) {
        String[] strings = new String[]{shareLabel, "Share Link", "Copy Link"};
        ArrayAdapter adapter = new ArrayAdapter<>(context, R.layout.listpopupitem, strings);
        listPopupWindow.setAdapter(adapter);
        listPopupWindow.setAnchorView(holder.more);
        listPopupWindow.setWidth(340);
        listPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        listPopupWindow.setModal(true);
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listPopupWindow.show();

            }
        });
    }

    /**
     * Every bind at an ad position builds a new loader and request. The ad views are shown at
     * once, before any ad arrives. The video rows share it.
     */
    static void loadAds(FragmentActivity context, @NonNull final ViewHolder holder) {
        // The builder ties the loaded ad to this holder, so a late ad lands in whichever item the
        // holder shows at that time.
        AdLoader adLoader = new AdLoader.Builder(context, "YOUR_AD_UNIT_ID")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {
                        // The default template style is applied before the ad is set on the view.
                        NativeTemplateStyle styles = new
                                NativeTemplateStyle.Builder().build();
                        holder.adView.setStyles(styles);
                        holder.adView.setNativeAd(ad);
                        // the ad the row showed before is done with
                        if (holder.nativeAd != null) {
                            holder.nativeAd.destroy();
                        }
                        holder.nativeAd = ad;

                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        // Methods in the NativeAdOptions.Builder class can be
                        // used here to specify individual options settings.
                        .build())
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        // A click on the ad sets the shared MainActivity.change_fragment flag to
                        // false.
                        MainActivity.change_fragment = false;

                    }
                })
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
        holder.ad_card.setVisibility(View.VISIBLE);
        holder.adView.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // One row per item; ad rows do not add to the count, because the ad shares its card with
        // the item at that position.
        return gfy.size();
    }

    /**
     * Holds a row's views, looked up once when the holder is built; nativeAd keeps the ad
     * currently shown so that loadAds can destroy it when a newer one replaces it.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView gifimage;
        LinearLayout header, play, download, fav, more;
        TextView title, time;
        TemplateView adView;
        CardView ad_card;
        NativeAd nativeAd;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            gifimage = itemView.findViewById(R.id.post_image);
            // The download button is the view with the id share_layout.
            download = itemView.findViewById(R.id.share_layout);
            play = itemView.findViewById(R.id.play_layout);
            fav = itemView.findViewById(R.id.fav_layout);
            header = itemView.findViewById(R.id.header_layout);
            title = itemView.findViewById(R.id.title);
            time = itemView.findViewById(R.id.timestamp);
            adView = itemView.findViewById(R.id.nativeTemplateView);
            more = itemView.findViewById(R.id.more_layout);
            ad_card = itemView.findViewById(R.id.ad_card_view);

        }
    }

}
