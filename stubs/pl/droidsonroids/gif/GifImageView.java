/*
 * A plain stand-in for android-gif-drawable's GifImageView. The real library decodes GIFs with
 * native Android code that can't load on the JVM; this is an ordinary ImageView that shows
 * whatever drawable it is given (a GifDrawable here is the GIF's first frame).
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
