/*
 * Unit tests under Robolectric for static helpers. They cover phone-number formatting through
 * libphonenumber's formats, EXIF orientation reading in ImageResizer.checkRotation, and the upload
 * percentage from Utils.calculatePhotoUploadProgress.
 */
package com.synetro.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.synetro.android.events.PhotoUploadProgressEvent.STEP;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void phoneNumbersAreFormattedOrRefused() {
        // Spaced digits are accepted and returned in the NATIONAL format.
        assertEquals("(650) 253-0000", Utils.validatePhoneNumber("650 253 0000", PhoneNumberFormat.NATIONAL));
        assertEquals("+1 650-253-0000", Utils.validatePhoneNumber("(650) 253-0000", PhoneNumberFormat.INTERNATIONAL));
        // Input that does not parse gives null instead of an exception.
        assertNull(Utils.validatePhoneNumber("call me", PhoneNumberFormat.NATIONAL));
        // The one-argument form returns the number in E.164 form, with a plus sign and no
        // separators.
        assertEquals("+16502530000", Utils.validatePhoneNumber("650-253-0000"));
        // It parses, but is no valid number.
        assertNull(Utils.validatePhoneNumber("12345"));
    }

    @Test
    public void checkRotationReadsTheExifOrientation() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "turned.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // A freshly compressed JPEG has no orientation tag, so the result is UNDEFINED.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        assertEquals(ExifInterface.ORIENTATION_UNDEFINED, ImageResizer.checkRotation(photo.getPath()));

        ExifInterface exif = new ExifInterface(photo.getPath());
        // Writing ROTATE_90 into the file's EXIF makes checkRotation report it.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, ImageResizer.checkRotation(photo.getPath()));
        // A file that does not exist also gives UNDEFINED.
        assertEquals(ExifInterface.ORIENTATION_UNDEFINED, ImageResizer.checkRotation(photo.getPath() + ".missing"));
    }

    @Test
    public void photoUploadProgressCountsEachPhotoAsAnEqualShare() {
        // Nothing is done before the first photo is prepared, so progress is 0.
        assertEquals(0, Utils.calculatePhotoUploadProgress(2, 1, STEP.PREPARING, 0));
        // Photo 1 done, photo 2 prepared (10 %) and half uploaded: (1 + 0.1 + 0.45) / 2.
        assertEquals(77, Utils.calculatePhotoUploadProgress(2, 2, STEP.UPLOADING, 0.5));
        // The last photo finished gives 100.
        assertEquals(100, Utils.calculatePhotoUploadProgress(2, 2, STEP.FINISHED, 1));
    }
}
