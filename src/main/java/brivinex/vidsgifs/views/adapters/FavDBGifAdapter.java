/*
 * Binds a list of saved favourite GIF records to RecyclerView rows, each showing a Fresco image,
 * an optional title and date header, and buttons to download, open, unfavourite or share the GIF.
 * The adapter keeps the caller's list by reference. Removing an item through the confirmation
 * dialog deletes the database row first, then edits that same list and notifies the adapter. Each
 * bind wires fresh click listeners that capture the row's position, and rows at chosen positions
 * also start a native ad request into the row's ad card. Storage writes check the legacy write
 * permission only below API 33.
 */
package brivinex.vidsgifs.views.adapters;

import android.Manifest;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayList;

import brivinex.vidsgifs.R;
import brivinex.vidsgifs.data.Constants;
import brivinex.vidsgifs.data.Db;
import brivinex.vidsgifs.data.FavDBRepresentation;
import brivinex.vidsgifs.views.activities.MainActivity;

public class FavDBGifAdapter extends RecyclerView.Adapter<FavDBGifAdapter.ViewHolder> {
    /**
     * Held as a FragmentActivity rather than a plain Context because permission requests, the
     * dialog builder and activity starts all take it.
     */
    private FragmentActivity context;
    /**
     * Read once in the constructor, so changing the preference takes effect only when a new
     * adapter is built.
     */
    private final boolean showHeader;
    /**
     * The same list object the caller passed in, so removals made by the dialog change the
     * caller's list too.
     */
    private ArrayList<FavDBRepresentation> gfy;

    public FavDBGifAdapter(FragmentActivity activity, ArrayList<FavDBRepresentation> gfy) {
        this.context = activity;
        this.gfy = gfy;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        showHeader = sharedPreferences.getBoolean("app_list_item_header", false);

    }

    /**
     * Caches each inflated row's views; nativeAd holds the ad the row currently shows so it can be
     * destroyed when the row gets a new one.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView gifimage;
        LinearLayout download, play, fav, header, more;
        TextView title, time;
        ImageView favbutton;
        CardView ad_card;
        TemplateView adView;
        NativeAd nativeAd;

        public ViewHolder(View view) {
            super(view);
            gifimage = view.findViewById(R.id.post_image);
            download = view.findViewById(R.id.share_layout);
            play = view.findViewById(R.id.play_layout);
            fav = view.findViewById(R.id.fav_layout);
            favbutton = view.findViewById(R.id.action_fav);
            // Every row gets the filled star icon once, at creation, rather than on each bind.
            favbutton.setImageResource(R.drawable.ic_star_black_24dp);
            header = view.findViewById(R.id.header_layout);
            more = view.findViewById(R.id.more_layout);
            title = view.findViewById(R.id.title);
            time = view.findViewById(R.id.timestamp);
            ad_card = view.findViewById(R.id.ad_card_view);
            adView = view.findViewById(R.id.nativeTemplateView);

        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so all rows, ad rows included, use one layout, and the cast needs
        // that layout's root to be a FrameLayout.
        FrameLayout container = (FrameLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_gif, parent, false);
        // Replaces the inflated params so each row fills the width and sizes its height to its
        // content.
        container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(container);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Native ad at position 2 and at every tenth position after it
        if (position==2||(position>2&&position%10==0)) {
            loadAds(holder);
        } else {
            // Ad views must be hidden explicitly because a recycled holder may still show the card
            // from an earlier ad row; for example, position 12 (12 % 10 = 2) lands here.
            holder.ad_card.setVisibility(View.GONE);
            holder.adView.setVisibility(View.GONE);
        }
        holder.gifimage.setImageURI(gfy.get(position).getGiflink());
        if (showHeader){
            holder.header.setVisibility(View.VISIBLE);
            holder.title.setText(gfy.get(position).getTitle());
            // The stored date is a numeric string parsed as a long; a non-numeric value throws
            // NumberFormatException during bind.
            holder.time.setText(Constants.dateString(Long.parseLong(gfy.get(position).getDate())));
        }else{
            holder.header.setVisibility(View.GONE);
        }
        holder.gifimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The controller is absent until an image has been set, and the animatable stays
                // null for a still or not yet loaded image, so a tap then does nothing.
                if (holder.gifimage.getController() != null) {
                    Animatable animatable = holder.gifimage.getController().getAnimatable();
                    if (animatable != null) {
                        if (animatable.isRunning()) {
                            animatable.stop();
                        } else {
                            animatable.start();
                        }
                    }
                }
            }
        });

        holder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] permission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

                // From API 33 (TIRAMISU) the download starts without any permission check; below
                // that, the write permission must already be granted.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    if ((ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED)) {
                        // The saved file is named after the record's gfycat id plus .gif.
                        Constants.downloadFile(context, gfy.get(position).getGiflink(),
                                gfy.get(position).getGfycatid() + ".gif");
                    } else {
                        // If the permission is not granted, it is requested with code 11; if
                        // hasPermissions reports it as granted anyway, the user is sent to the
                        // app's settings page instead.
                        if (!Constants.hasPermissions(context, permission)) {
                            ActivityCompat.requestPermissions(context,
                                    permission, 11);
                        } else {
                            Constants.openAppDetails("You need to give this app read/write external storage permissions", context);
                        }
                    }
                } else {
                    Constants.downloadFile(context, gfy.get(position).getGiflink(),
                            gfy.get(position).getGfycatid() + ".gif");
                }
            }
        });
        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String link = gfy.get(position).getGiflink();
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(link));
                    // Sets the same URI again together with the image/gif type, so only viewers
                    // that accept that type are offered.
                    intent.setDataAndType(Uri.parse(link), "image/gif");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Reached when no installed app handles a GIF view intent.
                    Toast.makeText(context, "Install a image viewer", Toast.LENGTH_SHORT).show();
                }
            }
        });

        holder.fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes this adapter and the position captured at bind time; the dialog uses that
                // index to remove the item.
                displayalertDialog(context, FavDBGifAdapter.this, gfy, position);
            }
        });

        // A new popup is built on every bind and tied to this row's more button, replacing the
        // listener set by the previous bind.
        final ListPopupWindow listPopupWindow = new ListPopupWindow(context);
        setListPopWindowParams(holder, listPopupWindow);

        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                String link = gfy.get(position).getGiflink();
                // Indexes follow the order of the list array in setListPopWindowParams: 0 is Share
                // Gif, 1 is Share Link, 2 is Copy Link.
                switch (i) {
                    case 0:
                        String[] permission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // As for a download, the permission is checked only below API 33.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                || (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED)) {
                            Constants.downloadAndShareFile(context, link, gfy.get(position).getGfycatid() + ".gif", 1);
                        } else {
                            if (!Constants.hasPermissions(context, permission)) {
                                ActivityCompat.requestPermissions(context,
                                        permission, 11);
                            } else {
                                Constants.openAppDetails("You need to give this app read/write external storage permissions", context);
                            }
                        }
                        // The popup is dismissed even when only a permission request was made, so
                        // the user must reopen it after granting.
                        listPopupWindow.dismiss();
                        break;
                    case 1:
                        Constants.shareTextUrl(context, link, 1);
                        listPopupWindow.dismiss();
                        break;
                    case 2:
                        Constants.copytoClipBoard(context, link);
                        Toast.makeText(context, "Gif Link copied to clipboard", Toast.LENGTH_SHORT).show();
                        listPopupWindow.dismiss();
                        break;
                }
            }
        });

    }

    /**
     * Fills the popup with three fixed labels, anchors it to the more layout and makes that layout
     * open it on click.
     */
    private void setListPopWindowParams(final ViewHolder holder, final ListPopupWindow listPopupWindow) {
        String list[] = new String[]{"Share Gif", "Share Link", "Copy Link"};
        ListAdapter listAdapter = new ArrayAdapter<String>(context,
                R.layout.listpopupitem, list);
        listPopupWindow.setAdapter(listAdapter);
        listPopupWindow.setAnchorView(holder.more);
        // The width is in pixels, so the popup keeps the same pixel width on every screen density.
        listPopupWindow.setWidth(340);
        listPopupWindow.setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
        // A modal popup receives all touch and key input while it is shown.
        listPopupWindow.setModal(true);
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listPopupWindow.show();
            }
        });
    }


    /**
     * Asks before removing the favourite at pos from the table and from the adapter's list. The
     * video favourites share it.
     */
    static void displayalertDialog(FragmentActivity context, final RecyclerView.Adapter<?> adapter,
                                   final ArrayList<FavDBRepresentation> gfy, final int pos) {
        // Builds and shows the confirmation; nothing changes unless the positive button is
        // pressed.
        new MaterialDialog.Builder(context)
                .title("Remove from Favorites")
                .content("Are you sure you want to delete \"" + gfy.get(pos).getTitle() + "\" from Favorites?")
                .positiveText(android.R.string.yes)
                .negativeText(android.R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The database row is deleted before the list entry is removed, because
                        // the id is read from gfy at pos.
                        Db db = new Db(context);
                        db.openToWrite();
                        db.deleteDBrow(gfy.get(pos).getGfycatid());
                        db.close();
                        gfy.remove(pos);
                        adapter.notifyItemRemoved(pos);
                        // Rebinds the rows from pos onward so their click listeners capture their
                        // new, shifted positions; for example, removing index 1 from five items
                        // leaves four, and rows from index 1 are refreshed.
                        adapter.notifyItemRangeChanged(pos, gfy.size());
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Only closes the dialog; the list and the table stay unchanged.
                        dialog.cancel();
                    }
                }).show();
    }

    @Override
    public int getItemCount() {
        return gfy.size();
    }

    /**
     * Starts a fresh ad request on each bind of an ad row and shows the ad views at once, before
     * any ad arrives; the ad itself is attached later, in the loaded callback.
     */
    private void loadAds(final ViewHolder holder) {
        AdLoader adLoader = new AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000000")


                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // Uses the default template style, with no custom colours or fonts.
                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                        holder.adView.setStyles(styles);
                        holder.adView.setNativeAd(nativeAd);
                        // the ad the row showed before is done with
                        if (holder.nativeAd != null) {
                            holder.nativeAd.destroy();
                        }
                        // Kept so that the next ad loaded into this holder can destroy it.
                        holder.nativeAd = nativeAd;
                    }


                })

                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        // Clears a static flag on MainActivity, shared across all its instances,
                        // whenever an ad in any row is clicked.
                        MainActivity.change_fragment = false;
                    }
                }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
        holder.ad_card.setVisibility(View.VISIBLE);
        holder.adView.setVisibility(View.VISIBLE);
    }
}
