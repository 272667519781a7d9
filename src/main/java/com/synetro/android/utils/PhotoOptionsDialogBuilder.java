package com.synetro.android.utils;

import android.content.res.Resources;

import com.synetro.android.R;
import com.synetro.android.dialogs.ListDialog;
import com.synetro.android.models.ClusterPost;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Builds the options dialog of a post: the rows its permissions allow, then save and cancel.
 * The dialog posts an ActionSelectedEvent with the caller id and the chosen row's value.
 */
public class PhotoOptionsDialogBuilder {

    /**
     * The actions offered for a post. FLAG_PHOTO stands for flag and unflag alike.
     */
    public enum PhotoOptions {
        DELETE_PHOTO, FLAG_PHOTO, SAVE_PHOTO, SAVE_VIDEO, SET_PHOTO
    }

    private static final String VIDEO_KIND = "v";

    private final String callerId;
    private final ArrayList<String> permissions;
    private final boolean hasFlagged;
    private final String kind;
    private final Resources resources;

    /**
     * @param callerId    Comes back in the ActionSelectedEvent.
     * @param permissions The viewer's permission strings on the post; may be null (none).
     * @param hasFlagged  Whether the viewer has flagged the post: the flag row then reads unflag.
     * @param kind        The post's kind; "v" (video) offers save video instead of save photo.
     */
    public PhotoOptionsDialogBuilder(String callerId, ArrayList<String> permissions, boolean hasFlagged,
                                     String kind, Resources resources) {
        this.callerId = callerId;
        this.permissions = permissions != null ? permissions : new ArrayList<String>();
        this.hasFlagged = hasFlagged;
        this.kind = kind;
        this.resources = resources;
    }

    public ListDialog build() {
        LinkedHashMap<String, Enum<?>> options = new LinkedHashMap<String, Enum<?>>();

        if (permissions.contains(ClusterPost.ClusterPhotoPermissions.DELETE.getValue())) {
            options.put(resources.getString(R.string.photo_option_delete), PhotoOptions.DELETE_PHOTO);
        }
        if (permissions.contains(ClusterPost.ClusterPhotoPermissions.FLAG.getValue())) {
            int flagLabel = hasFlagged ? R.string.photo_option_unflag : R.string.photo_option_flag;
            options.put(resources.getString(flagLabel), PhotoOptions.FLAG_PHOTO);
        }
        if (permissions.contains(ClusterPost.ClusterPhotoPermissions.SET_BANNER.getValue())) {
            options.put(resources.getString(R.string.photo_option_set_cover), PhotoOptions.SET_PHOTO);
        }
        if (VIDEO_KIND.equals(kind)) {
            options.put(resources.getString(R.string.photo_option_save_video), PhotoOptions.SAVE_VIDEO);
        } else {
            options.put(resources.getString(R.string.photo_option_save_photo), PhotoOptions.SAVE_PHOTO);
        }
        // Both callers take PhotoDownloader.SavePhotoOptions.CANCEL as the do-nothing answer
        // (they also offer it in their save dialog), so the cancel row needs no constant here.
        options.put(resources.getString(R.string.cancel), PhotoDownloader.SavePhotoOptions.CANCEL);

        return ListDialog.newInstance(options, callerId, 0);
    }
}
