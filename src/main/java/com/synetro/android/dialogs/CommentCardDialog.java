package com.synetro.android.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.synetro.android.R;
import com.synetro.android.adapters.CommentsAdapter;

/**
 * The comments of one post, in a dialog: the list, and an input to add a comment when commenting
 * is allowed. A long press on one of the user's own comments offers to delete it. After a change
 * it posts CommentsModifiedEvent and ReloadPhotoInformationEvent (see {@link CommentsAdapter}).
 */
public class CommentCardDialog extends DialogFragment {

    private static final String CLUSTER_PHOTO_ID = "cluster_photo_id";
    private static final String SHOULD_SHOW_KEYBOARD = "should_show_keyboard";
    private static final String SHOULD_ALLOW_COMMENTING = "should_allow_commenting";

    /**
     * @param shouldShowKeyboard    focus the input and show the keyboard when the dialog opens.
     * @param shouldAllowCommenting show the input; without it the comments are read-only.
     */
    public static CommentCardDialog newInstance(String clusterPhotoId, boolean shouldShowKeyboard, boolean shouldAllowCommenting) {
        CommentCardDialog dialog = new CommentCardDialog();

        Bundle args = new Bundle();
        args.putString(CLUSTER_PHOTO_ID, clusterPhotoId);
        args.putBoolean(SHOULD_SHOW_KEYBOARD, shouldShowKeyboard);
        args.putBoolean(SHOULD_ALLOW_COMMENTING, shouldAllowCommenting);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.comment_card, container, false);

        CommentsAdapter commentsAdapter = new CommentsAdapter(getActivity(), args.getString(CLUSTER_PHOTO_ID));
        commentsAdapter.bind(view, args.getBoolean(SHOULD_ALLOW_COMMENTING));

        view.findViewById(R.id.comments_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null || getView() == null) {
            return;
        }

        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Bundle args = getArguments();
        if (args.getBoolean(SHOULD_SHOW_KEYBOARD) && args.getBoolean(SHOULD_ALLOW_COMMENTING)) {
            getView().findViewById(R.id.comment_input).requestFocus();
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
}
