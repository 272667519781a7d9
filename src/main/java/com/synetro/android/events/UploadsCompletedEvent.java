package com.synetro.android.events;

import com.synetro.android.utils.AssetUploadTask;

/**
 * Posted when all uploads of one type are done.
 */
public class UploadsCompletedEvent {

    private final AssetUploadTask.UPLOAD_TYPE uploadType;

    public UploadsCompletedEvent(AssetUploadTask.UPLOAD_TYPE uploadType) {
        this.uploadType = uploadType;
    }

    public AssetUploadTask.UPLOAD_TYPE getUpload_type() {
        return uploadType;
    }
}
