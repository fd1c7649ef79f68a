package com.turui.bank.ocr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.idcard.TengineID;

/**
 * Stands in for the on-device card OCR engine's scanning screen: no engine or camera here, so it
 * comes back cancelled.
 */
public class CaptureActivity extends Activity {
    public static final int RESULT_SCAN_BANK_OK = 4;
    public static final int RESULT_SCAN_IDCAD_OK = 5;
    public static final int RESULT_SCAN_CANCLE = 6;
    public static TengineID tengineID = TengineID.TUNCERTAIN;
    public static String ShowCopyRightTxt = "";
    public static Bitmap SmallBitmap;
    public static Bitmap TakeBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_SCAN_CANCLE);
        finish();
    }
}
