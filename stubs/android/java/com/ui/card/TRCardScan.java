package com.ui.card;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.idcard.TengineID;

/**
 * Stands in for the on-device card OCR engine's photo screen: no engine or camera here, so it
 * comes back cancelled.
 */
public class TRCardScan extends Activity {
    public static final int RESULT_GET_CARD_OK = 2;
    public static final int RESULT_GET_CARD_CANCLE = 3;
    public static boolean isOpenProgress;
    public static String ShowCopyRightTxt = "";
    public static Bitmap HeadImgBitmap;
    public static Bitmap TakeBitmap;
    private static TengineID engineType = TengineID.TUNCERTAIN;

    public static void SetEngineType(TengineID type) {
        engineType = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_GET_CARD_CANCLE);
        finish();
    }
}
