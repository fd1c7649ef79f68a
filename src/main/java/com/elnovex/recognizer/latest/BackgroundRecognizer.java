package com.elnovex.recognizer.latest;

/**
 * Recognises in a thread of its own: submit() returns a session id and the listener hears the
 * session's result or its cancel.
 */
public interface BackgroundRecognizer extends Recognizer {
    void cancel();

    void setEventListener(EventListener eventListener);

    void setSentenceCandidateSize(int size);

    void setCharacterCandidateSize(int size);
}
