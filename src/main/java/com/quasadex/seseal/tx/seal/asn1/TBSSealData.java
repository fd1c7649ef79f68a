/*
 * Models the to-be-signed part of a seal as an ASN.1 SEQUENCE of thirteen required fields followed
 * by optional extensions. An instance is either assembled through the no-argument constructor plus
 * setters or the full constructor, or parsed from an existing sequence through getInstance.
 * toASN1Primitive writes the fields back in the same fixed order the parsing constructor reads
 * them, so changing the field order in one place requires changing it in the other. Only a parsed
 * instance remembers its source sequence.
 */
package com.quasadex.seseal.tx.seal.asn1;

import java.util.Enumeration;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DERSequence;
import org3.bouncycastle.asn1.DERUTF8String;
import org3.bouncycastle.asn1.x500.X500Name;
import org3.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org3.bouncycastle.asn1.x509.Extensions;
import org3.bouncycastle.asn1.x509.Time;

public class TBSSealData  extends ASN1Object{
    private ASN1Integer version;
    private ASN1Integer sealSerialNumber;
    private AlgorithmIdentifier algorithmIdentifier;
    private ASN1Integer sealVersion;
    private ASN1Integer sealType;
    private DERUTF8String sealIdentifier;
    private DERUTF8String sealName;
    private X500Name sealIssuer;
    private X500Name sealUser;
    private X500Name sealHolder;
    private SealCertBinding certBinding;
    private Time issuerTime;
    private SealPic sealPic;
    private Extensions extensions;
    /**
     * Holds the sequence this object was parsed from; it stays null for instances built with the
     * public constructors, and the setters do not update it, so after a setter call getSeq and
     * toASN1Primitive can describe different content.
     */
    private ASN1Sequence seq;

    /**
     * Leaves every field null; toASN1Primitive adds all fields except extensions without a null
     * check, so callers are expected to set the other thirteen first.
     */
    public TBSSealData() {
    }

    public void setVersion(ASN1Integer version) {
        this.version = version;
    }

    public void setSealSerialNumber(ASN1Integer sealSerialNumber) {
        this.sealSerialNumber = sealSerialNumber;
    }

    public void setAlgorithmIdentifier(AlgorithmIdentifier algorithmIdentifier) {
        this.algorithmIdentifier = algorithmIdentifier;
    }

    public void setSealVersion(ASN1Integer sealVersion) {
        this.sealVersion = sealVersion;
    }

    public void setSealType(ASN1Integer sealType) {
        this.sealType = sealType;
    }

    public void setSealIdentifier(DERUTF8String sealIdentifier) {
        this.sealIdentifier = sealIdentifier;
    }

    public void setSealName(DERUTF8String sealName) {
        this.sealName = sealName;
    }

    public void setSealIssuer(X500Name sealIssuer) {
        this.sealIssuer = sealIssuer;
    }

    public void setSealUser(X500Name sealUser) {
        this.sealUser = sealUser;
    }

    public void setSealHolder(X500Name sealHolder) {
        this.sealHolder = sealHolder;
    }

    public void setCertBinding(SealCertBinding certBinding) {
        this.certBinding = certBinding;
    }

    public void setIssuerTime(Time issuerTime) {
        this.issuerTime = issuerTime;
    }

    public void setSealPic(SealPic sealPic) {
        this.sealPic = sealPic;
    }

    public void setExtensions(Extensions extensions) {
        this.extensions = extensions;
    }

    public TBSSealData(ASN1Integer version, ASN1Integer sealSerialNumber, AlgorithmIdentifier algorithmIdentifier, ASN1Integer sealVersion, ASN1Integer sealType, DERUTF8String sealIdentifier, DERUTF8String sealName, X500Name sealIssuer, X500Name sealUser, X500Name sealHolder, SealCertBinding certBinding, Time issuerTime, SealPic sealPic, Extensions extensions) {
        this.version = version;
        this.sealSerialNumber = sealSerialNumber;
        this.algorithmIdentifier = algorithmIdentifier;
        this.sealVersion = sealVersion;
        this.sealType = sealType;
        this.sealIdentifier = sealIdentifier;
        this.sealName = sealName;
        this.sealIssuer = sealIssuer;
        this.sealUser = sealUser;
        this.sealHolder = sealHolder;
        this.certBinding = certBinding;
        this.issuerTime = issuerTime;
        this.sealPic = sealPic;
        this.extensions = extensions;
    }

    /**
     * Reads the elements strictly by position; a missing element makes nextElement throw
     * NoSuchElementException, and an element of the wrong ASN.1 type makes the direct casts throw
     * ClassCastException.
     */
    private TBSSealData(ASN1Sequence seq) {
        this.seq = seq;
        Enumeration<Object> emu = seq.getObjects();
        this.version = (ASN1Integer) emu.nextElement();
        this.sealSerialNumber = (ASN1Integer) emu.nextElement();
        this.algorithmIdentifier = AlgorithmIdentifier.getInstance(emu.nextElement());
        this.sealVersion = (ASN1Integer) emu.nextElement();
        this.sealType = (ASN1Integer) emu.nextElement();
        this.sealIdentifier = (DERUTF8String) emu.nextElement();
        this.sealName = (DERUTF8String) emu.nextElement();
        this.sealIssuer = X500Name.getInstance(emu.nextElement());
        this.sealUser = X500Name.getInstance(emu.nextElement());
        this.sealHolder = X500Name.getInstance(emu.nextElement());
        this.certBinding = SealCertBinding.getInstance(emu.nextElement());
        this.issuerTime = Time.getInstance(emu.nextElement());
        this.sealPic = SealPic.getInstance(emu.nextElement());

        // Extensions is the only optional element and is taken only when a fourteenth element
        // exists; any elements after it are ignored.
        if (emu.hasMoreElements()) {
            this.extensions = Extensions.getInstance(emu.nextElement());
        }

    }

    /**
     * Returns an existing instance unchanged and null for null; anything else goes through
     * ASN1Sequence.getInstance, which accepts a sequence object or its encoded bytes and rejects
     * other input with an exception.
     */
    public static TBSSealData getInstance(Object obj) {
        if (obj instanceof TBSSealData) {
            return (TBSSealData) obj;
        } else {
            return obj != null ? new TBSSealData(ASN1Sequence.getInstance(obj)) : null;
        }
    }

    /**
     * Non-null only for instances created by getInstance from encoded or sequence input.
     */
    public ASN1Sequence getSeq() {
        return seq;
    }

    public ASN1Integer getVersion() {
        return this.version;
    }

    public ASN1Integer getSealSerialNumber() {
        return this.sealSerialNumber;
    }

    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return this.algorithmIdentifier;
    }

    public ASN1Integer getSealVersion() {
        return this.sealVersion;
    }

    public ASN1Integer getSealType() {
        return this.sealType;
    }

    public DERUTF8String getSealIdentifier() {
        return this.sealIdentifier;
    }

    public DERUTF8String getSealName() {
        return this.sealName;
    }

    public X500Name getSealIssuer() {
        return this.sealIssuer;
    }

    public X500Name getSealUser() {
        return this.sealUser;
    }

    public X500Name getSealHolder() {
        return this.sealHolder;
    }

    public SealCertBinding getCertBinding() {
        return this.certBinding;
    }

    public Time getIssuerTime() {
        return this.issuerTime;
    }

    public SealPic getSealPic() {
        return this.sealPic;
    }

    public Extensions getExtensions() {
        return this.extensions;
    }

    /**
     * Writes the fields in the same order the parsing constructor reads them, so a parsed instance
     * re-encodes to the same element layout. When extensions is null the result is a
     * thirteen-element sequence, matching what the parser accepts.
     */
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(this.version);
        v.add(this.sealSerialNumber);
        v.add(this.algorithmIdentifier);
        v.add(this.sealVersion);
        v.add(this.sealType);
        v.add(this.sealIdentifier);
        v.add(this.sealName);
        v.add(this.sealIssuer);
        v.add(this.sealUser);
        v.add(this.sealHolder);
        v.add(this.certBinding);
        v.add(this.issuerTime);
        v.add(this.sealPic);
        if (this.extensions != null) {
            v.add(this.extensions);
        }

        return new DERSequence(v);
    }
}
