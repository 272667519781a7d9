/*
 * Builds a two-button AlertDialog from arguments kept in a Bundle, so the texts and request code
 * survive the fragment being recreated. Callers listen on the default EventBus and use the request
 * code to tell which confirmation answered. The dialog keeps no state beyond its arguments.
 */
package com.synetro.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.events.ConfirmationButtonClickedEvent.SelectedButton;

import de.greenrobot.event.EventBus;

/**
 * A message (and an optional title) with a positive and a negative button. A tap posts
 * {@link ConfirmationButtonClickedEvent} with the button and the request code, then dismisses.
 */
public class ConfirmationDialog extends DialogFragment {

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String POSITIVE_TEXT = "positive_text";
    private static final String NEGATIVE_TEXT = "negative_text";
    private static final String REQUEST_CODE = "request_code";

    public static ConfirmationDialog newInstance(String title, String message, String positiveText, String negativeText, int requestCode) {
        ConfirmationDialog dialog = new ConfirmationDialog();

        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(POSITIVE_TEXT, positiveText);
        args.putString(NEGATIVE_TEXT, negativeText);
        args.putInt(REQUEST_CODE, requestCode);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Form without a title: it passes null, which onCreateDialog checks before calling setTitle,
     * so no title is shown.
     */
    public static ConfirmationDialog newInstance(String message, String positiveText, String negativeText, int requestCode) {
        return newInstance(null, message, positiveText, negativeText, requestCode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Read once and captured as final so both button listeners post the same code. newInstance
        // always sets this key.
        final int requestCode = args.getInt(REQUEST_CODE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(args.getString(MESSAGE))
                .setPositiveButton(args.getString(POSITIVE_TEXT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new ConfirmationButtonClickedEvent(SelectedButton.POSITIVE_BUTTON, requestCode));
                        // The event is posted before dismiss, so it still goes out even though the
                        // fragment is then removed. With request code 7, a positive tap posts
                        // (POSITIVE_BUTTON, 7).
                        dismiss();
                    }
                })
                .setNegativeButton(args.getString(NEGATIVE_TEXT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new ConfirmationButtonClickedEvent(SelectedButton.NEGATIVE_BUTTON, requestCode));
                        dismiss();
                    }
                });

        String title = args.getString(TITLE);
        // Only a non-null title is set. An empty string passes this check and is set as the title.
        if (title != null) {
            builder.setTitle(title);
        }

        return builder.create();
    }
}
