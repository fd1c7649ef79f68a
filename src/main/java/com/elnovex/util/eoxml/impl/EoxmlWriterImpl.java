/*
 * Gathers document properties in a string map and, on close, writes them as XML into an entry
 * named document.xml through the FilterWriter parent. The parent writes to a CrcFileOutputStream
 * on the target file. The constructor stamps DateCreated and DateModified with the same current
 * time. The setters overwrite map keys, or the version and format name, which only take effect
 * when close or getNameSpace builds a namespace from them.
 */
package com.elnovex.util.eoxml.impl;

import com.elnovex.util.eoxml.EoxmlUtils;
import com.elnovex.util.eoxml.EoxmlWriter;
import com.elnovex.util.zip.impl.CrcFileOutputStream;
import com.elnovex.util.zip.impl.FilterWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EoxmlWriterImpl extends FilterWriter implements EoxmlWriter {
	
	protected Map<String, String> mDoc = new HashMap<String, String>();

	private String mFormatName = "Config";
	private String mVersion = "1.0";	
	private final String mAppName;

	public EoxmlWriterImpl(File file, String appName) throws FileNotFoundException {
		super(new CrcFileOutputStream(file));
		mAppName = appName;
        Date date = new Date();
        mDoc.put("DateCreated", EoxmlUtils.toString(date));
        mDoc.put("DateModified", EoxmlUtils.toString(date));
	}
	
	public EoxmlWriterImpl(String filename, String appName) throws FileNotFoundException {
        this(new File(filename), appName);
	}
	
	@Override
	public void close() throws IOException {
        // The namespace is built here rather than in the constructor, so a setVersion call made at
        // any point before close is what ends up in the properties.
        mDoc.put("DocumentProperties", EoxmlUtils.getNameSpace(mAppName, "DocumentInfo", mVersion));
		try {
			write("document.xml", EoxmlUtils.toXml("DocumentProperties", mDoc));
		} finally {
			// Runs even when building or writing the XML throws, so the parent stream is closed
			// either way.
			super.close();
		}
	}
	
	@Override
	public void write(String entryName, File file) {
	}

	@Override
	public void setTitle(String title) {
        setDocumentInfo("Title", title);
	}

	@Override
	public void setAuthor(String author) {
        setDocumentInfo("Author", author);
	}

	@Override
	public void setVersion(String version) {
        mVersion = version;
	}

	@Override
	public void setFormatName(String formatName) {
        mFormatName = formatName;
	}
	
	@Override
	public void setDateCreated(Date created) {
		// Keeps DateModified no earlier than DateCreated. With modified 10:00 and created 11:00,
		// both end up 11:00; with modified 12:00, it is kept. A null date is ignored, and a stored
		// DateModified that parses to null is left as it is.
		if(created == null) return;
        setDocumentInfo("DateCreated", EoxmlUtils.toString(created));
		String s = mDoc.get("DateModified");
		Date date = null;
		if(s != null) {
            date = EoxmlUtils.toDate(s);
		}
		if(s == null || (date != null && date.getTime() < created.getTime())) {
            setDocumentInfo("DateModified", EoxmlUtils.toString(created));
		}
	}

	@Override
	public void setDateModified(Date modified) {
		if(modified != null) {
            setDocumentInfo("DateModified", EoxmlUtils.toString(modified));
		}
	}

	@Override
	public void setAppVersion(String version) {
		if(version != null) {
            mDoc.put("AppVersion", version);
		}
	}

	@Override
	public String getNameSpace() {
        return EoxmlUtils.getNameSpace(mAppName, mFormatName, mVersion);
	}
	
	private void setDocumentInfo(String name, String value) {
        mDoc.put(name, value);
	}
}
