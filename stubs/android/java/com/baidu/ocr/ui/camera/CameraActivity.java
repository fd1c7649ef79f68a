package com.baidu.ocr.ui.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.FileOutputStream;

/**
 * Stands in for the cloud OCR SDK's (Baidu) card camera screen: it takes the frame the camera
 * stand-in (standin.Camera) sees into the file "outputFilePath" and answers with the
 * "contentType" it was asked for; nothing in front of the camera: cancelled.
 */
public class CameraActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap frame = standin.Camera.frame();
        if (frame == null) {
            setResult(RESULT_CANCELED);
        } else {
            try (FileOutputStream out = new FileOutputStream(getIntent().getStringExtra("outputFilePath"))) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                setResult(RESULT_OK, new Intent().putExtra("contentType", getIntent().getStringExtra("contentType")));
            } catch (Exception e) {
                setResult(RESULT_CANCELED);
            }
        }
        finish();
    }
}
