package com.synetro.android.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synetro.android.R;
import com.synetro.android.utils.ViewUtils;

import de.greenrobot.event.EventBus;

/**
 * Base of the sub-screens that the activity lays over the list or a cluster (add people, post a
 * note, a profile, member settings). It inflates its own frame (fragment_tablet) and puts the
 * subclass's view from {@link #getSubView()} into child_fragment_container. On phones the native
 * action bar shows the screen's title; on big tablets the dialog header shows instead.
 * It does not register on the EventBus: subclasses that handle events register themselves.
 */
public abstract class TabletFragment extends Fragment {

    /**
     * A translucent black laid over the screen below when the background is darkened.
     */
    private static final int DARKENED_BACKGROUND_COLOR = 0x99000000;

    /**
     * The hosting Activity, set in onAttach so getSubView can use it.
     */
    protected Context context;
    /**
     * Set at the start of onActivityCreated.
     */
    protected Resources resources;
    /**
     * Set here, before any subclass onCreate, because subclasses register on it or post from
     * getSubView.
     */
    protected EventBus eventBus = EventBus.getDefault();
    /**
     * String id of the action-bar title shown on phones; 0 leaves the title empty.
     */
    protected int actionbarTitleResource;
    /**
     * True when the screen was attached directly over other content, which shows through darkened.
     */
    protected boolean shouldDarkenBackground;
    /**
     * True when the darkening was done or is not wanted.
     */
    protected boolean hasDarkened;
    /**
     * The tablet dialog header, set in setupTabletUI.
     */
    protected View dialogActionbarContainer;

    /**
     * @return the screen's own view, placed inside child_fragment_container
     */
    protected abstract View getSubView();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tablet, container, false);

        ViewGroup childContainer = (ViewGroup) view.findViewById(R.id.child_fragment_container);
        View subView = getSubView();
        if (subView != null) {
            // The sub view is inflated without a parent, so it gets its size here.
            childContainer.addView(subView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // The flags are set by the subclasses' onCreate, which has run by now.
        if (shouldDarkenBackground && !hasDarkened) {
            view.setBackgroundColor(DARKENED_BACKGROUND_COLOR);
            hasDarkened = true;
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        resources = getResources();

        // Both hooks run here, so whatever a subclass does after super (for example hiding the
        // action bar) is not undone later.
        if (resources.getBoolean(R.bool.isBigTablet)) {
            setupTabletUI();
        } else {
            setupActionbar();
        }
    }

    /**
     * Tablets: shows the dialog header.
     */
    protected void setupTabletUI() {
        dialogActionbarContainer = getView().findViewById(R.id.dialog_actionbar_container);
        dialogActionbarContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Phones: shows the action bar with this screen's title and moves the content below it.
     */
    protected void setupActionbar() {
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.show();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        if (actionbarTitleResource != 0) {
            actionBar.setTitle(actionbarTitleResource);
        } else {
            actionBar.setTitle(null);
        }

        getView().findViewById(R.id.child_fragment_container).setPadding(0, ViewUtils.getActionbarHeight(getActivity()), 0, 0);
    }
}
