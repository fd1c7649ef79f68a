package com.steelkiwi.cropiwa.config;

import android.net.Uri;

/** Stands in for CropIwa's save settings (com.steelkiwi:cropiwa): where the cropped PNG goes. */
public class CropIwaSaveConfig {
    private final Uri dstUri;

    private CropIwaSaveConfig(Uri dstUri) {
        this.dstUri = dstUri;
    }

    public Uri getDstUri() {
        return dstUri;
    }

    public static class Builder {
        private final Uri dstUri;

        public Builder(Uri dstUri) {
            this.dstUri = dstUri;
        }

        public CropIwaSaveConfig build() {
            return new CropIwaSaveConfig(dstUri);
        }
    }
}
