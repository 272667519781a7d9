package com.synetro.android.models.validators;

import com.synetro.android.models.ClusterPost;

/**
 * Checks on a {@link ClusterPost} for drawing it.
 */
public class ClusterPostValidator {

    private static final String KIND_TEXT = "t";

    private ClusterPostValidator() {
    }

    /**
     * A text-only post (a note): kind "t" with overlay text. True implies a non-null overlay and
     * text.
     */
    public static boolean isTextPost(ClusterPost post) {
        return post != null
                && KIND_TEXT.equals(post.getKind())
                && post.getOverlay() != null
                && post.getOverlay().getText() != null;
    }

    /**
     * A post with non-empty overlay text to draw. True implies a non-null overlay.
     */
    public static boolean hasOverlay(ClusterPost post) {
        return post != null
                && post.getOverlay() != null
                && post.getOverlay().getText() != null
                && !post.getOverlay().getText().isEmpty();
    }
}
