package com.synetro.android.events;

/**
 * Posted after a comment was added to or deleted from a post.
 */
public class CommentsModifiedEvent {

    private final boolean isCommentAdded;
    private final String photoId;
    private final String commentId;
    private final String commentText;

    /**
     * @param isCommentAdded true when added, false when deleted
     * @param commentId      the comment's id; may be null for an added comment
     */
    public CommentsModifiedEvent(boolean isCommentAdded, String photoId, String commentId, String commentText) {
        this.isCommentAdded = isCommentAdded;
        this.photoId = photoId;
        this.commentId = commentId;
        this.commentText = commentText;
    }

    public boolean isCommentAdded() {
        return isCommentAdded;
    }

    public String getPhotoId() {
        return photoId;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getCommentText() {
        return commentText;
    }
}
