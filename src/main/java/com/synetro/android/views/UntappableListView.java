package com.synetro.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose first row is a transparent padding row laid over the views behind the list
 * (the cluster banner and its tabs). While that first row is visible, a touch that starts above
 * its bottom is not taken by the list, so it reaches the views behind. Other touches go to the
 * list as usual.
 */
public class UntappableListView extends ListView {

    private boolean areListControlsHidden = false;
    private int firstVisibleItem = 0;
    private int bottomOffset = 0;

    public UntappableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param hidden true when the list is short. Then the empty space below its last row passes
     *               touches through as well, since there is no row there to tap.
     */
    public void setAreListControlsHidden(boolean hidden) {
        areListControlsHidden = hidden;
    }

    /**
     * @param position the adapter position of the first visible row.
     */
    public void setFirstVisibleItem(int position) {
        firstVisibleItem = position;
    }

    /**
     * @param px the bottom of the first row (the transparent padding row), in this view's
     *           coordinates.
     */
    public void setBottomOffset(int px) {
        bottomOffset = px;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Declining the down event hands the whole gesture to the views behind the list.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && isUntappable(ev.getY())) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isUntappable(float y) {
        if (firstVisibleItem == 0 && y < bottomOffset) {
            return true;
        }

        if (areListControlsHidden) {
            int childCount = getChildCount();
            if (childCount == 0) {
                return true;
            }
            View lastChild = getChildAt(childCount - 1);
            return getLastVisiblePosition() == getCount() - 1 && y > lastChild.getBottom();
        }

        return false;
    }
}
