/*
 * Drives an overlay where the user places a seal image on a PDF page and then confirms or cancels
 * it. show sizes and positions the inner SealTextView from the given rectangle and point, wires
 * confirm and cancel either to the view's own tap callbacks or to two supplied buttons, and fades
 * the overlay in. Confirming takes the SealTextView's centre in its parent's coordinates and
 * passes the bitmap and certificate to createText, which builds the sign data on a background task
 * and reports back through the OnMenuClickListener. The listener from the latest show call is kept
 * in a field that every callback reads. Certificate helpers load the application's certificate
 * list, keep signing certificates, and log one in.
 */
package com.quasadex.pdf.seal.signtext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.artifex.mupdf.AsyncTask;
import com.artifex.mupdf.PageView;
import com.artifex.mupdf.R;
import com.quasadex.pdf.seal.IPDFCert;
import com.quasadex.pdf.seal.IPDFConfig;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFException;
import com.quasadex.pdf.seal.global.PDFCert;
import com.quasadex.pdf.seal.global.PDFSign;
import com.quasadex.pdf.seal.written.utils.SealMeaker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the inflated overlay (mView) and the movable seal view inside it; callers add mView to
 * their own layout.
 */
public class SealSignTextView {

    public View mView;
    public SealTextView mSealTextView;

    private View mSealTextMenuView;
    private View mBtnSealTextAdd;
    private View mBtnSealTextCancel;
    private boolean mIsMenuShowing;

    private Activity mParantActivity;
    private IPDFConfig mGlobalConfig;

    /**
     * Callbacks from the overlay to its host: showWaitDlg and hideWaitDlg bracket the background
     * work, onClickOK receives the built sign data, the certificate and the seal's centre point.
     */
    public interface OnMenuClickListener {
        void onClickOK(final PDFSign resultParam, PDFCert certData, Point loc);

        void onClickCancel();

        void showWaitDlg(final String message);

        void hideWaitDlg();
    }

    private boolean onSigner = false;
    private PDFCert mCertData;
    private PDFSign mSignParam;
    private Point mSignLoc;
    private float mScale;
    /**
     * Scale passed to SealMeaker.getText; hidden resets it to 1 after each use of the overlay.
     */
    private float mPageScale = 1;

    /**
     * The context is cast to Activity, so any other Context throws ClassCastException; overlay and
     * seal start invisible so nothing shows until show is called.
     */
    public SealSignTextView(Context context) {
        mParantActivity = (Activity) context;
        mView = ((Activity) context).getLayoutInflater().inflate(R.layout.seal_signtext_layout, null);
        mSealTextView = (SealTextView) mView.findViewById(R.id.signer_seal_text);

        mView.setVisibility(View.INVISIBLE);
        mSealTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * A null btnSure selects tap mode on the seal view itself; when btnSure is given, btnCan must
     * be non-null too, since a listener is set on it unconditionally.
     */
    public void show(final RectF imageRect, Point position, final String title, final PDFCert cert, View btnSure, View btnCan, final Bitmap bitmap, final OnMenuClickListener listener) {
        mMenuClickListener = listener;
        // Float edges are truncated by the int cast, e.g. left 10 and right 110.7 give width 100.
        int width = (int) (imageRect.right - imageRect.left);
        int height = (int) (imageRect.bottom - imageRect.top);
        Log.e("width~~~~", width + "++" + height);
        mSealTextView.setImageSize(width, height);
        mSealTextView.setPosition(position);
        mSealTextView.setSreenRegion(PageView.width, PageView.height);

        if (btnSure == null) {
            mSealTextView.onSingleClick(new SealTextView.OntapSignCancleListener() {
                @Override
                public boolean tapOnSign() {
                    if (mMenuClickListener != null) {
                        // Centre in parent coordinates with integer halving, e.g. left 40 and
                        // width 201 give x = 40 + 100 = 140.
                        Point imageCenterPos = new Point(mSealTextView.getLeft()
                                + mSealTextView.getWidth() / 2, mSealTextView.getTop()
                                + mSealTextView.getHeight() / 2);
                        createText(bitmap, cert, imageCenterPos);
                    }
                    return true;
                }

                @Override
                public boolean tapOnCanle() {
                    if (mMenuClickListener != null) {
                        mMenuClickListener.onClickCancel();
                    }
                    return true;
                }
            });
        } else {
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMenuClickListener != null) {
                        Point imageCenterPos = new Point(mSealTextView.getLeft()
                                + mSealTextView.getWidth() / 2, mSealTextView.getTop()
                                + mSealTextView.getHeight() / 2);
                        createText(bitmap, cert, imageCenterPos);
                    }
                }
            });
            btnCan.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mMenuClickListener != null) {
                        mMenuClickListener.onClickCancel();
                    }
                }
            });
        }
        // The seal is made visible before the overlay fades in so both appear together.
        mSealTextView.setVisibility(View.VISIBLE);
        showBackground();
    }

    private Canvas signTextCanvas = null;
    private Bitmap signTextBitmap = null;

    /**
     * A null bitmap returns at once, with no wait dialog and no listener call; the listener itself
     * is used unchecked here, so callers check it before calling.
     */
    private void createText(final Bitmap bitmap, final PDFCert cert, final Point point) {
        if (bitmap == null)
            return;
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Cleared first so a failed build leaves null, which onPostExecute treats as an
                // error.
                mSignParam = null;
                try {
                    // Any exception is printed and swallowed; the failure only shows up as a null
                    // mSignParam.
                    mSignParam = SealMeaker.getText(cert, bitmap, mPageScale, mParantActivity);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPreExecute() {
                mMenuClickListener.showWaitDlg("正在处理签批数据，请稍候...");
            }

            @Override
            protected void onPostExecute(Void params) {
                mMenuClickListener.hideWaitDlg();
                // The overlay closes before either outcome is reported, so it is hidden on success
                // and on failure alike.
                hidden();
                if (mSignParam == null) { // 签字出错
                    mMenuClickListener.onClickCancel();
                    Toast.makeText(mParantActivity, "手写签批失败", Toast.LENGTH_SHORT).show();
                } else {
                    mMenuClickListener.onClickOK(mSignParam, cert, point);
                }
            }

            // On cancellation the wait dialog is closed and the user is told, without calling
            // onClickOK or onClickCancel.
            @Override
            protected void onCancelled() {
                onSigner = false;
                mMenuClickListener.hideWaitDlg();
                Toast.makeText(mParantActivity, "用户取消签批操作。", Toast.LENGTH_SHORT).show();
            }

        }.execute();
    }

    /**
     * Returns true when a certificate is logged in or a selection dialog has been shown; a
     * loadCerts failure is only printed and the list is still read.
     */
    private boolean checkCert() {
        try {
            PDFApplication.loadCerts();
        } catch (PDFException e) {
            e.printStackTrace();
        }
        List<IPDFCert> certsAll = PDFApplication.getCertList();
        List<IPDFCert> certs = null;
        if (certsAll != null) {
            certs = new ArrayList<IPDFCert>();
            for (IPDFCert i : certsAll) {
                // Each entry is cast to PDFCert, so the list must hold only PDFCert instances;
                // non-signing certificates are dropped.
                if (((PDFCert) i).getSignCert().isSignCert()) {
                    certs.add(i);
                }
            }
        }
        if (certs == null || certs.size() <= 0) {
            Toast.makeText(mParantActivity, "证书不存在,无法签批！", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // On a public device the certificate named by the configured unique id is looked up;
            // it may be null, in which case the normal selection path runs.
            boolean isPublic = mGlobalConfig.isPublicEquipment();
            String certPass = null;
            if (isPublic) {
                String certUique = mGlobalConfig.getPublicCertUnique();
                certPass = mGlobalConfig.getPublicPassword();
                mCertData = PDFApplication.getCert(certUique);
            }
            // With one signing certificate, either the public certificate logs in with the
            // configured password or the first certificate gets a login dialog; a failed or
            // refused login returns false.
            if (certs.size() == 1) {
                // On a public device the configured certificate is logged in directly
                try {
                    if (isPublic && mCertData != null) {
                        mCertData.login(certPass);
                        return true;
                    }
                } catch (PDFException e) {
                    e.printStackTrace();
                    return false;
                }
                mCertData = (PDFCert) certs.get(0);
                boolean temp;
                try {
                    temp = mCertData.showLoginDialog(mParantActivity, "登录证书", false, true);
                } catch (PDFException e) {
                    e.printStackTrace();
                    return false;
                }
                if (!temp) {
                    return false;
                }
                return true;
            } else {
                try {
                    if (isPublic && mCertData != null) {
                        mCertData.login(certPass);
                        return true;
                    }
                } catch (PDFException e) {
                    e.printStackTrace();
                    return false;
                }
                // With several certificates true is returned as soon as the chooser is shown; the
                // login happens later in the dialog's click handler, so true here does not mean
                // logged in.
                SelectPDFCert();
                return true;
            }
        }
    }

    /**
     * Shows a chooser of signing certificates and logs in the one picked; cancelling or a failed
     * login hides the overlay.
     */
    private void SelectPDFCert() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mParantActivity);
        builder.setTitle("请选择一个签批证书");
        try {
            PDFApplication.loadCerts();
            List<IPDFCert> allCert = PDFApplication.getCertList();
            final Map<String, IPDFCert> allCertName = new HashMap<String, IPDFCert>();
            for (IPDFCert c : allCert) {
                if (((PDFCert) c).getSignCert().isSignCert()) {
                    // The label is the longer of the given and common names, with ties going to
                    // the common name, e.g. given "AB" and common "ABCD" give "ABCD"; certificates
                    // with equal labels collapse into one, the later replacing the earlier.
                    allCertName.put(c.getCertGivenName().length() > c.getCertCommonName().length() ? c.getCertGivenName() : c.getCertCommonName(), c);
                }
            }
            List<String> certList = new ArrayList<String>();
            Iterator<Map.Entry<String, IPDFCert>> iter = allCertName.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, IPDFCert> entry = iter.next();
                certList.add(entry.getKey());
            }
            // Names follow HashMap iteration order, not the order of the certificate list.
            final String[] certNames = certList.toArray(new String[certList.size()]);
            builder.setItems(certNames, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which indexes certNames, the same array shown in the dialog, so the lookup
                    // maps back to the chosen certificate.
                    mCertData = (PDFCert) allCertName.get(certNames[which]);
                    boolean temp;
                    try {
                        temp = mCertData.showLoginDialog(mParantActivity, "登录证书", false, true);
                        if (!temp) {
                            cancleChosenCert();
                        }
                    } catch (PDFException e) {
                        e.printStackTrace();
                        cancleChosenCert();
                    }

                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    cancleChosenCert();
                }
            });
            builder.show();
        } catch (PDFException e) {
            e.printStackTrace();
        }

    }

    private void cancleChosenCert() {
        mView.setVisibility(View.INVISIBLE);
    }

    private OnMenuClickListener mMenuClickListener = null;

    /**
     * Resets the page scale to 1 and hides the seal and the overlay; createText calls it before
     * reporting its result.
     */
    public void hidden() {
        mPageScale = 1;
        mSealTextView.setVisibility(View.INVISIBLE);
        hideBackground();
    }

    /**
     * Visibility is set before the 200 ms fade from transparent to opaque so the animation has
     * something to draw.
     */
    private void showBackground() {
        mView.setVisibility(View.VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(200);
        mView.setAnimation(animation);
        animation.startNow();
    }

    private void hideBackground() {
        // The overlay is set invisible at once, before the 200 ms fade-out is started.
        mView.setVisibility(View.INVISIBLE);
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(200);
        mView.setAnimation(animation);
        animation.startNow();
    }

    /**
     * The flag stops a second call from restarting the slide; the menu drops in from one menu
     * height above and becomes visible when the animation starts.
     */
    public void showMenu() {
        if (true != mIsMenuShowing) {
            Animation anim = new TranslateAnimation(0, 0, -mSealTextMenuView.getHeight(), 0);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mSealTextMenuView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }
            });
            mSealTextMenuView.startAnimation(anim);
            mIsMenuShowing = true;
        }
    }

    private void hiddenMenu() {
        if (true == mIsMenuShowing) {
            // Slides the menu up by its own height and hides it only when the animation ends; the
            // flag clears at once, so a showMenu during the slide starts a new animation.
            Animation anim = new TranslateAnimation(0, 0, 0, -mSealTextMenuView.getHeight());
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mSealTextMenuView.setVisibility(View.INVISIBLE);
                }
            });
            mSealTextMenuView.startAnimation(anim);
            mIsMenuShowing = false;
        }
    }
}
