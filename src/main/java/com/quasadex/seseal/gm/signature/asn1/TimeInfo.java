/*
 * Holds the signing time as exactly one ASN.1 value: either a UTCTime or a TimeStampResp, kept in
 * choiceObj. getInstance looks at raw bytes and picks the alternative by what they parse to, while
 * each public constructor always builds one fixed alternative.
 */
package com.quasadex.seseal.gm.signature.asn1;

import java.io.IOException;
import java.util.Date;

import org3.bouncycastle.asn1.ASN1Choice;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1UTCTime;
import org3.bouncycastle.asn1.DERUTCTime;
import org3.bouncycastle.asn1.tsp.TimeStampResp;

/**
 * <pre>
 * TimeInfo ::= CHOICE {  -- can add more CHOICEs
    timestamp TimeStampResp
    signDate DERUtcTime }  -- UTC time with second precision
 * </pre>
 *
 */
public class TimeInfo implements ASN1Choice {
	private ASN1Object choiceObj;

	public ASN1Object getChoiceObj() {
		return choiceObj;
	}

	public void setChoiceObj(ASN1Object choiceObj) {
		this.choiceObj = choiceObj;
	}

	/**
	 * Null is not an instance of either type, so it reaches obj.getClass() and throws a
	 * NullPointerException.
	 */
	public static TimeInfo getInstance(Object obj) {
        if (obj instanceof TimeInfo)
        {
            return (TimeInfo)obj;
        }
        
        if (obj instanceof byte[]) {
			try {
				// Malformed bytes raise IOException, which is rethrown as
				// IllegalArgumentException. Any parsed value other than a UTCTime is re-encoded
				// and must then parse as a TimeStampResp.
				ASN1Object asn1Object = ASN1Primitive.fromByteArray((byte[])obj);
				if (asn1Object instanceof ASN1UTCTime) {
					return new TimeInfo(asn1Object);
				} else {
					return new TimeInfo(TimeStampResp.getInstance(asn1Object.getEncoded()));
				}
			} catch (IOException e) {
				throw new IllegalArgumentException("failed to parse TimeInfo encoding: " + e.getMessage(), e);
			}
		}

        throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
	}
	
	private TimeInfo(ASN1Object obj) {
		choiceObj = obj;
	}
	
	public TimeInfo(Date time) {
		choiceObj = new DERUTCTime(time);
	}
	
	/**
	 * Unlike getInstance, this always treats the bytes as a TimeStampResp; UTCTime bytes are not
	 * recognised here.
	 */
	public TimeInfo(byte[] timestamp) {
		choiceObj = TimeStampResp.getInstance(timestamp);
	}

}
