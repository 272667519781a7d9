/*
 * Robolectric tests for the cluster's photo grid, the second tab of the cluster detail, which lays
 * posts out as rows of cells and opens the slider on a tap. openGrid opens the Family feed and
 * switches tabs, and cells flattens the rows into post ids so that the order can be compared as
 * one string. The sort test checks that a chosen order holds through a drag during loading and
 * through a later refresh.
 */
package com.synetro.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.synetro.android.AppTestCase;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.PhotoSliderActivity;
import com.synetro.android.events.RefreshClusterPhotosEvent;
import com.synetro.android.models.ClusterPost;

import de.greenrobot.event.EventBus;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Test;

public class PhotoFluidLayoutFragmentTest extends AppTestCase {

    static PhotoFluidLayoutFragment openGrid(ClustersActivity activity) throws Exception {
        openFeed(activity, "Family");
        ClusterDetailFragment detail = find(activity, ClusterDetailFragment.class);
        detail.getView().findViewById(R.id.second_tab).performClick();
        // More than one row means at least one row of posts has loaded after the leading row.
        waitFor(() -> tab(detail) instanceof PhotoFluidLayoutFragment && list(tab(detail)).getAdapter().getCount() > 1);
        return (PhotoFluidLayoutFragment) tab(detail);
    }

    /** The post ids of the grid, row by row. */
    static ArrayList<String> cells(PhotoFluidLayoutFragment grid) {
        ListView list = list(grid);
        ArrayList<String> ids = new ArrayList<String>();
        // Index 0 is skipped because it holds no posts; every other item is the list of posts in
        // that row.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            for (ClusterPost post : (ArrayList<ClusterPost>) list.getAdapter().getItem(i)) {
                ids.add(post.getId());
            }
        }
        return ids;
    }

    @Test
    public void gridShowsRowsAndATapOpensTheSlider() throws Exception {
        ClustersActivity activity = startApp().get();
        PhotoFluidLayoutFragment grid = openGrid(activity);
        assertEquals("Photos & Videos", text(activity.getActionBar().getCustomView(), R.id.actionbar_title));
        assertEquals("[p9, p8, p7, p6, p3, p2, p1]", cells(grid).toString());

        // one cell per row on this screen: the third row holds p7
        ListView list = list(grid);
        // Selecting position 3 makes p7's row the first child, so photo1 of child 0 is p7's cell.
        list.setSelection(3);
        waitFor(() -> list.getFirstVisiblePosition() == 3);
        list.getChildAt(0).findViewById(R.id.photo1).performClick();
        Intent slider = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoSliderActivity.class.getName(), slider.getComponent().getClassName());
        ArrayList<String> ids = (ArrayList<String>) slider.getSerializableExtra("cluster_photo_ids");
        assertEquals("p7", ids.get(slider.getIntExtra("photo_index", -1)));
        assertEquals("c1", slider.getStringExtra("cluster_id"));
    }

    @Test
    public void sortReloadsTheGridAndARefreshKeepsTheSort() throws Exception {
        ClustersActivity activity = startApp().get();
        PhotoFluidLayoutFragment grid = openGrid(activity);

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        assertEquals("[Upload time, Photographer, Time taken, Most liked, Cancel]", labels(grid.getFragmentManager(), "ListDialog").toString());
        // The drag below runs while the sorted posts load; the grid must still end up in the new
        // order.
        choose(grid.getFragmentManager(), "ListDialog", "Photographer");
        // a finger drags the grid at once, while the new order loads
        ListView list = list(grid);
        long at = SystemClock.uptimeMillis();
        int y = list.getHeight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(at, at + i * 10, MotionEvent.ACTION_MOVE, 100, y - i * 60, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(at, at + 60, MotionEvent.ACTION_UP, 100, y - 300, 0));
        // Alex, Jordan, Priya, Sam; each newest first
        waitFor(() -> "[p7, p3, p6, p1, p8, p2, p9]".equals(cells(grid).toString()));
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        // Cancel closes the dialog and leaves the photographer sort in place.
        choose(grid.getFragmentManager(), "ListDialog", "Cancel");

        // Jordan uploads a photo; the refresh asks for as many posts as are shown
        String id = serverPost("clusters/c1/photos?type=thumbnail", "u2", Files.readAllBytes(Paths.get("stubs/server/media/teal.jpg")))
                .get("photo").get("id").asText();
        // The refresh reloads seven posts in the kept sort, so Jordan's new photo lands before p6
        // in his group and p9, last in that order, drops out.
        EventBus.getDefault().post(new RefreshClusterPhotosEvent(1));
        waitFor(() -> cells(grid).contains(id));
        assertEquals("[p7, p3, " + id + ", p6, p1, p8, p2]", cells(grid).toString());
    }
}
