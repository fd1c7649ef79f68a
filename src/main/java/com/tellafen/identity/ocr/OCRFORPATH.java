package com.tellafen.identity.ocr;

/**
 * The on-device card OCR engine's file recogniser (made by the start screen, not used further).
 */
public class OCRFORPATH {
}
