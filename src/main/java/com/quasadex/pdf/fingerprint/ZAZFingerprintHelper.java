/*
 * Drives a fingerprint reader through the static ZAZAPIW handle: init() opens the device, getFp()
 * runs a multi-capture enrollment, and closed() powers the hardware down. getFp() reports to the
 * Handler given at construction with Message.what 0 (text to speak), 1 (an accepted intermediate
 * capture), 3 (the best final capture) and 5 (a capture that did not match the one before it).
 * setFingerprintTimes() must be called before getFp(), since the capture count defaults to 0 and
 * the loop would then run no captures.
 */
package com.quasadex.pdf.fingerprint;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ZAZFingerprintHelper {
    /**
     * Shared by every helper instance, so one helper's init() tears down the device another helper
     * opened.
     */
    public static ZAZAPIW ZAZAPI = null;// 指纹接口
    private int fingerprintTimes;// 指纹次数
    public Handler mhandler;// 操作指纹入库handler
    private Activity targetActivity;
    private String speakMsg;// 发声内容
    private final Handler emptyHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
        }
    };

    public ZAZFingerprintHelper(Activity context, Handler mainHander) {
        targetActivity = context;
        this.mhandler = mainHander;
    }

    /**
     * 初始化指纹
     */
    public boolean init() {
        boolean initSuccess = false;
        // An existing handle is uninitialized and powered off first, then the code waits one
        // second before a new handle opens the device.
        if (ZAZAPI != null) {
            ZAZAPI.UnInit_Fp();
            ZAZAPI.finger_power_off();// 关闭指纹,退出程序前一定要关闭
            ZAZAPI = null;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ZAZAPI = new ZAZAPIW(targetActivity, 4, 1);
        // Up to three attempts, one second apart; an Init_Fp call lasting over 2000 ms stops
        // retrying and the method returns false.
        for (int i = 0; i < 3; i++) {
            Log.e("gpf", "init() times at " + i);
            long l = System.currentTimeMillis();
            if (ZAZAPI != null) {
                boolean ret = ZAZAPI.Init_Fp();
                long l1 = System.currentTimeMillis();
                if (l1 - l > 2000) {
                    break;
                }
                if (ret) {
                    initSuccess = true;
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }

        }
        return initSuccess;
    }

    /**
     * 获取指纹值
     *
     * @return 质量分最高的指纹，取消或比对失败时返回null
     */
    public FingerPrint getFp() {
        // 多次采集指纹，返回质量分最高的指纹
        List<FingerPrint> list = new ArrayList<>();
        int ret;
        // i starts at 1 so that i == fingerprintTimes marks the last capture; e.g. with 3 captures
        // the prompts before captures 2 and 3 say 2 and 1 remaining.
        for (int i = 1; i <= fingerprintTimes; i++) {
            if (i != 1) {
                speakMsg = "您还要录入" + (fingerprintTimes - i + 1) + "次指纹。";
                Message msg = Message.obtain();
                msg.what = 0;
                msg.obj = speakMsg;
                mhandler.sendMessage(msg);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Repeats until one capture yields an image, a template and a quality above 50; only
            // the cancel flag ends it early, powering the reader off and returning null.
            while (true) {
                if (FingerprintHelper.cancle) {// 录入已取消
                    ZAZAPI.finger_power_off();
                    return null;
                }
                // Fresh arrays on each attempt keep the image and template arrays handed to
                // earlier FingerPrint objects from being overwritten by later captures.
                ZAZAPI.G_binImage = new byte[92160];
                ret = ZAZAPI.UpFpimage(ZAZAPI.G_binImage, ZAZAPI.G_nWidth,
                        ZAZAPI.G_nHeight);
                if (ret == 1) {// 如果图像采集成功
                    Bitmap[] bmpout = new Bitmap[1];
                    ZAZAPI.showimg(ZAZAPI.G_binImage, ZAZAPI.G_nWidth,
                            ZAZAPI.G_nHeight, bmpout);
                    int g_ret = ZAZAPI.ImageQuality(ZAZAPI.G_binImage,
                            ZAZAPI.G_nWidth, ZAZAPI.G_nHeight);
                    ZAZAPI.G_TemplateA = new byte[1024];
                    int t_nRet = ZAZAPI.CreateTemplate(ZAZAPI.G_binImage,
                            ZAZAPI.G_nWidth[0], ZAZAPI.G_nHeight[0],
                            ZAZAPI.G_TemplateA);
                    if (t_nRet == 1 && g_ret > 50) {// 图像采集成功,并符合质量分
                        String fpValue = byte2Hex(ZAZAPI.G_TemplateA);
                        FingerPrint pf = new FingerPrint();
                        pf.setFpImg(bmpout[0]);// 读取到指纹的图形
                        pf.setFpVal(fpValue);// 读取到指纹的16进制值
                        pf.setImg(ZAZAPI.G_binImage);// 读取到指纹的图片流
                        pf.setTemplate(ZAZAPI.G_TemplateA);// 读取到指纹的模板
                        pf.setQuality(g_ret);// 读取到指纹的质量分
                        list.add(pf);
                        // From the second capture on, the new raw image is matched against the
                        // first 512 bytes of the previous template; a thrown exception leaves
                        // result at 0, which counts as a mismatch.
                        if (list.size() > 1) {
                            FingerPrint fp = list.get(list.size() - 2);
                            int[] t = new int[1];
                            int result = 0;
                            try {
                                byte[] images = new byte[512];
                                System.arraycopy(fp.getTemplate(), 0, images, 0,
                                        512);
                                result = ZAZAPI.ImgMatch(ZAZAPI.G_binImage,
                                        images, t);
                            } catch (Exception ex) {
                                Log.e("gpf", Log.getStackTraceString(ex));
                            }
                            Log.i("gpf", "result: " + result);
                            // A mismatch sends what=5 and returns null, discarding all captures
                            // collected so far.
                            if (result == 1 && t[0] > 0.5) {
                                Log.e("gpf", "match KO");
                            } else {
                                Message msg = Message.obtain();
                                msg.what = 5;
                                mhandler.sendMessage(msg);
                                return null;
                            }
                        }
                        // The last capture sends the success text as what=0 instead of what=1, and
                        // the best capture follows below as what=3.
                        if (i != fingerprintTimes) {
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = pf;
                            mhandler.sendMessage(msg);
                        } else {
                            speakMsg = "指纹录入成功！";
                            Message msg = Message.obtain();
                            msg.what = 0;
                            msg.obj = speakMsg;
                            mhandler.sendMessage(msg);
                        }
                        break;
                    }
                }
            }
        }

        // Strict comparison keeps the earlier capture on ties; with an empty list the fresh
        // FingerPrint itself is reported and returned.
        FingerPrint fp = new FingerPrint();
        for (FingerPrint obj : list) {
            if (obj.getQuality() > fp.getQuality()) {
                fp = obj;
            }
        }
        Message msg = Message.obtain();
        msg.what = 3;
        msg.obj = fp;
        mhandler.sendMessage(msg);
        return fp;
    }

    /**
     * Each byte is masked to 0-255 and written as two lowercase hex digits, e.g. -1 gives "ff" and
     * 10 gives "0a", so a 1024-byte template becomes 2048 characters.
     */
    public static String byte2Hex(byte[] bt) {
        StringBuffer strBuf = new StringBuffer();
        int y;
        for (int i = 0; i < bt.length; i++) {
            y = bt[i] & 0xFF;
            String strTemp = Integer.toHexString(y);
            if (strTemp.length() == 1)
                strBuf.append("0");
            strBuf.append(strTemp);
        }
        return strBuf.toString();
    }

    public static byte[] hexStr2ByteArray(String hexString) {
        hexString = hexString.toLowerCase();
        // An odd-length string drops its last character; e.g. "0aFF" becomes {0x0a, (byte)0xff}.
        byte[] byteArray = new byte[hexString.length() / 2];
        int k = 0;
        for (int i = 0; i < byteArray.length; i++) {// 因为是16进制，最多只会占用4位，转换成字节需要两个16进制的字符，高位在先
            // A non-hex character makes Character.digit return -1, so in the low position the byte
            // becomes 0xFF and in the high position 0xF0 combined with the low digit.
            byte high = (byte) (Character.digit(hexString.charAt(k), 16) & 0xff);
            byte low = (byte) (Character.digit(hexString.charAt(k + 1), 16) & 0xff);
            byteArray[i] = (byte) (high << 4 | low);
            k += 2;
        }
        return byteArray;
    }

    /**
     * Leaves ZAZAPI set, so a later init() still runs its teardown step on this handle.
     */
    public void closed() {
        if (ZAZAPI != null) {
            ZAZAPI.finger_power_off();// 关闭指纹,退出程序前一定要关闭
            ZAZAPI.card_power_off();// 关闭卡片电源
        }
    }

    public int getFingerprintTimes() {
        return fingerprintTimes;
    }

    public void setFingerprintTimes(int fingerprintTimes) {
        this.fingerprintTimes = fingerprintTimes;
    }
}
