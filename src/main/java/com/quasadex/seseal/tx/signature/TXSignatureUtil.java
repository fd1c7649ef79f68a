/*
 * Builds and reads a DER-encoded seal signature (SealResult). SESignatureToBase64 first copies the
 * version, optional content, certificates and CRLs from a Signature. It then gathers the
 * authenticated attributes into one sequence: the content digest, signing-certificate info, the
 * seal or its issuer and serial, a time or timestamp, and optional app, document, host and
 * software details. The caller's IDoSign signs that sequence's DER bytes, optional time-display
 * settings are added as an unauthenticated attribute, and the result is Base64-encoded.
 * SESignatureToBytes reuses this and decodes the Base64; parseSignature goes the other way through
 * TXSignatureParse.
 */
package com.quasadex.seseal.tx.signature;

import com.tellafen.ext3.asn1.SMObjectIdentifiers;
import com.quasadex.seseal.IDoSign;
import com.quasadex.seseal.ISESignatureUtil;
import com.quasadex.seseal.SealObjectIdentifiers;
import com.quasadex.seseal.Signature;
import com.quasadex.seseal.tx.seal.asn1.SealData;
import com.quasadex.seseal.tx.seal.asn1.SealIssuerCertInfo;
import com.quasadex.seseal.tx.signature.asn1.AppInfo;
import com.quasadex.seseal.tx.signature.asn1.ContentDigest;
import com.quasadex.seseal.tx.signature.asn1.HostInfo;
import com.quasadex.seseal.tx.signature.asn1.SealIssuerAndSerialNumber;
import com.quasadex.seseal.tx.signature.asn1.SealResult;
import com.quasadex.seseal.tx.signature.asn1.SealSoftVersion;
import com.quasadex.seseal.tx.signature.asn1.SignTimeShow;
import com.quasadex.seseal.tx.signature.asn1.SignerInfo;
import com.quasadex.seseal.tx.signature.parse.TXSignatureParse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1ObjectIdentifier;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DERIA5String;
import org3.bouncycastle.asn1.DEROctetString;
import org3.bouncycastle.asn1.DERSequence;
import org3.bouncycastle.asn1.DERSet;
import org3.bouncycastle.asn1.DERUTF8String;
import org3.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org3.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org3.bouncycastle.asn1.tsp.TimeStampResp;
import org3.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org3.bouncycastle.asn1.x500.X500Name;
import org3.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org3.bouncycastle.asn1.x509.Time;
import org3.bouncycastle.jce.X509Principal;
import org3.bouncycastle.util.encoders.Base64;

/**
 * 签章工具类
 *
 */
public class TXSignatureUtil implements ISESignatureUtil {



    @Override
    public String SESignatureToBase64(Signature signature, IDoSign sign) throws Exception {
    	SealResult sealResult = new SealResult();
        sealResult.setVersion(new ASN1Integer(signature.getVersion()));
        if(signature.getContent() != null) {
        	sealResult.setContent(new DEROctetString(signature.getContent()));
        }
        if(signature.getCertificates() != null) {
        	// Each Base64 certificate is decoded and parsed as X.509 through BC, then re-added as
        	// its DER sequence. Under DER rules a SET is ordered by element encoding, so input
        	// order need not survive.
        	ASN1EncodableVector certv = new ASN1EncodableVector();
        	for (String cert : signature.getCertificates()) {
        		CertificateFactory cf = CertificateFactory.getInstance("X.509","BC");
        		byte[] certByte = org3.bouncycastle.util.encoders.Base64.decode(cert);
        		
        		ByteArrayInputStream is=new ByteArrayInputStream(certByte);
        		BufferedInputStream bis=new BufferedInputStream(is);
        		Certificate x509cert = cf.generateCertificate(bis);

        		certv.add(ASN1Sequence.getInstance(x509cert.getEncoded()));
        		is.close();
        		bis.close();
            }
        	sealResult.setCertificates(new DERSet(certv));
        }
        if(signature.getCrls() != null) {
        	ASN1EncodableVector crlv = new ASN1EncodableVector();
        	for (String crl : signature.getCrls()) {
        		CertificateFactory cf = CertificateFactory.getInstance("X.509","BC");
        		byte[] certByte = org3.bouncycastle.util.encoders.Base64.decode(crl);
        		
        		ByteArrayInputStream is = new ByteArrayInputStream(certByte);
        		BufferedInputStream bis = new BufferedInputStream(is);
        		// Same path as the certificates, but through generateCRL; the cast holds because
        		// the factory is an X.509 factory.
        		X509CRL x509crl = (X509CRL) cf.generateCRL(bis);

        		crlv.add(ASN1Sequence.getInstance(x509crl.getEncoded()));
        		is.close();
        		bis.close();
            }
        	sealResult.setCrls(new DERSet(crlv));
        }
        SignerInfo signerInfo = new SignerInfo();
        ASN1ObjectIdentifier digestAlg;
        // Only the exact name "SHA1WithRSA" selects RSA with a SHA-1 digest OID; any other name
        // falls to SM3WithSM2 with SM3 as the declared digest algorithm.
        if(sign.getSignAlgorithm().equals("SHA1WithRSA")){
        	signerInfo.setSignAlgorithm(new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption));
        	digestAlg = OIWObjectIdentifiers.idSHA1;
        }else{
        	signerInfo.setSignAlgorithm(new AlgorithmIdentifier(SMObjectIdentifiers.SM3WithSM2));
        	digestAlg = SMObjectIdentifiers.SM3;
        }
        ASN1EncodableVector authenticatedAttributesV = new ASN1EncodableVector();
        // The digest is taken as already computed by the caller; only its algorithm OID comes from
        // the branch above.
        ContentDigest contentDigest = new ContentDigest(digestAlg, new DEROctetString(signature.getDigest()));
        // Every attribute value is the DER encoding of its structure, wrapped in an OCTET STRING.
        AttributeTypeAndValue contentDigestAttr = new AttributeTypeAndValue(SealObjectIdentifiers.contentDigest, new DEROctetString(contentDigest));
        authenticatedAttributesV.add(contentDigestAttr);
        // The DN's toString must parse as an X.500 name. The serial is a decimal string turned
        // into a BigInteger, so "255" becomes INTEGER 255, while a non-numeric string throws.
        SealIssuerCertInfo sealIssuerCertInfo = new SealIssuerCertInfo(X500Name.getInstance(new X509Principal(signature.getSignCertDN().toString()).getEncoded()),
        		new ASN1Integer(new BigInteger(signature.getSignCertSN())), new Time(signature.getSignCertNotAfter()));
        authenticatedAttributesV.add(new AttributeTypeAndValue(SealObjectIdentifiers.sealIssuerCertInfo, new DEROctetString(sealIssuerCertInfo)));
        // A Base64 seal is embedded whole; only without it is the seal referenced by issuer DN and
        // serial, and then getSealSn must parse as a long.
        if(signature.getSealBase64() != null){
        	AttributeTypeAndValue attribute = new AttributeTypeAndValue(SealObjectIdentifiers.seal, new DEROctetString(SealData.getInstance(Base64.decode(signature.getSealBase64()))));
        	authenticatedAttributesV.add(attribute);
        }else{
        	SealIssuerAndSerialNumber sealIssuerAndSerialNumber = new SealIssuerAndSerialNumber(X500Name.getInstance(new X509Principal(signature.getSealIssuer().toString()).getEncoded()),
        			new ASN1Integer(Long.valueOf(signature.getSealSn())));
        	AttributeTypeAndValue attribute =  new AttributeTypeAndValue(SealObjectIdentifiers.sealIssuerAndSerialNumber, new DEROctetString(sealIssuerAndSerialNumber));
        	authenticatedAttributesV.add(attribute);
        }
        // A plain time takes precedence; when getTimeInfo is null, getTimestamp must hold a Base64
        // TimeStampResp.
        if(signature.getTimeInfo() != null) {
        	AttributeTypeAndValue attribute =  new AttributeTypeAndValue(SealObjectIdentifiers.time, new DEROctetString(new Time(signature.getTimeInfo())));
        	authenticatedAttributesV.add(attribute);
        }else{
        	AttributeTypeAndValue attribute =  new AttributeTypeAndValue(SealObjectIdentifiers.timeStamp,  
        			new DEROctetString(TimeStampResp.getInstance(Base64.decode(signature.getTimestamp()))));
        	authenticatedAttributesV.add(attribute);
        }
        // A version of 0 counts as absent, and the attribute is left out.
        if(signature.getContentGenAlgVersion() != 0) {
        	AttributeTypeAndValue attribute =  new AttributeTypeAndValue(SealObjectIdentifiers.contentGenAlgVersion, new DEROctetString(new ASN1Integer(signature.getContentGenAlgVersion())));
        	authenticatedAttributesV.add(attribute);	
        }
        // Either field alone is enough to add AppInfo; the missing one is encoded as an empty
        // string through orEmpty.
        if(signature.getAppName() != null || signature.getAppVersion() != null) {
        	AttributeTypeAndValue attribute =  new AttributeTypeAndValue(SealObjectIdentifiers.appInfo, 
        			new DEROctetString(new AppInfo(new DERUTF8String(orEmpty(signature.getAppName())), new DERUTF8String(orEmpty(signature.getAppVersion())))));
        	authenticatedAttributesV.add(attribute);
        }
        if(signature.getDocName() != null) {
        	AttributeTypeAndValue attribute =  new AttributeTypeAndValue(SealObjectIdentifiers.docName, new DEROctetString(new DERUTF8String(signature.getDocName())));
        	authenticatedAttributesV.add(attribute);
        }
        // Any one of IP, MAC or computer name adds HostInfo; IP and MAC go in as IA5 strings and
        // the name as UTF-8, with missing ones empty.
        if(signature.getHostIp() != null || signature.getHostMac() != null || signature.getComputerName() != null){
        	HostInfo hostInfo = new HostInfo(new DERIA5String(orEmpty(signature.getHostIp())), new DERIA5String(orEmpty(signature.getHostMac())),
        			new DERUTF8String(orEmpty(signature.getComputerName())));
        	AttributeTypeAndValue attribute =  new AttributeTypeAndValue(SealObjectIdentifiers.hostInfo, new DEROctetString(hostInfo));
        	authenticatedAttributesV.add(attribute);
        }
        // Type 0 with a null version means absent; otherwise both are written, with a null version
        // written as an empty string.
        if(signature.getSoftVersionType() != 0 || signature.getSoftVersion() != null){
        	AttributeTypeAndValue attribute =  new AttributeTypeAndValue(SealObjectIdentifiers.sealSoftVeriosnAttribute,
        			new DEROctetString(new SealSoftVersion(new ASN1Integer(BigInteger.valueOf(Long.valueOf(signature.getSoftVersionType()))),
        					new DERUTF8String(orEmpty(signature.getSoftVersion())))));
        	authenticatedAttributesV.add(attribute);
        }
        // The same vector is encoded here and again as the bytes handed to the signer, so the
        // stored attributes match what was signed. An attribute added to the vector after this
        // point would not be covered.
        signerInfo.setAuthenticatedAttributes(new DERSequence(authenticatedAttributesV));
        try {
        	signerInfo.setSignature(new DEROctetString(sign.sign(new DERSequence(authenticatedAttributesV).getEncoded("DER"))));
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("签名失败");
		}
        // Display settings go in unauthenticated attributes, outside the signed bytes, so they can
        // change without invalidating the signature. Any non-default field writes the whole
        // SignTimeShow, with zero or empty values for the rest.
        if(signature.getFormat() != 0 || signature.getFontName() != null || signature.getFontSize() != 0
        		|| signature.getColor() != 0 || signature.getPosition() != null){
        	SignTimeShow signTimeShow = new SignTimeShow(new ASN1Integer(BigInteger.valueOf(Long.valueOf(signature.getFormat()))), new DERUTF8String(orEmpty(signature.getFontName())),
        			new ASN1Integer(BigInteger.valueOf(Long.valueOf(signature.getFontSize()))), new ASN1Integer(BigInteger.valueOf(Long.valueOf(signature.getColor()))), new DERUTF8String(orEmpty(signature.getPosition())));
            ASN1EncodableVector unauthenticatedAttributesV = new ASN1EncodableVector();
            AttributeTypeAndValue attribute =  new AttributeTypeAndValue(SealObjectIdentifiers.signTimeShow, new DEROctetString(signTimeShow));
            unauthenticatedAttributesV.add(attribute);
            signerInfo.setUnauthenticatedAttributes(new DERSequence(unauthenticatedAttributesV));
        }
        sealResult.setSignerInfo(signerInfo);
        // Returns Base64 of the full DER-encoded SealResult.
        return new String(Base64.encode(sealResult.getEncoded("DER")));
    }

    @Override
    public Signature parseSignature(String signatureBase64) {
        try {
            TXSignatureParse sealResultParse = new TXSignatureParse(signatureBase64);
            Signature signature = new Signature(sealResultParse);
            return signature;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    @Override
    public byte[] SESignatureToBytes(Signature signature, IDoSign sign)throws Exception{
    	// Builds the Base64 form and decodes it back, so the returned bytes are the raw DER of the
    	// same SealResult.
    	String signatureString = SESignatureToBase64(signature, sign);
        return Base64.decode(signatureString);
    }

    /**
     * Maps null to "" so that optional string fields still yield valid UTF-8 or IA5 strings inside
     * the composite attributes.
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
