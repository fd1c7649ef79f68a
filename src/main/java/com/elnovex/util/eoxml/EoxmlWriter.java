package com.elnovex.util.eoxml;

import com.elnovex.util.zip.ZipWriter;

import java.util.Date;

/**
 * Writes an eoxml package: a stored zip whose document.xml holds the document properties.
 */
public interface EoxmlWriter extends ZipWriter {
    void setTitle(String title);

    void setAuthor(String author);

    void setVersion(String version);

    void setFormatName(String formatName);

    void setDateCreated(Date created);

    void setDateModified(Date modified);

    void setAppVersion(String version);

    String getNameSpace();
}
