/*
 * Holds the optional signature properties and converts them to and from an ASN.1 SEQUENCE. Each
 * property is a complete AttributeTypeAndValue. Encoding writes only the non-null ones, each under
 * its fixed context tag [0] to [8], always in the same order. Decoding goes the other way: it
 * ignores the tag numbers and assigns each element to a field by its attribute OID. Setters store
 * values without checks.
 */
package com.quasadex.seseal.gm.signature.asn1;

import com.quasadex.seseal.SealObjectIdentifiers;

import java.util.Enumeration;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.ASN1TaggedObject;
import org3.bouncycastle.asn1.DERSequence;
import org3.bouncycastle.asn1.DERTaggedObject;
import org3.bouncycastle.asn1.x500.AttributeTypeAndValue;

/**
 * <pre>
 * Property ::= SEQUENCE {
         contentGenAlgVersion	[0] AttributeTypeAndValue OPTIONAL,--国密版本
         appInfo			[1] AttributeTypeAndValue OPTIONAL,--应用系统信息
         docName    		[2] AttributeTypeAndValue OPTIONAL,--文档名称
         hostInfo   		[3] AttributeTypeAndValue OPTIONAL,--主机信息
         signTimeShow		[4] AttributeTypeAndValue OPTIONAL,--签章时间显示设置
         sealSoftVersion	[5] AttributeTypeAndValue OPTIONAL,--签章软件版本信息
         content			[6] AttributeTypeAndValue OPTIONAL,--图章图形缩略图
         certificates		[7] AttributeTypeAndValue OPTIONAL,--证书链
         crls				[8] AttributeTypeAndValue OPTIONAL --证书吊销列表
 * }
 * </pre>
 *
 */
public class GMAttributes extends ASN1Object {
	/**
	 * Each field keeps the whole type/value pair; GMSignatureUtil puts an OCTET STRING holding the
	 * inner encoding in the value part.
	 */
	private AttributeTypeAndValue contentGenAlgVersion;
	private AttributeTypeAndValue appInfo;
	private AttributeTypeAndValue docName;
	private AttributeTypeAndValue hostInfo;
	private AttributeTypeAndValue signTimeShow;
	private AttributeTypeAndValue sealSoftVersion;
	private AttributeTypeAndValue content;
    private AttributeTypeAndValue certificates;
    private AttributeTypeAndValue crls;
    
	public AttributeTypeAndValue getContentGenAlgVersion() {
		return contentGenAlgVersion;
	}
	public void setContentGenAlgVersion(AttributeTypeAndValue contentGenAlgVersion) {
		this.contentGenAlgVersion = contentGenAlgVersion;
	}
	public AttributeTypeAndValue getAppInfo() {
		return appInfo;
	}
	public void setAppInfo(AttributeTypeAndValue appInfo) {
		this.appInfo = appInfo;
	}
	public AttributeTypeAndValue getDocName() {
		return docName;
	}
	public void setDocName(AttributeTypeAndValue docName) {
		this.docName = docName;
	}
	public AttributeTypeAndValue getHostInfo() {
		return hostInfo;
	}
	public void setHostInfo(AttributeTypeAndValue hostInfo) {
		this.hostInfo = hostInfo;
	}
	public AttributeTypeAndValue getSignTimeShow() {
		return signTimeShow;
	}
	public void setSignTimeShow(AttributeTypeAndValue signTimeShow) {
		this.signTimeShow = signTimeShow;
	}
	public AttributeTypeAndValue getSealSoftVersion() {
		return sealSoftVersion;
	}
	public void setSealSoftVersion(AttributeTypeAndValue sealSoftVersion) {
		this.sealSoftVersion = sealSoftVersion;
	}
	public AttributeTypeAndValue getContent() {
		return content;
	}
	public void setContent(AttributeTypeAndValue content) {
		this.content = content;
	}
	public AttributeTypeAndValue getCertificates() {
		return certificates;
	}
	public void setCertificates(AttributeTypeAndValue certificates) {
		this.certificates = certificates;
	}
	public AttributeTypeAndValue getCrls() {
		return crls;
	}
	public void setCrls(AttributeTypeAndValue crls) {
		this.crls = crls;
	}
	
	public GMAttributes() {
		
	}

	/**
	 * Elements are matched by OID, so tag numbers need not match the field. An OID that matches no
	 * field is dropped, and if an OID repeats, the last element wins.
	 */
	private GMAttributes(ASN1Sequence  seq) {
        Enumeration<Object>   e = seq.getObjects();
        while (e.hasMoreElements()) {
			// Each element must be a tagged object wrapping the attribute explicitly, as
			// toASN1Primitive writes it; getObject then yields the attribute's own SEQUENCE.
			ASN1TaggedObject obj = (ASN1TaggedObject) DERTaggedObject.getInstance(e.nextElement());
			AttributeTypeAndValue attribute = AttributeTypeAndValue.getInstance(obj.getObject());
			if (attribute.getType().equals(SealObjectIdentifiers.contentGenAlgVersion)) {
				contentGenAlgVersion = attribute;
			}
			if (attribute.getType().equals(SealObjectIdentifiers.appInfo)) {
				appInfo = attribute;
			}
			if (attribute.getType().equals(SealObjectIdentifiers.docName)) {
				docName = attribute;
			}
			if (attribute.getType().equals(SealObjectIdentifiers.hostInfo)) {
				hostInfo = attribute;
			}
			if (attribute.getType().equals(SealObjectIdentifiers.signTimeShow)) {
				signTimeShow = attribute;
			}
			if (attribute.getType().equals(SealObjectIdentifiers.sealSoftVeriosnAttribute)) {
				sealSoftVersion = attribute;
			}
			if (attribute.getType().equals(SealObjectIdentifiers.content)) {
				content = attribute;
			}
			if (attribute.getType().equals(SealObjectIdentifiers.certificates)) {
				certificates = attribute;
			}
			if (attribute.getType().equals(SealObjectIdentifiers.crls)) {
				crls = attribute;
			}
        }
	}
	
	/**
	 * An existing GMAttributes is returned as is. Anything else goes through
	 * ASN1Sequence.getInstance and must be a SEQUENCE or its encoding.
	 */
	public static GMAttributes getInstance(Object  obj) {
        if (obj instanceof GMAttributes) {
            return (GMAttributes) obj;
        }

        ASN1Sequence  asn1 = ASN1Sequence.getInstance(obj);
        return new GMAttributes(asn1);
    }
	
	/**
	 * Tags follow the fixed field order. For example, setting only docName and content yields
	 * SEQUENCE { [2] docName, [6] content }, and with no fields set the result is an empty
	 * SEQUENCE.
	 */
	@Override
	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		
		{
			AttributeTypeAndValue attr = contentGenAlgVersion;
			if (attr != null) {
				// This two-argument DERTaggedObject constructor tags explicitly, keeping the inner
				// AttributeTypeAndValue intact so that the parsing constructor can read it back.
				DERTaggedObject to = new DERTaggedObject(0, attr);
				vector.add(to);
			}
		}
		{
			AttributeTypeAndValue attr = appInfo;
			if (attr != null) {
				DERTaggedObject to = new DERTaggedObject(1, attr);
				vector.add(to);
			}
		}
		{
			AttributeTypeAndValue attr = docName;
			if (attr != null) {
				DERTaggedObject to = new DERTaggedObject(2, attr);
				vector.add(to);
			}
		}
		{
			AttributeTypeAndValue attr = hostInfo;
			if (attr != null) {
				DERTaggedObject to = new DERTaggedObject(3, attr);
				vector.add(to);
			}
		}
		{
			AttributeTypeAndValue attr = signTimeShow;
			if (attr != null) {
				DERTaggedObject to = new DERTaggedObject(4, attr);
				vector.add(to);
			}
		}
		{
			AttributeTypeAndValue attr = sealSoftVersion;
			if (attr != null) {
				DERTaggedObject to = new DERTaggedObject(5, attr);
				vector.add(to);
			}
		}
		{
			AttributeTypeAndValue attr = content;
			if (attr != null) {
				DERTaggedObject to = new DERTaggedObject(6, attr);
				vector.add(to);
			}
		}
		{
			AttributeTypeAndValue attr = certificates;
			if (attr != null) {
				DERTaggedObject to = new DERTaggedObject(7, attr);
				vector.add(to);
			}
		}
		{
			AttributeTypeAndValue attr = crls;
			if (attr != null) {
				DERTaggedObject to = new DERTaggedObject(8, attr);
				vector.add(to);
			}
		}
		return new DERSequence(vector);
	}

}
