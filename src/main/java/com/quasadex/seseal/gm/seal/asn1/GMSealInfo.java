/*
 * Seal information structure: a DER SEQUENCE of header, seal number, property info, picture info
 * and an optional explicitly tagged [0] extensions block. The constructor taking SealInfo fills
 * every part from the caller's data, decoding the user certificate and the picture from Base64 and
 * deriving the extensions from parsed certificates, while the sequence constructor reads an
 * encoded one back. GMSealUtil signs the encoding of this object, so the element order in
 * toASN1Primitive is part of the signed content.
 */
package com.quasadex.seseal.gm.seal.asn1;

import com.tellafen.pki.Cert;
import com.tellafen.pki.CertParse;
import com.quasadex.seseal.SealCertBindingGenerator;
import com.quasadex.seseal.SealInfo;
import com.quasadex.seseal.SealObjectIdentifiers;
import com.quasadex.seseal.SealX500NameUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.ASN1TaggedObject;
import org3.bouncycastle.asn1.DERIA5String;
import org3.bouncycastle.asn1.DEROctetString;
import org3.bouncycastle.asn1.DERSequence;
import org3.bouncycastle.asn1.DERTaggedObject;
import org3.bouncycastle.asn1.DERUTCTime;
import org3.bouncycastle.asn1.DERUTF8String;
import org3.bouncycastle.asn1.x509.ExtensionsGenerator;
import org3.bouncycastle.util.encoders.Base64;

/**
 * @ClassName GMSealInfo
 * @Description: 印章信息
 */
public class GMSealInfo extends ASN1Object{
	private GMHeader header;//报文头 
	private DERIA5String esID;//印章编号 
	private GMPropertyInfo property;//印章属性信息 
	private GMPictrueInfo picture;//印章图片信息 
    /**
     * Stays null when a parsed sequence has only four elements, and toASN1Primitive then leaves it
     * out.
     */
    private ASN1TaggedObject extDatas;//扩展字段，可选
    
    public GMSealInfo() {
		super();
	}

	public GMSealInfo(SealInfo sealInfo) throws Exception{
    	
    	GMHeader header = new GMHeader();
    	// The header identifier and vendor id are fixed literals; only the version comes from the
    	// input.
    	header.setID(new DERIA5String("ES"));
    	header.setVersion(new ASN1Integer(sealInfo.getVersion()));
    	header.setVid(new DERIA5String("ACMEX"));
    	setHeader(header);
    	
    	setEsID(new DERIA5String(sealInfo.getSealSerialNumber()));
    	
    	GMPropertyInfo property = new GMPropertyInfo();
    	// The stored type is the caller's seal type plus one, e.g. a SealInfo type of 0 is encoded
    	// as 1, while getSealUser below still receives the unshifted value.
    	int type = sealInfo.getSealType() + 1;
    	property.setType(new ASN1Integer(type));
    	property.setName(new DERUTF8String(sealInfo.getSealName()));
    	// The certificate list holds exactly one entry, the seal user's certificate from getCert,
    	// decoded from Base64, parsed as X.509 and stored as DER; it differs from the maker
    	// certificate that GMSealUtil puts into the signature part.
    	CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
    	byte[] certByte = Base64.decode(sealInfo.getCert().getBytes());
    	ByteArrayInputStream is = new ByteArrayInputStream(certByte);
    	BufferedInputStream bis = new BufferedInputStream(is);
    	Certificate x509cert = null;
        x509cert = cf.generateCertificate(bis);   
        ASN1EncodableVector       v = new ASN1EncodableVector();
        DEROctetString octetString=new DEROctetString(x509cert.getEncoded());
        v.add(octetString);
		is.close();
		bis.close();
    	property.setCertList(new DERSequence(v)); 
    	// Issue time and validity dates are encoded as UTCTime.
    	property.setCreateDate(new DERUTCTime(sealInfo.getIssuerTime()));
    	property.setValidStart(new DERUTCTime(sealInfo.getBeginDate()));
    	property.setValidEnd(new DERUTCTime(sealInfo.getEndDate()));
    	setProperty(property);
    	
    	GMPictrueInfo pictrueInfo = new GMPictrueInfo();
    	pictrueInfo.setType(new DERIA5String(sealInfo.getPictureType()));
    	// The picture arrives as Base64 text and is stored as raw bytes.
    	pictrueInfo.setData(new DEROctetString(Base64.decode(sealInfo.getPicture())));
    	pictrueInfo.setWidth(new ASN1Integer(sealInfo.getWidth()));
    	pictrueInfo.setHeight(new ASN1Integer(sealInfo.getHeight()));
    	setPicture(pictrueInfo);
    	
    	// Both certificates are parsed again as inputs for the extensions: the maker's for the
    	// issuer, the user's for user, holder and certificate binding.
    	CertParse sealMakerCP = new CertParse(new Cert(sealInfo.getSealMakerCert()), "BC");
		CertParse sealUserCP = new CertParse(new Cert(sealInfo.getCert()), "BC");
		
		// Six extensions are added, and only the seal identifier and the certificate binding are
		// marked critical.
		ExtensionsGenerator extGenerator = new ExtensionsGenerator();
        extGenerator.addExtension(SealObjectIdentifiers.sealVeriosn, false, new ASN1Integer(sealInfo.getSealVersion()));
        extGenerator.addExtension(SealObjectIdentifiers.sealIdentifier, true,new DERUTF8String(sealInfo.getSealIdentifier()));
        extGenerator.addExtension(SealObjectIdentifiers.sealIssuer, false, SealX500NameUtil.getSealIssuer(sealMakerCP));
        extGenerator.addExtension(SealObjectIdentifiers.sealUser, false,
                SealX500NameUtil.getSealUser(sealInfo.getSealType(), sealInfo.getSealUser(), sealUserCP));
        extGenerator.addExtension(SealObjectIdentifiers.sealHolder, false,
                SealX500NameUtil.getSealHolder(sealInfo.getSealHolder(), sealInfo.getSealHolderPhone(), sealInfo.getSealHolderId(),
                		sealUserCP));
        extGenerator.addExtension(SealObjectIdentifiers.certBinding, true,SealCertBindingGenerator.generate(sealInfo.getCertBindingType(),
                        sealInfo.getCertBindingName(), sealUserCP));
        
        // The extensions are wrapped in an explicit context tag 0, which the sequence constructor
        // accepts as the optional fifth element.
        DERTaggedObject taggedObject = new DERTaggedObject(true,0,extGenerator.generate());
        
		setExtDatas(taggedObject);
    	
    }
    private GMSealInfo(ASN1Sequence seq) {
        // The first four elements are required and read by position; a fifth, if present, is taken
        // as the tagged extensions block, and any further elements are ignored.
        Enumeration<Object> emu = seq.getObjects();
        header = GMHeader.getInstance(emu.nextElement());
        esID = (DERIA5String)emu.nextElement();
        property = GMPropertyInfo.getInstance(emu.nextElement());
        picture = GMPictrueInfo.getInstance(emu.nextElement());
        if(emu.hasMoreElements()) {
        	extDatas = DERTaggedObject.getInstance(emu.nextElement());
        }
    }
    
    public static GMSealInfo getInstance(Object obj) {
    	if(obj instanceof GMSealInfo) {
    		return (GMSealInfo)obj;
    	}else {
    		ASN1Sequence asn1 = ASN1Sequence.getInstance(obj);
    		return new GMSealInfo(asn1);
    	}
    }

	public GMHeader getHeader() {
		return header;
	}

	public void setHeader(GMHeader header) {
		this.header = header;
	}

	public DERIA5String getEsID() {
		return esID;
	}

	public void setEsID(DERIA5String esID) {
		this.esID = esID;
	}

	public GMPropertyInfo getProperty() {
		return property;
	}

	public void setProperty(GMPropertyInfo property) {
		this.property = property;
	}

	public GMPictrueInfo getPicture() {
		return picture;
	}

	public void setPicture(GMPictrueInfo picture) {
		this.picture = picture;
	}
	
	public ASN1TaggedObject getExtDatas() {
		return extDatas;
	}

	public void setExtDatas(ASN1TaggedObject extDatas) {
		this.extDatas = extDatas;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        
        v.add(header);
        v.add(esID);
        v.add(property);
        v.add(picture);
        if (extDatas != null) {
            v.add(extDatas);
        }
        return new DERSequence(v);
	}
    
}
