/*
 * Counts the seal annotations in a PDF by opening it with MuPDFCore and summing the loadSealAnnot
 * results over every page; getSealCount runs the count on a one-thread executor and blocks until
 * it finishes.
 */
package com.quasadex.pdf.seal;

import android.content.Context;

import com.artifex.mupdf.MuPDFCore;
import com.quasadex.pdf.seal.verify.SealSignatureWidget;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PDFManagerInterface {
    private MuPDFCore mCore = null;
    private Context mContext;

    public PDFManagerInterface(Context context){
        mContext = context;
    }
   public int getSealCount(String pdfPath){
        int sealCount = 0;
        // A new pool on each call, shut down in finally whether or not the task succeeded.
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        Callable<Integer> result1 = new SealCountCallable(pdfPath);
        Future<Integer> future1 = executorService.submit(result1);
        try {
            // Blocks the caller; on interruption or an execution failure sealCount stays 0.
            sealCount = future1.get();

        }catch (InterruptedException e) {
            e.printStackTrace();
        }catch (ExecutionException e1) {
            e1.printStackTrace();
        }finally{
            executorService.shutdown();
        }
        return sealCount;
    }

    class SealCountCallable implements Callable {
        private  String pdfPath;
        private  int sealCount;
        SealCountCallable(String path){
            pdfPath = path;
        }
        @Override
        public Object call() throws Exception {
            // Reset so a reused callable does not add to an earlier total.
            sealCount = 0;
            try{
                // mCore holds this count's document and is closed in finally.
                mCore = new MuPDFCore(pdfPath);
                for (int i = 0; i < mCore.countPages(); i++) {
                    SealSignatureWidget[] widgets = mCore.loadSealAnnot(i);
                    if(widgets != null && widgets.length != 0){
                        sealCount += widgets.length;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                // A failure while opening or reading gives -1, set apart from the 0 of a document
                // with no seals; pages counted before the failure are discarded.
                sealCount = -1;
            }finally{
                if (mCore != null) { mCore.onDestroy(); mCore = null; }
            }
            return sealCount;
        }
    }

}
