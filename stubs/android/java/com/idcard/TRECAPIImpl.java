package com.idcard;

import android.content.Context;

import java.io.Serializable;

/**
 * Stands in for the on-device card OCR engine: no engine library here: it reports its licence expired.
 */
public class TRECAPIImpl implements Serializable {
    private TengineID engine = TengineID.TUNCERTAIN;

    public String TR_GetEngineTimeKey() {
        return "";
    }

    public TStatus TR_StartUP(Context context, String timeKey) {
        return TStatus.TR_TIME_OUT;
    }

    public String TR_GetVersion() {
        return "no engine";
    }

    public String TR_GetUseTimeString() {
        return "";
    }

    public TStatus TR_SetSupportEngine(TengineID engine) {
        return TStatus.TR_FAIL;
    }

    public void TR_ClearUP() {
    }
}
