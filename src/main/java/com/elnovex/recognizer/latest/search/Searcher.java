package com.elnovex.recognizer.latest.search;

/** A search over handwriting; its engine's members are not used by the library. */
public interface Searcher {
    void dispose();
}
