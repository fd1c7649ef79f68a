/*
 * Stands in for the e-pen engine's native library installer: the stand-in engine is plain Java,
 * so there is nothing to install.
 */
package com.elnovex.epen;

import android.content.Context;

public final class Libraries {
    public static void install(Context context) {
    }

    private Libraries() {
    }
}
