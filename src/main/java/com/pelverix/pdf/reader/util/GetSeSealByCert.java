/*
 * Loads, on a new background thread, the seal parsers tied to a certificate through SealManager
 * and the BaseSEALURL string resource, then hands the list to an ISealListListener. The flag keeps
 * the service's order or reverses it, and both listener callbacks run on that worker thread.
 */
package com.pelverix.pdf.reader.util;

import android.app.Activity;

import com.tellafen.crypto.Cert;
import com.quasadex.base.SealManager;
import com.quasadex.seseal.ISealParser;
import com.pelverix.pdf.reader.R;
import com.pelverix.pdf.reader.interf.ISealListListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetSeSealByCert {
    Activity context;
    /**
     * Holds the result of the latest call; each run replaces it with the list returned by the
     * manager.
     */
    List<ISealParser> iSealParserList = new ArrayList<>();

    public GetSeSealByCert(Activity context) {
        this.context = context;
    }

    /**
     * 获取证书对应的印章列表
     *
     */
    public void CreateSeal(Cert coll, boolean positiveSequence, ISealListListener iSealListListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SealManager sealManager = new SealManager(context);
                iSealParserList.clear();
                try {
                    //获取印章
                    if (positiveSequence) {
                        iSealParserList = sealManager.getSealParserListByCert(coll, context.getString(R.string.BaseSEALURL));
                    } else {
                        //获取印章 并倒序
                        iSealParserList = sealManager.getSealParserListByCert(coll, context.getString(R.string.BaseSEALURL));
                        // Reverses the returned list in place, so the listener sees the opposite
                        // of the service's order.
                        Collections.reverse(iSealParserList);
                    }
                    // An exception thrown by onSealListSuccess itself is caught below and followed
                    // by onSealListFailed.
                    iSealListListener.onSealListSuccess(iSealParserList);
                } catch (Exception e) {
                    e.printStackTrace();
                    iSealListListener.onSealListFailed();
                }
            }
        }).start();
    }
}
