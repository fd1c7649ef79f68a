package com.tellafen.identity;

import android.content.Intent;
import android.os.Bundle;

import com.tellafen.identity.cam.camera.CameraActivity;
import com.tellafen.identity.util.BitmapManager;

/**
 * Takes the picture of the ID card's back, then goes on to the liveness check with it (extra
 * "cardback", Base64) and all it was given.
 */
public class IdCardBackgroundActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            CameraActivity.toCameraActivity(this, 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 17 && resultCode == 18) {
            Intent next = new Intent(this, FaceLiveActivity.class).putExtras(getIntent());
            next.putExtra("cardback", BitmapManager.bitmapToBase64(BitmapManager.createImageThumbnail(CameraActivity.getImagePath(data))));
            startActivity(next);
        }
        finish();
    }
}
