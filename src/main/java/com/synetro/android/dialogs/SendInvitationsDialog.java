/*
 * Builds the invite prompt from its Bundle arguments: onCreateDialog reads the cluster name,
 * banner paths and member list, shows the banner through setupBanner, lists pending members
 * through getPendingNames, and pre-fills the message. Answers leave only through
 * SendInvitationsEvent on the default EventBus. The EditText field is the one piece of state
 * shared between onCreateDialog and the Send listener.
 */
package com.synetro.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.events.SendInvitationsEvent;
import com.synetro.android.models.ClusterMember;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

/**
 * The "invite now" prompt for a cluster's pending members: the cluster's banner, the names of
 * the members still waiting for their invitation and an editable invitation message.
 * Send posts {@link SendInvitationsEvent} with SEND_INVITATIONS and the message; "not now", back
 * or a tap outside posts it with DISMISSED.
 */
public class SendInvitationsDialog extends DialogFragment {

    private static final String CLUSTER_NAME = "cluster_name";
    private static final String BANNER_URL = "banner_url";
    private static final String BANNER_ORIGINAL_ASSET_URL = "banner_original_asset_url";
    private static final String CLUSTER_MEMBERS = "cluster_members";

    /**
     * Set in onCreateDialog and read by the Send listener, so the message is taken at tap time and
     * includes the user's edits.
     */
    private EditText invitationMessage;

    /**
     * @param bannerOriginalAssetUrl a local file of the banner's original, shown instead of
     *                               bannerUrl when it exists.
     * @param bannerPhotoId          not needed here: the banner is shown from its URLs.
     * @param members                the cluster's members; the pending ones are listed.
     */
    public static SendInvitationsDialog newInstance(String clusterName, String bannerUrl, String bannerOriginalAssetUrl, String bannerPhotoId, ArrayList<ClusterMember> members) {
        SendInvitationsDialog dialog = new SendInvitationsDialog();

        Bundle args = new Bundle();
        args.putString(CLUSTER_NAME, clusterName);
        args.putString(BANNER_URL, bannerUrl);
        args.putString(BANNER_ORIGINAL_ASSET_URL, bannerOriginalAssetUrl);
        // bannerPhotoId is not stored. The list is read back with an unchecked cast in
        // onCreateDialog.
        args.putSerializable(CLUSTER_MEMBERS, members);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String clusterName = args.getString(CLUSTER_NAME);
        // A null list is passed on to getPendingNames, which returns an empty string for it, so
        // the format argument is never null.
        ArrayList<ClusterMember> members = (ArrayList<ClusterMember>) args.getSerializable(CLUSTER_MEMBERS);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_send_invitations, null);
        setupBanner((ImageView) view.findViewById(R.id.dialog_invitations_banner),
                args.getString(BANNER_URL), args.getString(BANNER_ORIGINAL_ASSET_URL));

        TextView membersText = (TextView) view.findViewById(R.id.dialog_invitations_members);
        membersText.setText(getString(R.string.dialog_send_invitations_members, getPendingNames(members)));

        // A recreated dialog gets back the text the user had typed, after this default is set.
        invitationMessage = (EditText) view.findViewById(R.id.dialog_invitations_message);
        invitationMessage.setText(getString(R.string.default_invite_message, clusterName));

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_send_invitations_title, clusterName))
                .setView(view)
                .setPositiveButton(R.string.dialog_send_invitations_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read when the button is tapped, not when the dialog is built, so edits
                        // made after the dialog opened are sent.
                        String message = invitationMessage.getText().toString();
                        EventBus.getDefault().post(new SendInvitationsEvent(SendInvitationsEvent.Action.SEND_INVITATIONS, message));
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_send_invitations_not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This path posts DISMISSED itself. A button tap dismisses the dialog
                        // rather than cancelling it, so onCancel does not post a second event.
                        postDismissed();
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // super.onCancel runs first. The event carries a null message because nothing is sent.
        postDismissed();
    }

    private void postDismissed() {
        EventBus.getDefault().post(new SendInvitationsEvent(SendInvitationsEvent.Action.DISMISSED, null));
    }

    private void setupBanner(ImageView banner, String bannerUrl, String bannerOriginalAssetUrl) {
        // The local file is used only when the path is non-null and the file exists on disk.
        // Otherwise the remote URL is used, so a deleted local copy falls back to the URL without
        // an error.
        if (bannerOriginalAssetUrl != null && new File(bannerOriginalAssetUrl).exists()) {
            Picasso.with(getActivity()).load(new File(bannerOriginalAssetUrl)).fit().centerCrop().into(banner);
        } else if (bannerUrl != null) {
            Picasso.with(getActivity()).load(bannerUrl).fit().centerCrop().into(banner);
        } else {
            // With neither source, the banner view is removed from the layout instead of showing
            // an empty image.
            banner.setVisibility(View.GONE);
        }
    }

    /**
     * @return the pending members' names, separated by commas.
     */
    private static String getPendingNames(ArrayList<ClusterMember> members) {
        if (members == null) {
            return "";
        }

        StringBuilder names = new StringBuilder();
        for (ClusterMember member : members) {
            if (!member.isPending()) {
                continue;
            }

            String name = null;
            if (member.getNames() != null) {
                name = member.getNames().getFullName();
            }
            // The name falls back from full name to email to phone. A member whose names object
            // has a null full name still reaches the email check.
            if (name == null) {
                name = member.getEmail() != null ? member.getEmail() : member.getPhone();
            }
            if (name == null) {
                // A pending member with no name, email or phone is left out entirely rather than
                // shown blank.
                continue;
            }

            // The separator goes before every name but the first: names A, B and C give "A, B, C"
            // with no trailing comma.
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(name);
        }

        return names.toString();
    }
}
