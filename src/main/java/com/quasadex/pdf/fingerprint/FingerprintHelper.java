/*
 * Picks one of two fingerprint reader back ends at init, trying BiometricFingerprintHelper first
 * and ZAZFingerprintHelper second. It forwards getFp, closed and the round count to whichever one
 * init kept. Both helpers share the caller's Handler, which receives the message codes declared
 * here.
 */
package com.quasadex.pdf.fingerprint;

import android.app.Activity;
import android.os.Handler;

public class FingerprintHelper {

    /** 语音播报 */
    public static final int SPEAK = 0;
    /**
     * Sent with the newest print after every capture round except the last.
     */
    public static final int DRAW = 1;
    public static final int DRAW_BEFORE = 2;
    /** 指纹录入完成 */
    public static final int DRAW_COMPLETED = 3;
    /** 是否有指纹仪设备 */
    public static final int IS_FINGER_EQUIPMENT = 4;
    /** 与上一次录入的指纹不一致 */
    public static final int WRONG_FINGER = 5;
    /** 继续录入 */
    public static final int KO = 6;
    /** 重新录入 */
    public static final int NO_KO = 7;

    private Activity mActivity;

    private BiometricFingerprintHelper mBiometricFingerprintHelper;

    private ZAZFingerprintHelper mZAZFingerprintHelper;

    /**
     * True only after init found a reader; closed does nothing while it is false.
     */
    private boolean isHave = false;

    public static boolean cancle = false;

    public Handler mhandler;

    public FingerprintHelper(Activity activity, Handler handler) {
        this.mActivity = activity;
        this.mhandler = handler;
        if (mZAZFingerprintHelper == null) {
            mZAZFingerprintHelper = new ZAZFingerprintHelper(mActivity, mhandler);
        }

        if (mBiometricFingerprintHelper == null) {
            mBiometricFingerprintHelper = new BiometricFingerprintHelper(mActivity, mhandler);
        }
    }

    /**
     * The helper that succeeds is kept and the other is set to null. If neither succeeds, both
     * become null and false is returned, so getFp and getFingerprintTimes should only be called
     * after init returns true.
     */
    public boolean init() {
        if (mBiometricFingerprintHelper.init()) {
            mZAZFingerprintHelper = null;
            isHave = true;
            return true;
        } else if (mZAZFingerprintHelper.init()) {
            mBiometricFingerprintHelper = null;
            isHave = true;
            return true;
        } else {
            mZAZFingerprintHelper = null;
            mBiometricFingerprintHelper = null;
            isHave = false;
        }
        return false;
    }


    public FingerPrint getFp() {

        if (mBiometricFingerprintHelper == null) {
            return mZAZFingerprintHelper.getFp();
        } else {
            return mBiometricFingerprintHelper.getFp();
        }

    }

    public void closed() {
        if (!isHave) {
            return;
        }

        if (mBiometricFingerprintHelper == null) {
            mZAZFingerprintHelper.closed();
        } else {
            mBiometricFingerprintHelper.closed();
        }
    }

    public int getFingerprintTimes() {
        if (mBiometricFingerprintHelper == null) {
            return mZAZFingerprintHelper.getFingerprintTimes();
        } else {
            return mBiometricFingerprintHelper.getFingerprintTimes();
        }
    }

    /**
     * Forwards to each helper still present: before init it sets both, and after init only the one
     * kept. Set it before getFp runs.
     */
    public void setFingerprintTimes(int fingerprintTimes) {
        if (mZAZFingerprintHelper != null) {
            mZAZFingerprintHelper.setFingerprintTimes(fingerprintTimes);
        }
        if (mBiometricFingerprintHelper != null) {
            mBiometricFingerprintHelper.setFingerprintTimes(fingerprintTimes);
        }
    }

}
