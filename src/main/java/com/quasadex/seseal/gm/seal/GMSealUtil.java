/*
 * Builds and parses electronic seals in the GM ASN.1 layout. Building runs through initSESeal: a
 * GMSealInfo is made from the caller's SealInfo, the seal maker's certificate and algorithm OID
 * are added, the DER of those three is signed through the IDoSign callback, and the parts are
 * wrapped as GMSealInfo plus GMSignInfo in a GMSESeal. The two output methods differ only in
 * returning DER bytes or their Base64 text, while parsing hands the input to GMSealParser.
 */
package com.quasadex.seseal.gm.seal;

import com.quasadex.seseal.IDoSign;
import com.quasadex.seseal.ISESealUtil;
import com.quasadex.seseal.ISealParser;
import com.quasadex.seseal.SealInfo;
import com.quasadex.seseal.SealX509Util;
import com.quasadex.seseal.gm.seal.asn1.GMSESeal;
import com.quasadex.seseal.gm.seal.asn1.GMSealInfo;
import com.quasadex.seseal.gm.seal.asn1.GMSignInfo;
import com.quasadex.seseal.gm.seal.parse.GMSealParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.DERBitString;
import org3.bouncycastle.asn1.DEROctetString;
import org3.bouncycastle.asn1.DERSequence;
import org3.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org3.bouncycastle.jce.provider.BouncyCastleProvider;
import org3.bouncycastle.util.encoders.Base64;

/**
 * @ClassName GMSealUtil
 * @Description: 国密电子印章实现类
 */
public class GMSealUtil implements ISESealUtil{
	
	static {
	    // Registers the BouncyCastle provider once at class load, since the CertificateFactory
	    // lookups by the provider name "BC" need it present.
	    Security.addProvider(new BouncyCastleProvider());
	}
	
	@Override
	public String SESealToBase64(SealInfo sealInfo,IDoSign sign) throws Exception {
		// Each call builds the seal again, so the signer is invoked once per call.
		return new String(Base64.encode(initSESeal(sealInfo, sign).getEncoded()));
	}
	
	
	@Override
	public byte[] SESealToBinary(SealInfo sealInfo,IDoSign sign)throws Exception {
		return initSESeal(sealInfo, sign).getEncoded();
	}


	private DERSequence initSESeal(SealInfo sealInfo, IDoSign sign) throws Exception{
		GMSealInfo gmSealInfo = new GMSealInfo(sealInfo);
		
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
    	// The maker certificate arrives as Base64 text; it is decoded, parsed as X.509 so
    	// malformed input fails here, and re-encoded as DER for the seal.
    	byte[] certByte = Base64.decode(sealInfo.getSealMakerCert().getBytes());
    	ByteArrayInputStream is = new ByteArrayInputStream(certByte);
    	BufferedInputStream bis = new BufferedInputStream(is);
    	Certificate x509cert = null;
        x509cert = cf.generateCertificate(bis);   
		DEROctetString cert = new DEROctetString(x509cert.getEncoded());
		is.close();
		bis.close();
		
		ASN1ObjectIdentifier sigOID = null;
        // Any lookup failure is reported as an IllegalArgumentException naming the requested
        // algorithm, without the original exception.
        try
        {
            sigOID = SealX509Util.getAlgorithmOID(sealInfo.getAlgorithmIdentifier());
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Unknown signature type requested: " + sealInfo.getAlgorithmIdentifier());
        }
       
        AlgorithmIdentifier sigAlgId = SealX509Util.getSigAlgID(sigOID,sealInfo.getAlgorithmIdentifier());
        ASN1ObjectIdentifier oid = sigAlgId.getAlgorithm();
		// The signed bytes are the DER of SEQUENCE { seal info, maker cert, algorithm OID } in
		// this order; a verifier must rebuild the same sequence, so reordering or changing any
		// element breaks verification.
		ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(gmSealInfo);
		v.add(cert);
		v.add(oid);
		DERSequence seq =new DERSequence(v);
		DERBitString signData = new DERBitString(sign.sign(seq.getEncoded()));
		GMSignInfo gmSignInfo = new GMSignInfo();
		gmSignInfo.setCert(cert);
		gmSignInfo.setSignatureAlgorithm(oid);
		gmSignInfo.setSignData(signData);
		return (DERSequence)new GMSESeal(gmSealInfo, gmSignInfo).toASN1Primitive();
	}
	
    /**
     * 解析电子印章，获取SealInfo
     * @param sealBase64
     * @return 印章信息
     */
    @Override
    public SealInfo parseSeal(String sealBase64) {
    	ISealParser parser = new GMSealParser(sealBase64);
    	return new SealInfo(parser);
    }
    
    /**
     * 解析电子印章，获取SealInfo
     * @param sealbyte
     * @return 印章信息
     */
    @Override
    public SealInfo parseSeal(byte[] sealbyte){
    	ISealParser parser = new GMSealParser(sealbyte);
    	return new SealInfo(parser);
    }
    
}
