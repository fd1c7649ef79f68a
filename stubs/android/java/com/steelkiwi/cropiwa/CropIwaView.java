package com.steelkiwi.cropiwa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.steelkiwi.cropiwa.config.CropIwaSaveConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for CropIwa's crop view (com.steelkiwi:cropiwa, not served): shows the image of a uri
 * and crops it to the crop area, the largest centred square (or the area set with setCropArea),
 * saved as PNG to the save config's uri off the main thread; the listener hears on the main thread.
 */
public class CropIwaView extends ImageView {
    public interface CropSaveCompleteListener {
        void onCroppedRegionSaved(Uri bitmapUri);
    }

    private Bitmap image;
    private Rect area;
    private CropSaveCompleteListener listener;

    public CropIwaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUri(Uri uri) {
        try (InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                : getContext().getContentResolver().openInputStream(uri)) {
            image = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            image = null;
        }
        area = null;
        setImageBitmap(image);
    }

    /** The crop area in the image's pixels (a user's drag of the frame). */
    public void setCropArea(Rect area) {
        this.area = area;
    }

    public void setCropSaveCompleteListener(CropSaveCompleteListener listener) {
        this.listener = listener;
    }

    public void crop(final CropIwaSaveConfig config) {
        if (image == null) {
            return;
        }
        int side = Math.min(image.getWidth(), image.getHeight());
        final Rect r = area != null ? area : new Rect((image.getWidth() - side) / 2, (image.getHeight() - side) / 2,
                (image.getWidth() + side) / 2, (image.getHeight() + side) / 2);
        final Bitmap source = image;
        new Thread(() -> {
            Uri dst = config.getDstUri();
            try {
                File file = new File(dst.getPath());
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    Bitmap.createBitmap(source, r.left, r.top, r.width(), r.height()).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onCroppedRegionSaved(dst);
                    }
                });
            } catch (Exception ignored) {
            }
        }).start();
    }
}
