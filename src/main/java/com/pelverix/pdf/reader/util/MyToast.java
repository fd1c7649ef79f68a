/*
 * Shows a short or long toast, first cancelling the last toast shown by either method, since both
 * share the one static field.
 */
package com.pelverix.pdf.reader.util;

import android.content.Context;
import android.widget.Toast;

public class MyToast {
    static Toast toast;
    public static void shortToast(Context mContext, String s){
        if(toast!=null){
            toast.cancel();
            toast=null;
        }
        toast=Toast.makeText(mContext,""+s,Toast.LENGTH_SHORT);//不占据长时间

        toast.show();
    }

    public static void longToast(Context mContext,String s){
        if(toast!=null){
            toast.cancel();
            toast=null;
        }
        toast=Toast.makeText(mContext,""+s,Toast.LENGTH_LONG);
        toast.show();
    }


}
