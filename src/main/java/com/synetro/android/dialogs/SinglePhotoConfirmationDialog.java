/*
 * Builds a two-button AlertDialog whose Bundle arguments carry the texts, a request code and a
 * post id, so the fragment can be recreated with the same content. Both buttons post the same
 * event type, differing only in the SelectedButton value. A subscriber can therefore act on the
 * photo the question was about without keeping its own record of it.
 */
package com.synetro.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.synetro.android.events.ConfirmationButtonClickedEvent.SelectedButton;
import com.synetro.android.events.SinglePhotoConfirmationButtonClickedEvent;

import de.greenrobot.event.EventBus;

/**
 * A confirmation about one photo: a message with a positive and a negative button. A tap posts
 * {@link SinglePhotoConfirmationButtonClickedEvent} with the button, the request code and the
 * photo id, then dismisses.
 */
public class SinglePhotoConfirmationDialog extends DialogFragment {

    private static final String MESSAGE = "message";
    private static final String POSITIVE_TEXT = "positive_text";
    private static final String NEGATIVE_TEXT = "negative_text";
    private static final String CLUSTER_PHOTO_ID = "cluster_photo_id";
    private static final String REQUEST_CODE = "request_code";

    public static SinglePhotoConfirmationDialog newInstance(String message, String positiveText, String negativeText, String clusterPhotoId, int requestCode) {
        SinglePhotoConfirmationDialog dialog = new SinglePhotoConfirmationDialog();

        Bundle args = new Bundle();
        args.putString(MESSAGE, message);
        args.putString(POSITIVE_TEXT, positiveText);
        args.putString(NEGATIVE_TEXT, negativeText);
        args.putString(CLUSTER_PHOTO_ID, clusterPhotoId);
        args.putInt(REQUEST_CODE, requestCode);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int requestCode = args.getInt(REQUEST_CODE);
        // Both values are read once and captured by the listeners. With request code 3 and id p1,
        // a negative tap posts (NEGATIVE_BUTTON, 3, p1).
        final String clusterPhotoId = args.getString(CLUSTER_PHOTO_ID);

        // No title is set and onCancel is not overridden, so back or a tap outside closes the
        // dialog without posting any event.
        return new AlertDialog.Builder(getActivity())
                .setMessage(args.getString(MESSAGE))
                .setPositiveButton(args.getString(POSITIVE_TEXT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new SinglePhotoConfirmationButtonClickedEvent(SelectedButton.POSITIVE_BUTTON, requestCode, clusterPhotoId));
                        // The event is posted before dismiss, so it still goes out even though the
                        // fragment is then removed.
                        dismiss();
                    }
                })
                .setNegativeButton(args.getString(NEGATIVE_TEXT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new SinglePhotoConfirmationButtonClickedEvent(SelectedButton.NEGATIVE_BUTTON, requestCode, clusterPhotoId));
                        dismiss();
                    }
                })
                .create();
    }
}
