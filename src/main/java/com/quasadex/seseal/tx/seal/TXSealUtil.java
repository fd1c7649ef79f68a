/*
 * Builds a TX seal. It parses the seal maker's and the user's certificates and resolves the
 * signature algorithm. It then assembles the to-be-signed seal data, including the validity and
 * issuer-certificate extensions, and has the caller's IDoSign sign its DER bytes. The data, the
 * algorithm and the signature are wrapped into SealData. Parsing goes the other way, through
 * TXSealParse into SealInfo.
 */
package com.quasadex.seseal.tx.seal;

import com.quasadex.seseal.IDoSign;
import com.quasadex.seseal.ISESealUtil;
import com.quasadex.seseal.SealCertBindingGenerator;
import com.quasadex.seseal.SealInfo;
import com.quasadex.seseal.SealObjectIdentifiers;
import com.quasadex.seseal.SealX500NameUtil;
import com.quasadex.seseal.SealX509Util;
import com.quasadex.seseal.tx.seal.asn1.SealCertBinding;
import com.quasadex.seseal.tx.seal.asn1.SealData;
import com.quasadex.seseal.tx.seal.asn1.SealIssuerCertInfo;
import com.quasadex.seseal.tx.seal.asn1.SealPic;
import com.quasadex.seseal.tx.seal.asn1.TBSSealData;
import com.quasadex.seseal.tx.seal.parse.TXSealParse;
import com.tellafen.pki.Cert;
import com.tellafen.pki.CertParse;

import java.math.BigInteger;
import java.security.Security;

import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.DERBitString;
import org3.bouncycastle.asn1.DERIA5String;
import org3.bouncycastle.asn1.DERUTCTime;
import org3.bouncycastle.asn1.DERUTF8String;
import org3.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org3.bouncycastle.asn1.x509.ExtensionsGenerator;
import org3.bouncycastle.asn1.x509.Time;
import org3.bouncycastle.jce.provider.BouncyCastleProvider;
import org3.bouncycastle.util.encoders.Base64;

/**
 * @ClassName TXSealUtil
 * @Description: TX电子印章生成与解析
 */
public class TXSealUtil implements ISESealUtil {
	static {
		// Registers the Bouncy Castle provider once, when the class loads; Security.addProvider
		// does nothing if a provider with that name is already installed.
		Security.addProvider(new BouncyCastleProvider());
	}

	@Override
	public String SESealToBase64(SealInfo sealInfo, IDoSign sign) throws Exception {
		// Returns the Base64 text of the same DER bytes that SESealToBinary returns.
		return new String(Base64.encode(SESealToBinary(sealInfo, sign)));
	}

	/**
	 * 版本1印章的签名值为待签数据的摘要，版本2为制章者的签名；制章者证书的名称、序列号、
	 * 有效期写入 sealIssuerCertInfo 扩展项
	 */
	@Override
	public byte[] SESealToBinary(SealInfo sealInfo, IDoSign sign) throws Exception {
		CertParse sealMakerCP = new CertParse(new Cert(sealInfo.getSealMakerCert()), "BC3");
		CertParse sealUserCP = new CertParse(new Cert(sealInfo.getCert()), "BC3");
		// The name is resolved through SealX509Util, so both signature names like SM3WithSM2 and
		// digest names like SHA256 are accepted. RSA signature identifiers gain a NULL parameter.
		AlgorithmIdentifier algId = SealX509Util.getSigAlgID(SealX509Util.getAlgorithmOID(sealInfo.getAlgorithmIdentifier()),
				sealInfo.getAlgorithmIdentifier());

		// All three extensions are non-critical and are encoded in the order they are added here.
		ExtensionsGenerator extGenerator = new ExtensionsGenerator();
		extGenerator.addExtension(SealObjectIdentifiers.beginDate, false, new DERUTCTime(sealInfo.getBeginDate()));
		extGenerator.addExtension(SealObjectIdentifiers.endDate, false, new DERUTCTime(sealInfo.getEndDate()));
		extGenerator.addExtension(SealObjectIdentifiers.sealIssuerCertInfo, false,
				new SealIssuerCertInfo(SealX500NameUtil.getSealIssuer(sealMakerCP), new ASN1Integer(sealMakerCP.getSerialNumber()),
						new Time(sealMakerCP.getNotAfter())));

		// The seal serial number must be a decimal string, because new BigInteger parses base 10:
		// "1001" becomes INTEGER 1001, and non-digits throw NumberFormatException. The picture
		// held as Base64 text is decoded to raw bytes for its BIT STRING.
		TBSSealData tbs = new TBSSealData(new ASN1Integer(sealInfo.getVersion()),
				new ASN1Integer(new BigInteger(sealInfo.getSealSerialNumber())), algId,
				new ASN1Integer(sealInfo.getSealVersion()), new ASN1Integer(sealInfo.getSealType()),
				new DERUTF8String(sealInfo.getSealIdentifier()), new DERUTF8String(sealInfo.getSealName()),
				SealX500NameUtil.getSealIssuer(sealMakerCP),
				SealX500NameUtil.getSealUser(sealInfo.getSealType(), sealInfo.getSealUser(), sealUserCP),
				SealX500NameUtil.getSealHolder(sealInfo.getSealHolder(), sealInfo.getSealHolderPhone(), sealInfo.getSealHolderId(), sealUserCP),
				SealCertBinding.getInstance(SealCertBindingGenerator.generate(sealInfo.getCertBindingType(), sealInfo.getCertBindingName(), sealUserCP)),
				new Time(sealInfo.getIssuerTime()),
				new SealPic(new DERIA5String(sealInfo.getPictureType()), new DERBitString(Base64.decode(sealInfo.getPicture())),
						new ASN1Integer(sealInfo.getWidth()), new ASN1Integer(sealInfo.getHeight())),
				extGenerator.generate());
		// The signature covers exactly the DER encoding of tbs, so a change to tbs after this
		// point would leave the signature not matching.
		byte[] signature = sign.sign(tbs.getEncoded("DER"));
		// The same algId appears both inside tbs and next to the signature.
		return new SealData(tbs, algId, new DERBitString(signature)).getEncoded("DER");
	}

	@Override
	public SealInfo parseSeal(String sealBase64) {
		return new SealInfo(new TXSealParse(sealBase64));
	}

	@Override
	public SealInfo parseSeal(byte[] sealbyte) {
		return new SealInfo(new TXSealParse(sealbyte));
	}
}
