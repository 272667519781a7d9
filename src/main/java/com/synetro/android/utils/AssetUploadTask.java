package com.synetro.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.UploadPhotoRequest;
import com.synetro.android.events.PhotoUploadProgressEvent;
import com.synetro.android.events.RefreshClusterPhotosEvent;
import com.synetro.android.events.UploadsCompletedEvent;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.PhotoDetailResponse;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;

import de.greenrobot.event.EventBus;

/**
 * Uploads local photos to a cluster, one after the other. First every photo's thumbnail goes up
 * (each creates a post); then UploadsCompletedEvent(PHOTO_THUMBNAIL) and RefreshClusterPhotosEvent
 * are posted. Then the full-size image of each created post goes up, and
 * UploadsCompletedEvent(PHOTO_FULLSIZE) ends the task. PhotoUploadProgressEvents report each
 * photo's steps. Images are decoded and encoded off the main thread; all events are posted on
 * the main thread. A photo that fails to prepare or upload is logged and skipped.
 */
public class AssetUploadTask {

    /**
     * What an upload (and its progress and completion events) is about.
     */
    public enum UPLOAD_TYPE {
        PHOTO_THUMBNAIL, VIDEO, PHOTO_FULLSIZE
    }

    private static final int THUMBNAIL_MAX_SIDE = 640;
    private static final int FULLSIZE_MAX_SIDE = 2048;
    private static final int THUMBNAIL_QUALITY = 80;
    private static final int FULLSIZE_QUALITY = 90;

    private final String clusterId;
    private final ArrayList<PhotoInformation> photos;
    /** The photos whose thumbnail created a post, and the ids of those posts, in step. */
    private final ArrayList<PhotoInformation> postedPhotos = new ArrayList<PhotoInformation>();
    private final ArrayList<String> postIds = new ArrayList<String>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean started;

    /**
     * @param context   Not kept: the requests reach the application themselves.
     * @param clusterId The cluster the photos are posted to.
     * @param photos    The local photos, uploaded in the collection's order.
     */
    public AssetUploadTask(Context context, String clusterId, Collection<PhotoInformation> photos) {
        this.clusterId = clusterId;
        this.photos = photos != null ? new ArrayList<PhotoInformation>(photos) : new ArrayList<PhotoInformation>();
    }

    /**
     * Starts the uploads. A task runs once; later calls do nothing.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                uploadPhoto(UPLOAD_TYPE.PHOTO_THUMBNAIL, 0);
            }
        });
    }

    /**
     * Prepares and uploads photo {@code index} of the given pass, or ends the pass when none is
     * left. Runs on the main thread.
     */
    private void uploadPhoto(UPLOAD_TYPE type, int index) {
        ArrayList<PhotoInformation> queue = type == UPLOAD_TYPE.PHOTO_THUMBNAIL ? photos : postedPhotos;
        if (index >= queue.size()) {
            finishPass(type);
            return;
        }
        String postId = type == UPLOAD_TYPE.PHOTO_FULLSIZE ? postIds.get(index) : null;
        new PreparePhotoTask(type, index, queue.size(), queue.get(index), postId).execute();
    }

    private void finishPass(UPLOAD_TYPE type) {
        if (type == UPLOAD_TYPE.PHOTO_THUMBNAIL) {
            postEvent(new UploadsCompletedEvent(UPLOAD_TYPE.PHOTO_THUMBNAIL));
            postEvent(new RefreshClusterPhotosEvent(postedPhotos.size()));
            uploadPhoto(UPLOAD_TYPE.PHOTO_FULLSIZE, 0);
        } else {
            postEvent(new UploadsCompletedEvent(UPLOAD_TYPE.PHOTO_FULLSIZE));
        }
    }

    /**
     * Makes the JPEG of one photo on a background thread, then uploads it.
     */
    private class PreparePhotoTask extends AsyncTask<Void, Void, byte[]> {

        private final UPLOAD_TYPE type;
        private final int index;
        private final int count;
        private final PhotoInformation info;
        private final String postId;

        PreparePhotoTask(UPLOAD_TYPE type, int index, int count, PhotoInformation info, String postId) {
            this.type = type;
            this.index = index;
            this.count = count;
            this.info = info;
            this.postId = postId;
        }

        @Override
        protected void onPreExecute() {
            postProgress(type, index, count, 0, PhotoUploadProgressEvent.STEP.PREPARING);
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            try {
                boolean isThumbnail = type == UPLOAD_TYPE.PHOTO_THUMBNAIL;
                if (isThumbnail && ImageResizer.isTransposed(ImageResizer.checkRotation(info.getOriginalAssetUrl()))) {
                    // The uploaded images are turned upright, so the reported size is too
                    int width = info.getOriginalWidth();
                    info.setOriginalWidth(info.getOriginalHeight());
                    info.setOriginalHeight(width);
                }
                return encodeJpeg(info.getOriginalAssetUrl(),
                        isThumbnail ? THUMBNAIL_MAX_SIDE : FULLSIZE_MAX_SIDE,
                        isThumbnail ? THUMBNAIL_QUALITY : FULLSIZE_QUALITY);
            } catch (Throwable t) {
                // Also an OutOfMemoryError on a huge image: that photo is skipped
                CrashLog.log("Preparing %s failed: %s", info.getOriginalAssetUrl(), t.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(byte[] jpeg) {
            if (jpeg == null) {
                CrashLog.log("Skipping photo %d of %d (%s): it could not be read", index + 1, count, type);
                uploadPhoto(type, index + 1);
                return;
            }
            postProgress(type, index, count, 1, PhotoUploadProgressEvent.STEP.PREPARING);
            postProgress(type, index, count, 0, PhotoUploadProgressEvent.STEP.UPLOADING);

            new UploadPhotoRequest(clusterId, postId, type, info, jpeg).post(new ApiRequest.ApiResponseListener() {
                @Override
                public void onSuccess(ApiResponse result) {
                    if (type == UPLOAD_TYPE.PHOTO_THUMBNAIL) {
                        String newPostId = getPostId(result);
                        if (newPostId == null) {
                            CrashLog.log("Skipping photo %d of %d: the upload answered no post", index + 1, count);
                            uploadPhoto(type, index + 1);
                            return;
                        }
                        postedPhotos.add(info);
                        postIds.add(newPostId);
                    }
                    postProgress(type, index, count, 1, PhotoUploadProgressEvent.STEP.FINISHED);
                    uploadPhoto(type, index + 1);
                }

                @Override
                public void onFailure(ApiResponse result) {
                    CrashLog.log("Skipping photo %d of %d (%s): the upload failed", index + 1, count, type);
                    uploadPhoto(type, index + 1);
                }
            });
        }
    }

    /**
     * The id of the post a thumbnail upload created, or null.
     */
    private static String getPostId(ApiResponse result) {
        if (result == null || !(result.getDeserializedResult() instanceof PhotoDetailResponse)) {
            return null;
        }
        ClusterPost post = ((PhotoDetailResponse) result.getDeserializedResult()).getPhoto();
        return post != null ? post.getId() : null;
    }

    /**
     * The image file as JPEG bytes, upright, its longest side at most {@code maxSide} px.
     * Null when the file cannot be decoded or encoded.
     */
    private static byte[] encodeJpeg(String path, int maxSide, int quality) {
        Bitmap bitmap = ImageResizer.decodeSampledBitmap(path, maxSide);
        if (bitmap == null) {
            return null;
        }
        if (bitmap.hasAlpha()) {
            // JPEG has no transparency: put transparent parts on white rather than black
            Bitmap opaque = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(opaque);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);
            bitmap.recycle();
            bitmap = opaque;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean encoded = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        bitmap.recycle();
        return encoded ? out.toByteArray() : null;
    }

    private void postProgress(UPLOAD_TYPE type, int index, int count, double progress, PhotoUploadProgressEvent.STEP step) {
        postEvent(new PhotoUploadProgressEvent(clusterId, index + 1, count, progress, type, step));
    }

    private void postEvent(final Object event) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(event);
            }
        });
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
