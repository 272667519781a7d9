package com.synetro.android.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.synetro.android.R;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.PhotoUploadProgressEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Screen, upload progress, phone number, map and bitmap helpers.
 */
public class Utils {

    private static final String DEFAULT_REGION = "US";

    /** The share of one photo's progress that preparing it fills. */
    private static final double PREPARING_SHARE = 0.1;

    /** Where a video's progress starts: preparing it fills up to 80 percent. */
    private static final int VIDEO_PREPARED_PERCENT = 80;

    /** How often the box blur runs; repeated box blurs come close to a gaussian blur. */
    private static final int BLUR_PASSES = 2;

    /**
     * The screen width in px.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The screen height in px.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The number of px in one dp (the display density).
     */
    public static float getNumberPxInDp(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The overall progress of a photo upload, 0-100. Each photo is an equal share: preparing it
     * fills the first 10 percent of its share, uploading the rest, and a finished photo its whole
     * share.
     *
     * @param totalPhotos    The number of photos uploaded.
     * @param photoNumber    The current photo, counted from 1.
     * @param step           What happens to the current photo.
     * @param singleProgress The progress of that step, 0 to 1.
     */
    public static int calculatePhotoUploadProgress(int totalPhotos, int photoNumber,
                                                   PhotoUploadProgressEvent.STEP step, double singleProgress) {
        if (totalPhotos <= 0) {
            return 0;
        }
        double single = clamp(singleProgress, 0, 1);
        double current;
        if (step == PhotoUploadProgressEvent.STEP.PREPARING) {
            current = PREPARING_SHARE * single;
        } else if (step == PhotoUploadProgressEvent.STEP.UPLOADING) {
            current = PREPARING_SHARE + (1 - PREPARING_SHARE) * single;
        } else if (step == PhotoUploadProgressEvent.STEP.FINISHED) {
            current = 1;
        } else {
            current = 0;
        }
        double done = clamp(photoNumber - 1, 0, totalPhotos);
        return (int) clamp(100.0 * (done + current) / totalPhotos, 0, 100);
    }

    /**
     * The overall progress of a video upload, 0-100. Preparing the video filled the first 80
     * percent; the upload fills the rest by the share of items done (the current one counts when
     * it is FINISHED).
     */
    public static int calculateVideoUploadProgress(int totalPhotos, int photoNumber,
                                                   PhotoUploadProgressEvent.STEP step) {
        int finished = step == PhotoUploadProgressEvent.STEP.FINISHED ? 1 : 0;
        double doneFraction;
        if (totalPhotos <= 0) {
            doneFraction = finished;
        } else {
            doneFraction = clamp((double) (photoNumber - 1 + finished) / totalPhotos, 0, 1);
        }
        return (int) clamp(VIDEO_PREPARED_PERCENT + (100 - VIDEO_PREPARED_PERCENT) * doneFraction, 0, 100);
    }

    /**
     * The URL of the server's static map image centered on the point, width x height px.
     * The accuracy is not drawn.
     */
    public static String generateStaticMapImage(double latitude, double longitude, int width, int height, double accuracy) {
        String serverUrl = ClusterApplication.getInstance().getString(R.string.server_url);
        if (!serverUrl.endsWith("/")) {
            serverUrl = serverUrl + "/";
        }
        return String.format(Locale.US, "%sstaticmap?center=%.6f,%.6f&size=%dx%d",
                serverUrl, latitude, longitude, width, height);
    }

    /**
     * Writes the bitmap into the app's files directory as PNG or JPEG.
     *
     * @param quality The JPEG quality, 0-100 (PNG ignores it).
     * @return The path of the written file, or null when it could not be written.
     */
    public static String writeBitmapToFile(Context context, Bitmap bitmap, boolean isPng, float quality) {
        if (context == null || bitmap == null) {
            return null;
        }
        FileOutputStream out = null;
        File file = null;
        try {
            file = File.createTempFile("photo_", isPng ? ".png" : ".jpg", context.getFilesDir());
            out = new FileOutputStream(file);
            int jpegQuality = (int) Math.max(0, Math.min(100, quality));
            boolean written = bitmap.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    jpegQuality, out);
            out.flush();
            if (!written) {
                CrashLog.log("Could not encode the bitmap into %s", file.getPath());
                file.delete();
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            CrashLog.log("Could not write the bitmap: %s", e.toString());
            if (file != null) {
                file.delete();
            }
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the file is written or already reported
                }
            }
        }
    }

    /**
     * Returns a blurred copy of the bitmap (a repeated box blur); the source is left as it is.
     * Null when the source is null.
     */
    public static Bitmap fastblur(Bitmap sentBitmap, int radius) {
        if (sentBitmap == null) {
            return null;
        }
        Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (bitmap == null || radius < 1) {
            return bitmap;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] buffer = new int[Math.max(width, height)];
        for (int pass = 0; pass < BLUR_PASSES; pass++) {
            for (int y = 0; y < height; y++) {
                boxBlurLine(pixels, y * width, 1, width, radius, buffer);
            }
            for (int x = 0; x < width; x++) {
                boxBlurLine(pixels, x, width, height, radius, buffer);
            }
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Blurs one row or column of ARGB pixels in place: each pixel becomes the mean of the
     * {@code 2 * radius + 1} pixels around it, the edge pixels repeated beyond the ends.
     */
    private static void boxBlurLine(int[] pixels, int start, int stride, int length, int radius, int[] buffer) {
        int window = 2 * radius + 1;
        long a = 0, r = 0, g = 0, b = 0;
        for (int i = -radius; i <= radius; i++) {
            int p = pixels[start + clampIndex(i, length) * stride];
            a += (p >>> 24) & 0xff;
            r += (p >> 16) & 0xff;
            g += (p >> 8) & 0xff;
            b += p & 0xff;
        }
        for (int i = 0; i < length; i++) {
            buffer[i] = (int) ((a / window) << 24 | (r / window) << 16 | (g / window) << 8 | (b / window));

            int out = pixels[start + clampIndex(i - radius, length) * stride];
            int in = pixels[start + clampIndex(i + radius + 1, length) * stride];
            a += ((in >>> 24) & 0xff) - ((out >>> 24) & 0xff);
            r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
            g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
            b += (in & 0xff) - (out & 0xff);
        }
        for (int i = 0; i < length; i++) {
            pixels[start + i * stride] = buffer[i];
        }
    }

    private static int clampIndex(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }

    private static double clamp(double value, double min, double max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * The number in E.164 form (e.g. +15551234567) when libphonenumber accepts it as a valid
     * number (default region US), otherwise null.
     */
    public static String validatePhoneNumber(String number) {
        if (number == null) {
            return null;
        }
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(number, DEFAULT_REGION);
            if (phoneNumberUtil.isValidNumber(phoneNumber)) {
                return phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (NumberParseException e) {
            // not a phone number
        }
        return null;
    }

    /**
     * The number in the given format (default region US), or null when it cannot be parsed.
     */
    public static String validatePhoneNumber(String number, PhoneNumberUtil.PhoneNumberFormat format) {
        if (number == null) {
            return null;
        }
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(number, DEFAULT_REGION);
            return phoneNumberUtil.format(phoneNumber, format);
        } catch (NumberParseException e) {
            return null;
        }
    }
}
