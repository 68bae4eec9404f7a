/*
 * Builds the rows of an image-and-label gallery from two parallel lists, holding one drawable
 * resource id and one label per position; the count comes from the image list. getView inflates a
 * row once, stores a ViewHolder with the row's two child views in its tag, and on reuse only
 * rebinds. The row at the selected position gets a highlight background.
 */
package net.calteno;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvenex.BrightLight.R;

import java.util.List;

public class GalleryAdapter{
    /**
     * Starts at 0, so the first row is highlighted until setSelectedPosition changes it.
     */
    private int mSelectedPosition;

    /**
     * This affects only views built or rebound through getView after the call. Nothing here
     * redraws existing views.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.mSelectedPosition = selectedPosition;
    }

    private Context mContext;
    private LayoutInflater mInflater;
    private List<Integer> mImageIds;
    private List<String> mLabels;

    public GalleryAdapter(Context context, List<Integer> imageIds, List<String> labels)
    {
        mContext = context;
        mLabels = labels;
        mInflater = LayoutInflater.from(context);
        mImageIds = imageIds;
    }

    public int getCount()
    {
        // The label list must have at least this many entries, or getView throws for the missing
        // positions.
        return mImageIds.size();
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;

        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(
                    R.layout.activity_index_gallery_item, parent,
                    false);
            viewHolder.icon = convertView
                    .findViewById(R.id.id_index_gallery_item_image);
            viewHolder.label = convertView
                    .findViewById(R.id.id_index_gallery_item_text);
            convertView.setTag(viewHolder);

        }
        else
        {
            // A recycled row keeps its holder in its tag, so the findViewById lookups are not
            // repeated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.icon.setImageResource(mImageIds.get(position));

        viewHolder.label.setText(mLabels.get(position));

        // Only the selected position gets the highlight background; a recycled view loses it.
        if (position == mSelectedPosition) {
            /*设置选中项的背景*/
            convertView.setBackgroundResource(R.drawable.led_shine_click_bg);
        } else {
            convertView.setBackground(null);
        }

        return convertView;
    }

    /**
     * Non-static inner class; its private constructor leaves creation to getView.
     */
    class ViewHolder
    {
        ImageView icon;
        TextView label;

        private ViewHolder() {}
    }

}
