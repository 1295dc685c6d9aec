/*
 * Fills a grid of trending tags, one item per TagRepresentation, each showing the tag text and a
 * poster image loaded from its URI. getView inflates a row only when no recycled view is given,
 * and stores its two child views in a ViewHolderItem set as the row's tag. Recycled rows reuse
 * that holder, so findViewById runs only once per inflated row.
 */
package brivinex.vidsgifs.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import brivinex.vidsgifs.R;
import brivinex.vidsgifs.data.TagRepresentation;

public class TagsAdapter extends ArrayAdapter<TagRepresentation> {
    private final LayoutInflater layoutInflater;
    private ArrayList<TagRepresentation> gfy;

    public TagsAdapter(Context context, ArrayList<TagRepresentation> tags) {
        // The resource id 0 is never used for inflating, since getView is overridden and inflates
        // grid_trending_item itself.
        super(context, 0, tags);
        layoutInflater = LayoutInflater.from(context);
        this.gfy = tags;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh row needs inflating and a holder; a recycled convertView already carries
        // its holder as its tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.grid_trending_item, null);

            ViewHolderItem viewHolderItem = new ViewHolderItem();
            viewHolderItem.image = convertView.findViewById(R.id.image);
            viewHolderItem.tag = convertView.findViewById(R.id.tagname);

            convertView.setTag(viewHolderItem);
        }

        // The item is taken from the list given to the constructor, so each row reflects the
        // list's current contents.
        TagRepresentation ti = getItem(position);

        initializeViews(ti, (ViewHolderItem) convertView.getTag());

        return convertView;
    }

    private void initializeViews(TagRepresentation ti, ViewHolderItem viewHolderItem) {
        viewHolderItem.tag.setText(ti.getTag());
        viewHolderItem.image.setImageURI(ti.getPoster());
    }

    class ViewHolderItem {
        SimpleDraweeView image;
        TextView tag;
    }
}
