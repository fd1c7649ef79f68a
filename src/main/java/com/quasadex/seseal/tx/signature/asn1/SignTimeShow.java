/*
 * Describes how a signing time is drawn: a format code, font name, font size, colour and position
 * string, kept as five ASN.1 values in a fixed-order SEQUENCE. The five-argument constructor or
 * the setters fill the fields, and getInstance returns an existing instance, null for null, or
 * parses other input as a sequence. The parsing constructor and toASN1Primitive both use the order
 * format, fontName, fontSize, color, position, so changing one side requires changing the other.
 */
package com.quasadex.seseal.tx.signature.asn1;

import org3.bouncycastle.asn1.ASN1EncodableVector;
import org3.bouncycastle.asn1.ASN1Integer;
import org3.bouncycastle.asn1.ASN1Object;
import org3.bouncycastle.asn1.ASN1Primitive;
import org3.bouncycastle.asn1.ASN1Sequence;
import org3.bouncycastle.asn1.DERSequence;
import org3.bouncycastle.asn1.DERUTF8String;

public class SignTimeShow extends ASN1Object {

    //format（INTEGER）：显示的时间格式;
    private ASN1Integer format;
    //fontname（DERUTF8String）：显示时间的字体名称；
    private DERUTF8String fontName;
    //fontsize（INTEGER）：显示时间的字体大小
    private ASN1Integer fontSize;
    //color（INTEGER）：显示时间的颜色；
    private ASN1Integer color;
    //position（DERUTF8String）：显示时间的位置以及偏移量；
    private DERUTF8String position;

    public void setFormat(ASN1Integer format) {
        this.format = format;
    }

    public void setFontName(DERUTF8String fontName) {
        this.fontName = fontName;
    }

    public void setFontSize(ASN1Integer fontSize) {
        this.fontSize = fontSize;
    }

    public void setColor(ASN1Integer color) {
        this.color = color;
    }

    public void setPosition(DERUTF8String position) {
        this.position = position;
    }

    public ASN1Integer getFormat() {
        return format;
    }

    public DERUTF8String getFontName() {
        return fontName;
    }

    public ASN1Integer getFontSize() {
        return fontSize;
    }

    public ASN1Integer getColor() {
        return color;
    }

    public DERUTF8String getPosition() {
        return position;
    }

    public SignTimeShow() {
    }

    /**
     * Every element is read by position and cast directly. Indices 0, 2 and 3 must be INTEGERs and
     * indices 1 and 4 UTF8Strings, or a ClassCastException follows. Fewer than five elements fails
     * on getObjectAt, and extra elements are ignored.
     */
    private SignTimeShow(ASN1Sequence seq) {
        this.format = (ASN1Integer)seq.getObjectAt(0);
        this.fontName =(DERUTF8String) seq.getObjectAt(1);
        this.fontSize = (ASN1Integer)seq.getObjectAt(2);
        this.color = (ASN1Integer) seq.getObjectAt(3);
        this.position = (DERUTF8String)seq.getObjectAt(4);

    }

    /**
     * Constructor from a given details.
     *
     *
     */
    public SignTimeShow(ASN1Integer format, DERUTF8String fontName, ASN1Integer fontSize,
                        ASN1Integer color, DERUTF8String position)
    {
        this.format = format;
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.color = color;
        this.position = position;
    }



    public static SignTimeShow getInstance(Object o) {
        if (o instanceof SignTimeShow) {
            return (SignTimeShow)o;
        } else if (o != null) {
            return new SignTimeShow(ASN1Sequence.getInstance(o));
        }
        return null;
    }

    /**
     * No field is optional here: all five are added in the order the parser expects, so an
     * instance built through setters needs every setter called before encoding.
     */
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(this.format);
        v.add(this.fontName);
        v.add(this.fontSize);
        v.add(this.color);
        v.add(this.position);

        return new DERSequence(v);
    }
}
