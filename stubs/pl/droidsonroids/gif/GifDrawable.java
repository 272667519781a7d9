/*
 * A plain stand-in for android-gif-drawable's GifDrawable. The real library decodes GIFs with
 * native Android code that can't load on the JVM, so this one decodes only the first frame, with
 * BitmapFactory, and shows it as a still image.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

    /**
     * @param bytes the GIF file's bytes.
     * @throws IOException when the bytes are missing or can't be decoded.
     */
    public GifDrawable(byte[] bytes) throws IOException {
        super(Resources.getSystem(), decodeFirstFrame(bytes));
    }

    private static Bitmap decodeFirstFrame(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) {
            throw new IOException("No GIF data");
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IOException("Unable to decode GIF data");
        }
        return bitmap;
    }
}
