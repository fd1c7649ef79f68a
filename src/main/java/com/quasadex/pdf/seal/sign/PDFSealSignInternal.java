/*
 * Pairs a byte-range string with a digest in two final fields set once by the constructor.
 */
package com.quasadex.pdf.seal.sign;

public class PDFSealSignInternal
{
	public final String  mByteRange;
	public final byte[]  mDigest;
	
	public PDFSealSignInternal(String byteRange, byte[] digest)
	{
        mByteRange = byteRange;
        mDigest = digest;
	}
}
