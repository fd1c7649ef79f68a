/*
 * Holds the outputs of one fingerprint capture: the rendered bitmap, the raw image bytes, the
 * template as bytes and as hex text, a numeric quality score, a CaptureQuality value and an Fmd
 * object. Fields are set one by one, and nothing keeps them consistent with each other.
 */
package com.quasadex.pdf.fingerprint;

import android.graphics.Bitmap;

import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Reader;

/**
 * 一次指纹采集的结果
 */
public class FingerPrint {
    private Bitmap fpImg;         // 指纹图形
    private String fpVal;         // 模板的16进制值
    private byte[] img;           // 指纹图片流
    private byte[] template;      // 指纹模板
    private int quality;          // 质量分
    private Reader.CaptureQuality quality2;
    private Fmd fmd;

    public Bitmap getFpImg() { return fpImg; }
    public void setFpImg(Bitmap fpImg) { this.fpImg = fpImg; }
    public String getFpVal() { return fpVal; }
    public void setFpVal(String fpVal) { this.fpVal = fpVal; }
    /**
     * Arrays are stored and returned as given, so the caller and this object share them.
     */
    public byte[] getImg() { return img; }
    public void setImg(byte[] img) { this.img = img; }
    public byte[] getTemplate() { return template; }
    public void setTemplate(byte[] template) { this.template = template; }
    public int getQuality() { return quality; }
    public void setQuality(int quality) { this.quality = quality; }
    public Reader.CaptureQuality getQuality2() { return quality2; }
    public void setQuality2(Reader.CaptureQuality quality2) { this.quality2 = quality2; }
    public Fmd getFmd() { return fmd; }
    public void setFmd(Fmd fmd) { this.fmd = fmd; }
}
