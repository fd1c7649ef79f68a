/*
 * Singleton that loads, verifies and draws electronic seal signatures for a PDF opened through a
 * MuPDFCore. initialize must run before any other call, because it builds the static signature
 * pool that every other method reads without a null check. Loading runs on a background task that
 * asks the pool to load each page and then sorts the pool's combined list. Verification runs on
 * one page or across all pages: each page is loaded through the pool and its signatures are
 * verified one at a time, with the listener told before and after. Drawing reads each signature's
 * verify status and parser to paint bars and a signing-time text onto the page canvas.
 */
package com.quasadex.pdf.seal.verify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.artifex.mupdf.AsyncTask;
import com.artifex.mupdf.MuPDFCore;
import com.quasadex.base.server.HttpException;
import com.quasadex.pdf.seal.IPDFSignature;
import com.quasadex.pdf.seal.IPDFVerifyListener;
import com.quasadex.pdf.seal.util.FLog;
import com.quasadex.seseal.ISignatureParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 功能：提供PDF电子印章验签、显示接口
 *@see IPDFVerifyListener
 */
public class PDFSealVerifier {

    /**
     * Single shared instance, created lazily inside getInstance.
     */
    private static PDFSealVerifier instance = null;
    /**
     * Overwritten on every getInstance call, so drawing uses the context passed by the most recent
     * caller.
     */
    private static Context mContext;
    private MuPDFCore mCore;
    private AsyncTask<Void, Void, Void> mLoadTasker;
    private AsyncTask<Void, Void, Void> mVerifyTasker;
    private SealVerifyView.OnMenuClickListener mMenuListener = null;

    /**
     * Public and static, so one pool is shared process-wide; initialize replaces it.
     */
    public static SealSignaturePool mSealSignaturePool;

    private PDFSealVerifier() {}

    /**
     * Synchronized so two concurrent first callers cannot create two instances.
     */
    public static synchronized PDFSealVerifier getInstance(Context context) {
        if (instance == null) {
            instance = new PDFSealVerifier();
        }
        mContext = context;
        return instance;
    }

    public void initialize(MuPDFCore core) {
        mCore = core;
        // An existing pool is only logged here, not cleared, before the new one replaces it.
        if (mSealSignaturePool != null) {
            FLog.e("Signature pool is not null, size is %d", mSealSignaturePool.mSortSignatureList.size());
        }
        mSealSignaturePool = new SealSignaturePool(mCore);
    }

    public void clear() {
        mSealSignaturePool.clear();
    }


    public void setMenuListener(SealVerifyView.OnMenuClickListener listener) {
        mMenuListener =  listener;
    }

    /**
     * 功能：加载pdf中所有电子签章信息
     */
    public void loadSignatureAll() {
        // Cancels any earlier load so that only one load task is tracked; cancel(true) also
        // requests interruption of a running one.
        if (mLoadTasker != null) {
            mLoadTasker.cancel(true);
            mLoadTasker = null;
        }
        mLoadTasker = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (int page = 0; page < mCore.countPages(); page++) {
                    if (!mSealSignaturePool.loadSignatrue(page)) {
                        FLog.e("Failed to load signature on page %d", page);
                    }
                }
                // Sorting runs only after every page has been visited, so mSortSignatureList
                // covers the whole document.
                mSealSignaturePool.sortAllSealAnnotList();
                return null;
            }
        };

        mLoadTasker.execute();
    }

    /**
     * 功能：创建验证某一页电子印章签名的任务
     */
    public AsyncTask<Void, Void, Void> createVerifyTaskInPage(final int page, View view, final IPDFVerifyListener listener) {
        final View finalView = view;
        AsyncTask<Void, Void, Void> tasker = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                verifySignature(page, this);
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Invalidating the view triggers a redraw, so drawSignatureOnPageView paints the
                // new statuses.
                if (finalView != null) finalView.invalidate();
                if (listener != null) listener.onVerifyFinish();
            };

            protected void onPreExecute() {
                if (listener != null) listener.onVerifyPre();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                FLog.d("Verify tasker was cancelled");
                // Calling onVerifyFinish on cancel as well keeps every onVerifyPre matched by a
                // finish call.
                if (listener != null) listener.onVerifyFinish();
            }
        };
        return tasker;
    }

    /**
     * Unlike createVerifyTaskInPage, listener is used without a null check, and this task's
     * onCancelled does not notify it.
     */
    public void verifySignatureInAll(final IPDFVerifyListener listener) {
        if (mVerifyTasker != null) {
            mVerifyTasker.cancel(true);
            mVerifyTasker = null;
        }
        mVerifyTasker = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                listener.onVerifyPre();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                for (int page = 0; page < mCore.countPages(); page++) {
                    // Cancellation is checked only between pages, so a page already being verified
                    // finishes first.
                    if (isCancelled()) break;
                    verifySignature(page, this);
                }
                return null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                listener.onVerifyFinish();
            }
        };

        mVerifyTasker.execute();
    }

    /**
     * 功能： 获取pdf中所有签名信息列表
     */
    public List<IPDFSignature> getSignatureSortList() {
        // Builds a new list, so callers cannot reorder the pool's sorted list, though the elements
        // are the same objects.
        List<IPDFSignature> signatureList = new ArrayList<>();
        for (SealSignature signature : mSealSignaturePool.mSortSignatureList) {
            signatureList.add(signature);
        }
        return signatureList;
    }

    /**
     * 功能： 获取某页第几个电子签章
     */
    public IPDFSignature getSignature(int page, int index) {
        List<SealSignature> signatureList = mSealSignaturePool.getSignatureList(page);
        if (signatureList != null) {
            // index is not range-checked, so List.get throws IndexOutOfBoundsException when it is
            // out of range.
            return signatureList.get(index);
        }
        return null;
    }

    /**
     * 功能：绘制某页签名和时间水印
     */
    public void drawSignatureOnPageView(int page, View view, float zoom, Canvas canvas) {
        List<SealSignature> signatureList = mSealSignaturePool.getSignatureList(page);
        // A null list means the page was never loaded, so nothing is drawn.
        if (signatureList == null) {
            FLog.e("致命错误: 该页面未加载签章");
            return ;
        }
        for (SealSignature signature : signatureList) {
            Log.e("size...........", "" + signatureList.size());
            // Status 0 or 3 skips both the bars and the time text; status 2 gets bars plus time,
            // and any other status gets the time only.
            if (signature.getVerifyStatus().mStatus == 0
                    || 3 == signature.getVerifyStatus().mStatus) continue;
            RectF sealRect = signature.getWidgetRect();
            // status 2: mark the seal with two horizontal bars
            if (2 == signature.getVerifyStatus().mStatus) {
                Paint paint = new Paint();
                paint.setColor(0x69696969);
                paint.setAlpha(250);
                // The widget rect is in page units, and multiplying by zoom converts it to view
                // pixels.
                RectF outrect = new RectF(sealRect.left*zoom, sealRect.top*zoom, sealRect.right*zoom, sealRect.bottom*zoom);
                // The cast applies before the division, so a height of 85.6 gives 85 / 8 = 10. The
                // bars then span top+20 to top+30 and top+50 to top+60, the third and sixth
                // eighths.
                int hRect = (int) (outrect.bottom-outrect.top) / 8;
                RectF rect1 = new RectF(outrect.left, outrect.top+hRect*2, outrect.right, outrect.top+hRect*3);
                RectF rect2 = new RectF(outrect.left, outrect.top+hRect*5, outrect.right, outrect.top+hRect*6);
                canvas.drawRect(rect1.left, rect1.top, rect1.right, rect1.bottom, paint);
                canvas.drawRect(rect2.left, rect2.top, rect2.right, rect2.bottom, paint);
            }

            ISignatureParser parse = signature.getVerifyParse();
            if (parse == null) continue;
            // A time is drawn only when the parser has both a signing time and a show setting.
            if (parse.getTime() == null || parse.getSignTimeShow() == null) continue;
            int color = parse.getSignTimeColor();
            String fontName = parse.getSignTimeFontName();
            int fontSize = parse.getSignTimeFontSize();
            int timeShowFormat = parse.getSignTimeShowFormat();
            String position = parse.getSignTimePosition();
            Date time = parse.getTime();
            TimeShowDraw drawShow = new TimeShowDraw(mContext, sealRect, time, timeShowFormat, position, fontName, fontSize, color);
            Paint paint = drawShow.getTextPaint(zoom);
            Path path = drawShow.getTextPosition(zoom);
            // Text starts at the path's beginning (horizontal offset 0) and is shifted by zoom
            // pixels along the vertical offset.
            canvas.drawTextOnPath(drawShow.getText(), path, 0, zoom*1, paint);
        }
    }

    private void verifySignature(int page, AsyncTask<Void, Void, Void> tasker) {
        // If the page cannot be loaded, nothing on it is verified.
        if (!mSealSignaturePool.loadSignatrue(page)) {
            FLog.e("Failed to load signature by page %d verify", page);
            return;
        }
        List<SealSignature> signatureList = mSealSignaturePool.getSignatureList(page);
        // The flag is reset for each page, so a network error affects only the signatures after it
        // on the same page.
        boolean isNetWorkError = false;

        for (SealSignature signature : signatureList) {
            try {
                // The first argument becomes true only after an earlier signature on this page has
                // thrown HttpException, and only for auth type 0. For example, if signature 1
                // fails, signature 2 with auth type 0 gets true.
                signature.verifySignature(isNetWorkError && signature.getAuthType() == 0, tasker);
            } catch (HttpException e) {
                isNetWorkError = true;
            }
        }
    }
}
