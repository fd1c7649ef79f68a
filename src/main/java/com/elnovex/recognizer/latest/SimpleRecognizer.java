package com.elnovex.recognizer.latest;

/**
 * Recognises in the caller's thread: submit() then getResult().
 */
public interface SimpleRecognizer extends Recognizer {
    Result getResult();

    void setSentenceCandidateSize(int size);

    void setCharacterCandidateSize(int size);
}
