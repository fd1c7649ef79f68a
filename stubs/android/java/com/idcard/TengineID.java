package com.idcard;

/**
 * Stands in for the on-device card OCR engine's kinds of card.
 */
public enum TengineID {
    TUNCERTAIN, TIDCARD2, TIDBANK, TIDLPR, TIDJSZCARD, TIDXSZCARD, TIDBIZLIC, TIDTICKET, TIDSSCCARD, TIDPASSPORT
}
