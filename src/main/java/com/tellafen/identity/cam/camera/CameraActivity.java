/*
 * Takes one card photo with the system camera. The side extra names the output file in the
 * external cache, and the capture intent writes into that file. The activity then finishes,
 * returning result 18 with the file's path only when the camera reported success and the file
 * exists.
 */
package com.tellafen.identity.cam.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

/**
 * The identity flow's card camera: the device's camera takes the card (side 1 front, 2 back) into
 * a file; answers request 17 with result 18 and the file's path.
 */
public class CameraActivity extends Activity {
    private static final String EXTRA_PATH = "imagePath";
    /**
     * Set in every onCreate, so it is known again after the activity is recreated.
     */
    private File file;

    public static void toCameraActivity(Activity activity, int side) {
        activity.startActivityForResult(new Intent(activity, CameraActivity.class).putExtra("side", side), 17);
    }

    public static String getImagePath(Intent data) {
        return data.getStringExtra(EXTRA_PATH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Side 1 or 2 gives card1.jpg or card2.jpg; taking the same side again overwrites the
        // earlier photo.
        file = new File(getExternalCacheDir(), "card" + getIntent().getIntExtra("side", 1) + ".jpg");
        // The camera is started only on first creation; after a recreation, the capture already
        // under way answers onActivityResult.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file)), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Otherwise no result is set, so the caller gets RESULT_CANCELED and no path.
        if (resultCode == RESULT_OK && file.exists()) {
            setResult(18, new Intent().putExtra(EXTRA_PATH, file.getPath()));
        }
        finish();
    }
}
