package com.baidu.ocr.sdk.model;

/**
 * Stands in for the cloud OCR SDK's (Baidu) recognised text field.
 */
public class Word {
    private final String words;

    public Word(String words) {
        this.words = words;
    }

    public String getWords() {
        return words;
    }
}
