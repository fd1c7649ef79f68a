/*
 * Drives a USB fingerprint reader through the DigitalPersona U.are.U library. init finds exactly
 * one attached reader, registers a receiver for the USB permission answer and, when permission is
 * already held, probes the reader. getFp then captures fingerprintTimes prints, turns each into an
 * image and an ANSI 378 template, compares consecutive prints, and reports prompts and the chosen
 * print to the caller's Handler. isAcceptPermission and isClose gate getFp, so init must run
 * first.
 */
package com.quasadex.pdf.fingerprint;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.digitalpersona.uareu.UareUSampleJava.Globals;
import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbException;
import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbHost;

import java.util.ArrayList;
import java.util.List;

public class BiometricFingerprintHelper {

    /** Standard reader collection, for all occasions. */
    private ReaderCollection mReaders;
    /** Member representing an attached reader. */
    private Reader m_reader;

    /**
     * Number of capture rounds getFp runs; a value below 1 makes it capture nothing and return
     * null.
     */
    private int fingerprintTimes = 1;

    private int m_DPI = 0;

    /**
     * Set by init's probe or by the permission receiver; getFp returns null while it is false.
     */
    private boolean isAcceptPermission = false;

    /**
     * Prints captured in the current getFp call. Consecutive entries are compared, and the
     * selection step reads them by index.
     */
    private List<FingerPrint> mFPList = new ArrayList<FingerPrint>();

    private Activity targetActivity;

    public Handler mhandler;

    private Engine m_engine;

    private static final String ACTION_USB_PERMISSION = "com.digitalpersona.uareu.dpfpddusbhost.USB_PERMISSION";
    private static final String TAG = "FingerprintHelper";

    private static final boolean DEBUG = true;
    private String speakMsg;//语音

    /**
     * Set by a successful closed() and reset by init; getFp checks it before each capture round,
     * so a close ends the loop.
     */
    private boolean isClose = false;

    private boolean isReceiverRegistered = false;






    public BiometricFingerprintHelper(Activity activity, Handler handler) {
        this.targetActivity = activity;
        this.mhandler = handler;
    }


    /**
     * Returns true only when exactly one reader is found and no exception occurs; with zero or
     * with two or more readers it returns false. A true result can still leave isAcceptPermission
     * false when the permission check fails, until mUsbReceiver records a grant.
     */
    public boolean init() {
        isClose = false;
        int size = 0;
        String readerName = null;
        try {
            mReaders = Globals.getInstance().getReaders(targetActivity.getApplicationContext());
        } catch (UareUException e) {
            e.printStackTrace();
            return false;
        }
        size = mReaders.size();
        if (size <= 0) {
            return false;
        } else if (size <= 1) {
            readerName = mReaders.get(0).GetDescription().name;
        }
        Globals.ClearLastBitmap();
        if (!TextUtils.isEmpty(readerName)) {
            try {
                m_reader = Globals.getInstance().getReader(readerName, targetActivity.getApplicationContext());
                PendingIntent mPermissionIntent;
                mPermissionIntent = PendingIntent.getBroadcast(targetActivity.getApplicationContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                if (!isReceiverRegistered) {
                    targetActivity.getApplicationContext().registerReceiver(mUsbReceiver, filter);
                    isReceiverRegistered = true;
                }
                if (DPFPDDUsbHost.DPFPDDUsbCheckAndRequestPermissions(targetActivity.getApplicationContext(), mPermissionIntent, readerName)) {
                    try {
                        // Opening exclusively and then closing at once confirms the reader can be
                        // used. A failure here makes init return false, while the receiver stays
                        // registered.
                        m_reader.Open(Reader.Priority.EXCLUSIVE);
                        m_reader.Close();
                        isAcceptPermission = true;
                    } catch (UareUException e) {
                        displayReaderNotFound();
                        return false;
                    }
                }
            } catch (UareUException e) {
                displayReaderNotFound();
                return false;
            } catch (DPFPDDUsbException e) {
                displayReaderNotFound();
                return false;
            }
        } else {
            displayReaderNotFound();
            return false;
        }
        return true;
    }

    /**
     * Returns null without permission. Otherwise it runs the capture rounds, picks one print and
     * sends it as DRAW_COMPLETED. It returns null if a close happens mid-loop or if fewer prints
     * than rounds were collected.
     */
    public FingerPrint getFp() {

        if (!isAcceptPermission) {
            return null;
        }

        try {
            m_reader.Open(Reader.Priority.EXCLUSIVE);
            m_DPI = Globals.GetFirstDPI(m_reader);
            m_engine = UareUGlobal.GetEngine();
        } catch (UareUException e1) {
            e1.printStackTrace();
        }

        // The list is reused across calls, so it is emptied before new captures.
        mFPList.clear();

        for (int i = 1; i <= fingerprintTimes; i++) {
            if (isClose) {
                return null;
            }
            // From the second round on, a spoken prompt gives the rounds left: with
            // fingerprintTimes 3, round 2 says 3 - 2 + 1 = 2.
            if (i != 1) {
                speakMsg = "您还要录入" + (fingerprintTimes - i + 1) + "次指纹。";
                Message msgRet = Message.obtain();	//发送语音播报
                msgRet.what = 0;
                msgRet.obj = speakMsg;
                mhandler.sendMessage(msgRet);
            }
            // A capture exception calls closed(), which sets isClose if the reader closes, so the
            // next round returns null. cap_result stays null, and this round adds nothing.
            Reader.CaptureResult cap_result = null;
            try {
                cap_result = m_reader.Capture(Fid.Format.ANSI_381_2004, Globals.DefaultImageProcessing, m_DPI, -1);
            } catch (Exception e) {
                logDebug("error during capture: " + e.toString());
                closed();
            }
            if (cap_result != null && cap_result.image != null) {
                try {
                    //处理指纹图片
                    Bitmap m_bitmap = Globals.GetBitmapFromRaw(cap_result.image.getViews()[0].getImageData(), cap_result.image.getViews()[0].getWidth(),
                            cap_result.image.getViews()[0].getHeight());
                    // Compare later uses the template, not the image. If building either one
                    // fails, the print is only logged and is not added.
                    Fmd fmd = m_engine.CreateFmd(cap_result.image, Fmd.Format.ANSI_378_2004);

                    FingerPrint fp = new FingerPrint();
                    fp.setFpImg(m_bitmap);
                    fp.setFmd(fmd);
                    fp.setQuality2(cap_result.quality);
                    mFPList.add(fp);
                } catch (Exception e) {
                    logDebug("Engine error: "+ e.toString());
                }
                logDebug("qualityToString:"+ cap_result.quality.name());


                //比对指纹，不同就重新录入
                if (mFPList.size() > 1) {
                    try {
                        // Compares the two newest templates; a score under 21474 counts as the
                        // same finger. A mismatch only sends WRONG_FINGER: the new print stays in
                        // the list and the round count is not reset.
                        int score = m_engine.Compare(mFPList.get(mFPList.size() - 1).getFmd(), 0, mFPList.get(mFPList.size() - 2).getFmd(), 0);
                        if (score < 21474) {// 0x7fffffff / 100000
                            logDebug("与上一次指纹相符");
                        } else {
                            Message msg = Message.obtain();
                            msg.what = FingerprintHelper.WRONG_FINGER;	//指纹不一致
                            mhandler.sendMessage(msg);
                            Log.e(TAG, "指纹不相同！");
                        }
                    } catch (UareUException e) {
                        e.printStackTrace();
                    }
                }

                // Every round but the last sends DRAW with the newest print, if there is one. The
                // last round only sends spoken text.
                if (i != fingerprintTimes) {
                    if (!mFPList.isEmpty()) {
                        Message msg = Message.obtain();
                        msg.what = FingerprintHelper.DRAW;	//指纹还未录入完成
                        msg.obj = mFPList.get(mFPList.size() - 1);
                        mhandler.sendMessage(msg);
                    }
                } else {
                    speakMsg = "指纹录入成功！";
                    Message completeMsg = Message.obtain();	//录入完成，语音播报
                    completeMsg.what = 0;
                    completeMsg.obj = speakMsg;
                    mhandler.sendMessage(completeMsg);
                }
            }
        }

        // Walks consecutive pairs and keeps the print whose Quality constant compares higher, or
        // the later print on a tie. fp ends as the winner of the last pair only, so with 3 prints
        // it is the better of prints 2 and 3. A missing pair returns null without sending
        // DRAW_COMPLETED.
        FingerPrint fp = null;
        for (int i = 0; i < fingerprintTimes - 1; i++) {
            FingerPrint fp1=null;
            FingerPrint fp2=null;
            if (mFPList.size() > i+1) {
                fp1 = mFPList.get(i);
                fp2 = mFPList.get(i + 1);
            } else {
                return null;
            }
            if (fp1.getQuality2().compareTo(fp2.getQuality2()) > 0) {
                fp = fp1;
            }else {
                fp = fp2;
            }
        }

        // With a single round the pair loop does not run, so the only print is taken directly, or
        // null is returned with no message if that capture failed.
        if (fingerprintTimes == 1) {
            if (mFPList.isEmpty()) {
                return null;
            }
            fp = mFPList.get(0);
        }


        Message msg = Message.obtain();
        msg.what = FingerprintHelper.DRAW_COMPLETED;	//指纹录入完成
        msg.obj = fp;
        mhandler.sendMessage(msg);


        return fp;
    }

    /**
     * Unregisters the receiver, then cancels any capture and closes the reader. isClose becomes
     * true only if both succeed; any exception, including one caused by a reader init never set,
     * is printed and swallowed.
     */
    public void closed() {
        if (isReceiverRegistered) {
            targetActivity.getApplicationContext().unregisterReceiver(mUsbReceiver);
            isReceiverRegistered = false;
        }
        try {
            m_reader.CancelCapture();
            m_reader.Close();
            isClose = true;
        } catch (UareUException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public int getFingerprintTimes() {
        return fingerprintTimes;
    }

    /**
     * Takes effect on the next getFp call, which reads it for the round count, the prompts and the
     * selection.
     */
    public void setFingerprintTimes(int fingerprintTimes) {
        this.fingerprintTimes = fingerprintTimes;
    }
    public void displayReaderNotFound() {
        logDebug("displayReaderNotFound!");
    }

    private void logDebug(String message)
    {
        Log.d(TAG, message);
    }

    /** Broadcast receiver for device permission request. */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        // Other actions are ignored. A grant sets isAcceptPermission only when the intent carries
        // a device; a denial clears it, so a later getFp returns null until permission is granted
        // again.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action))
            {
                synchronized(this)
                {
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    {
                        if (device != null)
                        {
                            logDebug("获取权限成功");
                            isAcceptPermission = true;
                        }
                    }
                    else
                    {
                        logDebug("获取权限失败");
                        isAcceptPermission = false;
                    }
                }
            }
        }
    };
}
