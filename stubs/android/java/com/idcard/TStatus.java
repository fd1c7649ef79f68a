package com.idcard;

/**
 * Stands in for the on-device card OCR engine's status codes.
 */
public enum TStatus {
    TR_OK, TR_FAIL, TR_TIME_OUT
}
