package com.synetro.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.synetro.android.R;
import com.synetro.android.adapters.CommentsAdapter;
import com.synetro.android.utils.CropCircleTransformation;
import com.squareup.picasso.Picasso;

/**
 * The comments of one post inside SinglePhotoFragment's child_fragment_container: the list, and
 * an input to add a comment when commenting is allowed. A long press on one of the user's own
 * comments offers to delete it. After a change it posts CommentsModifiedEvent and
 * ReloadPhotoInformationEvent (see {@link CommentsAdapter}). The close button removes it from its
 * FragmentManager.
 */
public class PhotoCommentsFragment extends Fragment {

    private static final String CLUSTER_PHOTO_ID = "cluster_photo_id";
    private static final String UPLOADER_AVATAR_URL = "uploader_avatar_url";
    private static final String SHOULD_ALLOW_COMMENTING = "should_allow_commenting";

    /**
     * @param clusterId             not needed here: comments are addressed by the post id alone.
     * @param uploaderAvatarUrl     the post uploader's small avatar for the header; empty or null
     *                              shows none.
     * @param shouldAllowCommenting show the input; without it the comments are read-only.
     */
    public static PhotoCommentsFragment newInstance(String clusterId, String clusterPhotoId, String uploaderAvatarUrl, boolean shouldAllowCommenting) {
        PhotoCommentsFragment fragment = new PhotoCommentsFragment();

        Bundle args = new Bundle();
        args.putString(CLUSTER_PHOTO_ID, clusterPhotoId);
        args.putString(UPLOADER_AVATAR_URL, uploaderAvatarUrl);
        args.putBoolean(SHOULD_ALLOW_COMMENTING, shouldAllowCommenting);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.comment_card, container, false);

        String uploaderAvatarUrl = args.getString(UPLOADER_AVATAR_URL);
        if (uploaderAvatarUrl != null && uploaderAvatarUrl.length() > 0) {
            ImageView uploaderAvatar = (ImageView) view.findViewById(R.id.comments_uploader_avatar);
            uploaderAvatar.setVisibility(View.VISIBLE);
            Picasso.with(getActivity()).load(uploaderAvatarUrl).placeholder(R.drawable.ic_empty_avatar)
                    .transform(new CropCircleTransformation(uploaderAvatarUrl)).into(uploaderAvatar);
        }

        CommentsAdapter commentsAdapter = new CommentsAdapter(getActivity(), args.getString(CLUSTER_PHOTO_ID));
        commentsAdapter.bind(view, args.getBoolean(SHOULD_ALLOW_COMMENTING));

        view.findViewById(R.id.comments_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        return view;
    }

    /**
     * Hides the keyboard and removes this fragment from its manager, sliding it out.
     */
    private void close() {
        if (getView() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(0, R.anim.slide_out_down)
                    .remove(this)
                    .commit();
        }
    }
}
