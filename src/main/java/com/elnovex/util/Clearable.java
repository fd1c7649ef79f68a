/*
 * Anything whose content can be emptied with one call to clear.
 */
package com.elnovex.util;

public interface Clearable {
    void clear();
}
