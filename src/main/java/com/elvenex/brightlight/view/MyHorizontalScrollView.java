/*
 * Turns a GalleryAdapter into a fixed row of views inside this scroll view and forwards each item
 * tap, with its position, to a single listener.
 */
package com.elvenex.brightlight.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import net.calteno.GalleryAdapter;

/**
 * Lays a GalleryAdapter's item views in one scrolling row and reports taps on them.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final LinearLayout row;
    private OnItemClickListener itemClickListener;

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // HorizontalScrollView takes a single direct child, so every item goes into this row.
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setAdapter(GalleryAdapter adapter) {
        // Each call rebuilds the row from scratch, creating every item anew with no recycled view.
        row.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied into a final local so each handler reports its own index; the third item
            // reports 2.
            final int position = i;
            final View item = adapter.getView(i, null, row);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at tap time, so a listener set after setAdapter still gets clicks, and
                    // with none set taps are ignored.
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(item, position);
                    }
                }
            });
            row.addView(item);
        }
    }
}
