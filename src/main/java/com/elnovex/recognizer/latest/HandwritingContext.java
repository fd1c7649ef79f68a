package com.elnovex.recognizer.latest;

/**
 * Strokes and settings of one piece of handwriting.
 */
public interface HandwritingContext {
    void addStroke(Stroke stroke);

    void clear();

    void setCharacterSet(int characterSet);

    void setInputType(int inputType);

    void setLanguage(int language);

    void dispose();
}
