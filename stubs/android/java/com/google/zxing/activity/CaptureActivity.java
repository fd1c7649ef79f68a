package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Stands in for the QR scanner screen (com.google.zxing.activity, a copied scanner module, not
 * served): every half second it takes the camera stand-in's frame (standin.Camera) and decodes it
 * with zxing core; a code found comes back as the result extra "qr_scan_result".
 */
public class CaptureActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            String text = decode(standin.Camera.frame());
            if (text != null) {
                setResult(RESULT_OK, new Intent().putExtra("qr_scan_result", text));
                finish();
            } else {
                handler.postDelayed(this, 500);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(scan);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(scan);
    }

    private static String decode(Bitmap frame) {
        if (frame == null) {
            return null;
        }
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
