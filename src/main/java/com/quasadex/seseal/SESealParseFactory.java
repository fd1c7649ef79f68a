/*
 * Picks a seal parser: if the decoded bytes parse as a GMSESeal, the GM parser is used; otherwise
 * the TX parser is used.
 */
package com.quasadex.seseal;

import com.quasadex.seseal.gm.seal.asn1.GMSESeal;
import com.quasadex.seseal.gm.seal.parse.GMSealParser;
import com.quasadex.seseal.tx.seal.parse.TXSealParse;

import org3.bouncycastle.util.encoders.Base64;

/**
 * 按印章结构识别国密印章或TX印章，给出对应的解析器
 */
public class SESealParseFactory {
	public static ISealParser getInstance(String sealBase64) {
		// The Base64 text is decoded here for the probe and again by whichever parser is chosen.
		if (GMSESeal.getInstance(Base64.decode(sealBase64)) != null) {
			return new GMSealParser(sealBase64);
		}
		return new TXSealParse(sealBase64);
	}
}
