package com.elnovex.util.zip.impl;

/**
 * Compression methods of the entries the zip streams read and write.
 */
interface ZipConstants {
    int STORED = 0;

    int DEFLATED = 8;

    int AES = 99;
}
