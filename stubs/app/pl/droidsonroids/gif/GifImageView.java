/*
 * Stand-in for pl.droidsonroids.gif.GifImageView of the android-gif-drawable library. The real
 * view decodes GIFs with a native library (libpl_droidsonroids_gif.so) that exists only for
 * Android devices, so under Robolectric its setImageResource throws ExceptionInInitializerError.
 * This is a plain ImageView with the constructors that layout inflation and the app use: a GIF
 * shows its first frame as a plain image, and any other drawable shows as usual.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    /**
     * The library's two-argument constructor also loads a GIF given by the src or background
     * attribute; here ImageView alone reads those attributes.
     */
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
