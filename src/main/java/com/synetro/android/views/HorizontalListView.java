/*
 * Lays out every adapter view left to right in a horizontal LinearLayout inside a scroller and
 * rebuilds the row whenever the adapter reports a change. viewTypes runs parallel to the
 * container's children: entry i is the view type of child i, and each add or remove on one is
 * mirrored on the other. setAdapter moves the observer to the new adapter and clears both lists
 * before populate. onChanged repopulates in place with reuse, while onInvalidated clears first, so
 * nothing is reused.
 */
package com.synetro.android.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A small horizontal list: it lays out the adapter's views left to right in a horizontal
 * scroller. When the adapter's data changes, the views already shown are passed back to the
 * adapter as convertViews (position by position, when the view type matches).
 */
public class HorizontalListView extends HorizontalScrollView {

    /**
     * The scroller's only direct child; its WRAP_CONTENT width lets it grow past the screen so the
     * scroller can scroll.
     */
    private final LinearLayout container;
    /**
     * Kept in step with the container's children so populate can tell whether an existing child
     * suits a position's view type.
     */
    private final ArrayList<Integer> viewTypes = new ArrayList<Integer>();
    private ListAdapter adapter;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            // Clearing first means populate finds no children, so every view is created fresh.
            removeAllItemViews();
            populate();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the adapter's views. The views of a previous adapter are dropped, not reused.
     */
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // Without this, the old adapter's changes would still repopulate this view.
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }

        this.adapter = adapter;
        // Types recorded for the old adapter mean nothing for the new one, so its children are
        // dropped.
        removeAllItemViews();

        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }

        populate();
        scrollTo(0, 0);
    }

    private void removeAllItemViews() {
        container.removeAllViews();
        viewTypes.clear();
    }

    private void populate() {
        // With no adapter the count is 0: the loop is skipped and the trim loop below removes
        // every child.
        int count = adapter == null ? 0 : adapter.getCount();

        for (int position = 0; position < count; position++) {
            int viewType = adapter.getItemViewType(position);
            View convertView = null;
            // Example: children with types [0, 1, 0], and position 1 now wants type 0, so getView
            // gets a null convertView.
            if (position < container.getChildCount() && viewTypes.get(position) == viewType) {
                convertView = container.getChildAt(position);
            }

            View child = adapter.getView(position, convertView, container);

            // When the adapter returned the convertView itself, it is already in place; otherwise
            // the child at this position is replaced, or appended past the end.
            if (child != convertView) {
                if (position < container.getChildCount()) {
                    container.removeViewAt(position);
                    viewTypes.remove(position);
                }
                container.addView(child, position);
                viewTypes.add(position, viewType);
            }
        }

        // Drops children left from a longer list: with 5 children and a count of 3, index 3 is
        // removed twice.
        while (container.getChildCount() > count) {
            container.removeViewAt(count);
            viewTypes.remove(count);
        }
    }
}
