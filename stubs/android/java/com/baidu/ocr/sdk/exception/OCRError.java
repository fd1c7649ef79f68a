package com.baidu.ocr.sdk.exception;

/** Stands in for the cloud OCR SDK's (Baidu) error: a code and a message. */
public class OCRError extends Exception {
    private final int errorCode;

    public OCRError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
