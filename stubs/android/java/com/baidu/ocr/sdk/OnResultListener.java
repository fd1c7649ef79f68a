package com.baidu.ocr.sdk;

import com.baidu.ocr.sdk.exception.OCRError;

/** Stands in for the cloud OCR SDK's (Baidu) result callback. */
public interface OnResultListener<T> {
    void onResult(T result);

    void onError(OCRError error);
}
