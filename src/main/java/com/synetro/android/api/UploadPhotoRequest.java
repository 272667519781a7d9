package com.synetro.android.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.synetro.android.models.PhotoInformation;
import com.synetro.android.responses.PhotoDetailResponse;
import com.synetro.android.utils.AssetUploadTask;

/**
 * POST clusters/{id}/photos?type=thumbnail|fullsize[&amp;postId=..][&amp;width=..&amp;height=..
 * &amp;photoTime=..[&amp;overlayText=..&amp;overlayFontSize=..]] with the raw JPEG bytes as body.
 * The thumbnail upload creates the post; the full-size upload attaches to postId. Answers with the
 * post.
 */
public class UploadPhotoRequest extends ApiRequest {

    private final String clusterId;
    private final String postId;
    private final AssetUploadTask.UPLOAD_TYPE uploadType;
    private final PhotoInformation photoInformation;
    private final byte[] jpeg;

    /**
     * @param postId           the post to attach a full size to; null for a thumbnail
     * @param photoInformation the photo's details, sent as query values; may be null
     */
    public UploadPhotoRequest(String clusterId, String postId, AssetUploadTask.UPLOAD_TYPE uploadType,
                              PhotoInformation photoInformation, byte[] jpeg) {
        this.clusterId = clusterId;
        this.postId = postId;
        this.uploadType = uploadType;
        this.photoInformation = photoInformation;
        this.jpeg = jpeg;
    }

    @Override
    protected String getPath() {
        StringBuilder path = new StringBuilder("clusters/").append(encode(clusterId)).append("/photos");
        path.append("?type=").append(typeValue());
        if (postId != null) {
            path.append("&postId=").append(encode(postId));
        }
        if (photoInformation != null) {
            path.append("&width=").append(photoInformation.getOriginalWidth());
            path.append("&height=").append(photoInformation.getOriginalHeight());
            path.append("&photoTime=").append(photoInformation.getPhotoTime());
            if (photoInformation.getOverlayText() != null) {
                path.append("&overlayText=").append(encode(photoInformation.getOverlayText()));
                path.append("&overlayFontSize=").append(photoInformation.getOverlayFontSize());
            }
        }
        return path.toString();
    }

    @Override
    protected byte[] getBodyBytes(ObjectMapper mapper) {
        return jpeg != null ? jpeg : new byte[0];
    }

    @Override
    protected String getContentType() {
        return "image/jpeg";
    }

    @Override
    protected Class<?> getResultClass() {
        return PhotoDetailResponse.class;
    }

    private String typeValue() {
        if (uploadType == AssetUploadTask.UPLOAD_TYPE.PHOTO_FULLSIZE) {
            return "fullsize";
        }
        if (uploadType == AssetUploadTask.UPLOAD_TYPE.VIDEO) {
            // Video uploads are not part of the server's API; the server refuses this type.
            return "video";
        }
        return "thumbnail";
    }
}
