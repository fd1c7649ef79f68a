package standin;

import android.graphics.Bitmap;

/** Stands in for the device's camera: the frame it sees now (null: nothing in front of it). */
public class Camera {
    private static volatile Bitmap frame;

    public static void show(Bitmap seen) {
        frame = seen;
    }

    public static Bitmap frame() {
        return frame;
    }
}
