package standin;

import android.graphics.Bitmap;

import com.quasadex.pdf.seal.written.views.SignaturePadP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stands in for the pad's native library (libimage-rect): nothing to load, and GetImageBounds gives
 * the bounds [left, top, right, bottom] of the bitmap's non-transparent pixels.
 */
@Implements(SignaturePadP.class)
public class ShadowSignaturePadP extends ShadowViewGroup {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int[] GetImageBounds(Bitmap bitmap) {
        int[] b = { bitmap.getWidth(), bitmap.getHeight(), 0, 0 };
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) >>> 24 != 0) {
                    b[0] = Math.min(b[0], x);
                    b[1] = Math.min(b[1], y);
                    b[2] = Math.max(b[2], x + 1);
                    b[3] = Math.max(b[3], y + 1);
                }
            }
        }
        return b;
    }
}
