package com.synetro.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

/**
 * Helpers for local image files: EXIF orientation and sampled decoding.
 */
public class ImageResizer {

    /**
     * The EXIF orientation of the image file: one of the {@code ExifInterface.ORIENTATION_*}
     * values (not degrees). ORIENTATION_UNDEFINED when the file has no orientation tag (as
     * ExifInterface reports it) or cannot be read.
     */
    public static int checkRotation(String filePath) {
        if (filePath == null) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
        try {
            ExifInterface exif = new ExifInterface(filePath);
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (Exception e) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
    }

    /**
     * True when the orientation swaps width and height (a quarter turn, possibly mirrored).
     */
    public static boolean isTransposed(int orientation) {
        return orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_ROTATE_270
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE;
    }

    /**
     * Decodes the image file, turned upright by its EXIF orientation, with its longest side at
     * most {@code maxSide} pixels. The file is sampled while decoding, so a large photo is never
     * held at full size. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(String filePath, int maxSide) {
        if (filePath == null || maxSide <= 0) {
            return null;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize(Math.max(bounds.outWidth, bounds.outHeight), maxSide);
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            return null;
        }

        // The sample size is a power of two, so the decoded image may still be up to twice
        // too large: scale it down to the limit and turn it upright in one step.
        Matrix matrix = orientationMatrix(checkRotation(filePath));
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > maxSide) {
            float scale = (float) maxSide / longest;
            matrix.preScale(scale, scale);
        }
        if (matrix.isIdentity()) {
            return bitmap;
        }

        Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (transformed != bitmap) {
            bitmap.recycle();
        }
        return transformed;
    }

    /**
     * The largest power of two that keeps the sampled longest side at least {@code maxSide}.
     */
    private static int calculateInSampleSize(int longestSide, int maxSide) {
        int sampleSize = 1;
        while (longestSide / (sampleSize * 2) >= maxSide) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * The transformation that turns an image stored with the EXIF orientation upright.
     */
    private static Matrix orientationMatrix(int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                break;
        }
        return matrix;
    }
}
