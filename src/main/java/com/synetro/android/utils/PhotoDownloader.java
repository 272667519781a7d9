package com.synetro.android.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.synetro.android.models.ImageUrls;
import com.synetro.android.models.VideoUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Saves a post's photo or video into the public Pictures folder, album "Cluster Photos", and
 * tells the media scanner so it shows in the gallery. The download runs on a background thread;
 * a Toast on the main thread tells the outcome.
 */
public class PhotoDownloader {

    private static final String ALBUM_NAME = "Cluster Photos";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 60000;

    /**
     * The resolutions offered when saving a photo. CANCEL is the dialogs' cancel row.
     */
    public enum SavePhotoOptions {
        HIGH_RESOLUTION, LOW_RESOLUTION, CANCEL
    }

    private final Context context;
    private SavePhotoOptions option;
    private ImageUrls imageUrls;
    private VideoUrls videoUrls;

    public PhotoDownloader(Context context, SavePhotoOptions option, ImageUrls imageUrls) {
        this.context = context.getApplicationContext();
        this.option = option;
        this.imageUrls = imageUrls;
    }

    public PhotoDownloader(Context context, VideoUrls videoUrls) {
        this.context = context.getApplicationContext();
        this.videoUrls = videoUrls;
    }

    /**
     * Saves the photo: HIGH_RESOLUTION the full size (else the full-screen size), LOW_RESOLUTION
     * the medium size (else the thumbnail). CANCEL saves nothing.
     */
    public void downloadPhoto() {
        if (option == SavePhotoOptions.CANCEL) {
            return;
        }
        String url = null;
        if (imageUrls != null) {
            if (option == SavePhotoOptions.HIGH_RESOLUTION) {
                url = imageUrls.getFullsize() != null ? imageUrls.getFullsize() : imageUrls.getFullscreen();
            } else {
                url = imageUrls.getMedium() != null ? imageUrls.getMedium() : imageUrls.getThumbnail();
            }
        }
        download(url, ".jpg", "Photo saved to " + ALBUM_NAME, "Unable to save photo. Please try again.");
    }

    /**
     * Saves the full-size video.
     */
    public void downloadVideo() {
        String url = videoUrls != null ? videoUrls.getFullsize() : null;
        download(url, ".mp4", "Video saved to " + ALBUM_NAME, "Unable to save video. Please try again.");
    }

    private void download(final String url, final String defaultExtension,
                          final String successMessage, final String failureMessage) {
        if (url == null) {
            showToast(failureMessage);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = saveToAlbum(url, defaultExtension);
                if (file == null) {
                    showToast(failureMessage);
                    return;
                }
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
                showToast(successMessage);
            }
        }, "PhotoDownloader").start();
    }

    /**
     * Downloads the URL into a new file of the album. Returns the file, or null on failure.
     */
    private File saveToAlbum(String url, String defaultExtension) {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM_NAME);
        if (!album.isDirectory() && !album.mkdirs()) {
            CrashLog.log("Could not create the album %s", album.getPath());
            return null;
        }
        File file = new File(album, fileName(url, defaultExtension));

        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        boolean saved = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                CrashLog.log("Saving %s failed with status %d", url, status);
                return null;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            saved = true;
            return file;
        } catch (IOException e) {
            CrashLog.log("Saving %s failed: %s", url, e.toString());
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
            if (!saved) {
                file.delete();
            }
        }
    }

    /**
     * A new file name: "cluster_<time>" with the extension of the URL's path, or the default one.
     */
    private static String fileName(String url, String defaultExtension) {
        String extension = defaultExtension;
        try {
            String path = new URL(url).getPath();
            int slash = path.lastIndexOf('/');
            int dot = path.lastIndexOf('.');
            if (dot > slash && dot < path.length() - 1) {
                extension = path.substring(dot);
            }
        } catch (IOException e) {
            // keep the default extension
        }
        return "cluster_" + System.currentTimeMillis() + extension;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    private void showToast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
