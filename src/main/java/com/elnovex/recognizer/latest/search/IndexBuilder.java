package com.elnovex.recognizer.latest.search;

/** An index of handwriting; its engine's members are not used by the library. */
public interface IndexBuilder {
    void dispose();
}
