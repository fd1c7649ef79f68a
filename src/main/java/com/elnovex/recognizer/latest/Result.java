package com.elnovex.recognizer.latest;

public interface Result {
    String getBestCandidate();

    String[] getSentenceCandidates();

    /** Candidates of each character, best first. */
    String[][] getCharCandidates();

    /** The strokes and points each character was written with. */
    InputRange[] splitStrokesByCharacters();
}
