/*
 * Lists one post's comments with their authors' names and avatars, and lets the signed-in user add
 * comments and delete their own. bind finds the views and wires them, then loadComments fetches
 * the comments together with an id-to-user map, which getView uses to resolve each row's author. A
 * successful add reloads the whole list, while a successful delete removes the comment locally.
 * The send button's enabled state is also the in-flight flag that stops a second post.
 */
package com.synetro.android.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.api.AddCommentRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.DeleteCommentRequest;
import com.synetro.android.api.GetPhotoCommentsRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.CommentsModifiedEvent;
import com.synetro.android.events.ReloadPhotoInformationEvent;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.Comment;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.PhotoCommentsResponse;
import com.synetro.android.utils.CropCircleTransformation;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The comments of one post, shared by CommentCardDialog and PhotoCommentsFragment. Both inflate
 * {@code R.layout.comment_card} and hand it to {@link #bind(View, boolean)}, which fills the list,
 * wires the input and loads the comments. The adapter adds and deletes comments on the server and
 * after each change posts {@link CommentsModifiedEvent} and {@link ReloadPhotoInformationEvent}.
 * A long press on one of the signed-in user's own comments asks whether to delete it.
 */
public class CommentsAdapter extends BaseAdapter implements AdapterView.OnItemLongClickListener {

    /**
     * Used to inflate rows, show toasts, build the delete dialog and load avatars with Picasso.
     */
    private final Context context;
    private final String clusterPhotoId;
    /**
     * Read once from preferences and empty when no id is stored; in that case isOwnComment never
     * matches, so nothing can be deleted.
     */
    private final String currentUserId;
    /**
     * Comments in server order. The row ids handed out by getItemId are positions in this list.
     */
    private final ArrayList<Comment> comments = new ArrayList<Comment>();
    /**
     * Authors keyed by user id and replaced on each load. A comment whose author is missing from
     * this map shows the unknown-author text.
     */
    private final HashMap<String, ClusterUser> users = new HashMap<String, ClusterUser>();
    private final EventBus eventBus = EventBus.getDefault();
    /**
     * Set by bind. Every request callback touches these views, so bind must run before any request
     * is made.
     */
    private TextView emptyText;
    private EditText commentInput;
    private View sendButton;

    public CommentsAdapter(Context context, String clusterPhotoId) {
        this.context = context;
        this.clusterPhotoId = clusterPhotoId;
        currentUserId = ClusterApplication.getInstance().getApplicationPreferences().getString("cluster_user_id", "");
    }

    /**
     * Shows this adapter's comments in an inflated {@code comment_card} and loads them.
     *
     * @param commentCard           the inflated {@code R.layout.comment_card}.
     * @param shouldAllowCommenting show the input; without it the comments are read-only.
     */
    public void bind(View commentCard, boolean shouldAllowCommenting) {
        emptyText = (TextView) commentCard.findViewById(R.id.comments_empty);
        commentInput = (EditText) commentCard.findViewById(R.id.comment_input);
        sendButton = commentCard.findViewById(R.id.comment_send_button);

        ListView commentsList = (ListView) commentCard.findViewById(R.id.comments_list);
        // The empty view shows while the list has no comments. loadComments switches its text
        // between the load-failed and the no-comments messages.
        commentsList.setEmptyView(emptyText);
        commentsList.setAdapter(this);
        commentsList.setOnItemLongClickListener(this);

        // In read-only mode the listeners are never set, so postComment cannot run.
        if (shouldAllowCommenting) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postComment();
                }
            });
            commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's send action posts. Any other action returns false, so
                    // the editor keeps its default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        postComment();
                        return true;
                    }
                    return false;
                }
            });
        } else {
            commentCard.findViewById(R.id.comment_input_container).setVisibility(View.GONE);
        }

        loadComments();
    }

    private void postComment() {
        String body = commentInput.getText().toString().trim();
        // Blank or whitespace-only bodies are ignored. A disabled button means a post is already
        // in flight, which blocks a second tap or keyboard send.
        if (body.length() == 0 || !sendButton.isEnabled()) {
            return;
        }

        // Both addComment callbacks enable the button again.
        sendButton.setEnabled(false);
        addComment(body);
    }

    /**
     * GETs the post's comments with their authors and shows them.
     */
    private void loadComments() {
        new GetPhotoCommentsRequest(clusterPhotoId).get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                PhotoCommentsResponse response = (PhotoCommentsResponse) result.getDeserializedResult();
                // A success without a deserialized body is treated as a failure and leaves the
                // earlier list on screen.
                if (response == null) {
                    emptyText.setText(R.string.comment_list_load_failed);
                    return;
                }

                // The data is replaced rather than merged, so the reload after an add cannot
                // duplicate rows.
                comments.clear();
                users.clear();
                if (response.getComments() != null) {
                    comments.addAll(response.getComments());
                }
                if (response.getUsers() != null) {
                    users.putAll(response.getUsers());
                }
                notifyDataSetChanged();
                // The text is set after the data so that, when the empty view does show, it reads
                // as an empty list and not as a failure.
                emptyText.setText(R.string.comment_list_empty);
            }

            @Override
            public void onFailure(ApiResponse result) {
                emptyText.setText(R.string.comment_list_load_failed);
            }
        });
    }

    /**
     * POSTs a new comment by the signed-in user. On success the list is loaded again, so the new
     * comment shows with its author's name and avatar.
     */
    private void addComment(final String body) {
        new AddCommentRequest(clusterPhotoId, body).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                Comment comment = (Comment) result.getDeserializedResult();
                // The id is null when the response carried no comment. The modification event is
                // still posted, with the body text.
                String commentId = comment != null ? comment.getId() : null;

                sendButton.setEnabled(true);
                // The input is cleared only on success, so after a failed post the text is still
                // there for a retry.
                commentInput.setText("");
                notifyCommentsModified(true, commentId, body);
                loadComments();
            }

            @Override
            public void onFailure(ApiResponse result) {
                Toast.makeText(context, R.string.comment_add_failed, Toast.LENGTH_SHORT).show();
                sendButton.setEnabled(true);
            }
        });
    }

    /**
     * POSTs the deletion of a comment and takes it off the list on success.
     */
    private void deleteComment(final Comment comment) {
        new DeleteCommentRequest(clusterPhotoId, comment.getId()).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                // remove(Object) drops the first element equal to this comment. The list is
                // updated locally, with no reload.
                comments.remove(comment);
                notifyDataSetChanged();
                notifyCommentsModified(false, comment.getId(), comment.getBody());
            }

            @Override
            public void onFailure(ApiResponse result) {
                Toast.makeText(context, R.string.comment_delete_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void notifyCommentsModified(boolean isCommentAdded, String commentId, String commentText) {
        // Both events are posted after every successful add and delete.
        eventBus.post(new CommentsModifiedEvent(isCommentAdded, clusterPhotoId, commentId, commentText));
        eventBus.post(new ReloadPhotoInformationEvent());
    }

    /**
     * @return true when the comment was written by the signed-in user and is known to the server.
     */
    private boolean isOwnComment(Comment comment) {
        // Comments without a server id are excluded. The length check keeps an empty stored id
        // from matching a comment whose user id is also empty.
        return comment.getId() != null && currentUserId.length() > 0 && currentUserId.equals(comment.getUserId());
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof Comment) || !isOwnComment((Comment) item)) {
            // Returning false leaves the long press unconsumed, so no dialog opens for other
            // users' comments.
            return false;
        }

        final Comment comment = (Comment) item;
        new AlertDialog.Builder(context)
                .setMessage(R.string.comment_delete_confirm)
                .setPositiveButton(R.string.comment_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteComment(comment);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Returning true consumes the long press.
        return true;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Comment getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay the same across reloads or deletions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RowHolder holder;

        // Views are inflated and looked up once per row, then reused through the holder stored in
        // the row's tag.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.comment_row_item, parent, false);
            holder = new RowHolder();
            holder.avatar = (ImageView) row.findViewById(R.id.comment_avatar);
            holder.author = (TextView) row.findViewById(R.id.comment_author);
            holder.body = (TextView) row.findViewById(R.id.comment_body);
            row.setTag(holder);
        } else {
            holder = (RowHolder) row.getTag();
        }

        Comment comment = getItem(position);
        ClusterUser user = comment.getUserId() != null ? users.get(comment.getUserId()) : null;

        String authorName = null;
        String avatarUrl = null;
        if (user != null) {
            if (user.getNames() != null) {
                // The short name is preferred and the full name is the fallback. A user with no
                // names shows the unknown-author text.
                authorName = user.getNames().getShortName();
                if (authorName == null) {
                    authorName = user.getNames().getFullName();
                }
            }
            if (user.getAvatarUrls() != null) {
                avatarUrl = user.getAvatarUrls().getSmall();
            }
        }

        holder.author.setText(authorName != null ? authorName : context.getString(R.string.comment_unknown_author));
        holder.body.setText(comment.getBody());

        // Every row sets an avatar, including the placeholder case, so a recycled row never keeps
        // the picture of an earlier author.
        if (avatarUrl != null) {
            Picasso.with(context).load(avatarUrl).placeholder(R.drawable.ic_empty_avatar)
                    .transform(new CropCircleTransformation(avatarUrl)).into(holder.avatar);
        } else {
            // Loading the placeholder through Picasso as well replaces any earlier request still
            // pending for this recycled ImageView.
            Picasso.with(context).load(R.drawable.ic_empty_avatar)
                    .transform(new CropCircleTransformation("ic_empty_avatar")).into(holder.avatar);
        }

        return row;
    }

    /**
     * Caches one row's views so that getView can skip findViewById on reused rows.
     */
    static class RowHolder {
        ImageView avatar;
        TextView author;
        TextView body;
    }
}
