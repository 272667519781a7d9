package com.synetro.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.synetro.android.events.ActionSelectedEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A list of options: the map's keys are the row labels, in the map's order. Picking a row posts
 * {@link ActionSelectedEvent} with the caller id and the row's enum value, then dismisses.
 */
public class ListDialog extends DialogFragment {

    private static final String OPTIONS = "options";
    private static final String CALLER_ID = "caller_id";
    private static final String CURRENT_OPTION = "current_option";

    /**
     * @param options       row labels mapped to the values to post, in display order.
     * @param currentOption the label to mark as selected, or null. The event's caller id is null.
     */
    public static ListDialog newInstance(Map<String, Enum<?>> options, String currentOption) {
        return create(options, null, currentOption);
    }

    /**
     * @param options  row labels mapped to the values to post, in display order.
     * @param callerId the caller id the event carries, so the caller can tell its own dialogs apart.
     * @param unused   not used (the callers pass 0).
     */
    public static ListDialog newInstance(Map<String, Enum<?>> options, String callerId, int unused) {
        return create(options, callerId, null);
    }

    private static ListDialog create(Map<String, Enum<?>> options, String callerId, String currentOption) {
        ListDialog dialog = new ListDialog();

        Bundle args = new Bundle();
        // A LinkedHashMap keeps the order and is Serializable, so the options survive recreation.
        args.putSerializable(OPTIONS, new LinkedHashMap<String, Enum<?>>(options));
        args.putString(CALLER_ID, callerId);
        args.putString(CURRENT_OPTION, currentOption);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Map<String, Enum<?>> options = (Map<String, Enum<?>>) args.getSerializable(OPTIONS);
        final String callerId = args.getString(CALLER_ID);
        String currentOption = args.getString(CURRENT_OPTION);

        final String[] labels = options.keySet().toArray(new String[options.size()]);
        final ArrayList<Enum<?>> values = new ArrayList<Enum<?>>(options.values());

        int checkedItem = -1;
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals(currentOption)) {
                checkedItem = i;
            }
        }

        DialogInterface.OnClickListener onRowClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EventBus.getDefault().post(new ActionSelectedEvent(callerId, values.get(which)));
                dismiss();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (checkedItem >= 0) {
            builder.setSingleChoiceItems(labels, checkedItem, onRowClicked);
        } else {
            builder.setItems(labels, onRowClicked);
        }

        return builder.create();
    }
}
