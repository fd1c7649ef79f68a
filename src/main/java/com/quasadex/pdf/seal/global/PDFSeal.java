/*
 * Wraps a parsed electronic seal, whose SealInfo is filled from an ISealParser, for display and
 * for finding the certificate that can sign with it. Every getter checks mParser and returns a
 * fallback string, or null, when the seal was built without a parser. getBindingCert returns the
 * PDFCert given at construction if there is one. Otherwise it scans the device's signing
 * certificates for one whose subject item named by the seal's binding name equals the binding
 * value.
 */
package com.quasadex.pdf.seal.global;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DeviceException;
import com.quasadex.pdf.seal.IPDFCert;
import com.quasadex.pdf.seal.IPDFSeal;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFException;
import com.quasadex.pdf.seal.util.FLog;
import com.quasadex.seseal.DN;
import com.quasadex.seseal.ISealParser;
import com.quasadex.seseal.SealInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org3.bouncycastle.util.encoders.Base64;

public class PDFSeal extends SealInfo implements IPDFSeal{

    private final static String PARSE_FAILED = "无法解析签章";
    
	private ISealParser mParser = null;
	private PDFCert mCert = null;
	/**
	 * Copied from the parser at construction; it stays 0 for the no-arg constructor.
	 */
	private int mFormatType = 0;
	
	public int getFormatType() { return mFormatType; }
	
	/**
	 * Leaves mParser null, so every getter returns its fallback and getBindingCert throws.
	 */
	public PDFSeal() {}
	public PDFSeal(ISealParser parser, PDFCert cert) {
	    super(parser);
		mParser = parser;
		mCert = cert;
		mFormatType = mParser.getSealFormatType();
	}
	
	/**
	 * 		读取签章绑定的签名证书
	 * @return
	 * @throws PDFException
	 */
	public IPDFCert getBindingCert() throws PDFException {

		if(mParser == null) {
            throw new PDFException(1, "签章解析错误, 无法获取证书");
        }
		// A certificate given at construction is returned as is, without checking it against the
		// binding name and value.
		if(mCert != null) { return mCert; }
		
		Cert bindingCert = null;
		String name = getCertBindingName();
		String value = getCertBindingValue();
		
		try {
			ProviderManager mgr = PDFApplication.getCertProviderManager();
			int count = mgr.getSignCertCount();
			
			if(count == 0) {
				FLog.e("该设备未安装证书");
				throw new PDFException(1, "本设备还未安装任何证书, 请安装证书后重试");
			}
			
			// The first certificate whose subject item matches exactly (case-sensitive equals)
			// wins.
			for(int i=0;i<count; i++) {
			    Cert sc = mgr.getSignCert(i);
			    
			    String p = sc.getSubjectItem(name, 0);
				if(p.equals(value)) {
					bindingCert = sc;
					break;
				}
			}
			
		} catch (DeviceException e) {
			e.printStackTrace();
			FLog.e("获取证书设备发生异常: %s", e.getMessage());
			throw new PDFException(1, "证书设备异常" + e.getMessage());
		} catch (CryptoException e) {
			e.printStackTrace();
			FLog.e("获取证书发生异常: %s", e.getMessage());
			throw new PDFException(1, "证书Crypto异常" + e.getMessage());
		} catch (PDFException e) {
			e.printStackTrace();
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
			FLog.e("获取证书异常: %s", e.getMessage());
            throw new PDFException(1, "证书未知异常" + e.getMessage());
		}
		
		// If no installed certificate matches, this also ends in a code 1 PDFException.
		if(bindingCert == null) {
			FLog.e("本设备未找到该签章绑定的证书");
			throw new PDFException(1, "本设备未找到该签章绑定的证书");
		}
		else {
		    // The match is wrapped with ID -1 and not stored in mCert, so each call scans the
		    // device again.
		    return new PDFCert(bindingCert, -1);
		}
	}
	
	/**
	 * 		获取签章的名称
	 * @return	string
	 */
	public String getName() { return mParser == null? PARSE_FAILED: this.getSealName(); }
	
	public String getSerialNumber() { return mParser==null? PARSE_FAILED: this.getSealSerialNumber(); }
	
	/**
	 * 		获取签章持有者
	 * @return		字符串
	 */
	public String getHolder() { return mParser == null? PARSE_FAILED: this.getSealHolder(); }
	
	/**
	 * The raw user and issuer strings are parsed as DNs and reduced to their CN.
	 */
	public String getUser() { return mParser==null? PARSE_FAILED: new DN(this.getSealUser()).getCN(); }

	public String getIssuerName() { return mParser==null? PARSE_FAILED: new DN(this.getSealIssuer()).getCN(); }
	
	public String getIssueDate() { 
        // A missing issue time gives the unspecified label; otherwise the time is formatted as
        // yyyy-MM-dd.
        return mParser==null? PARSE_FAILED: (this.getIssuerTime() == null ? "未指定" : new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(this.getIssuerTime()));
	}
	
	/**
	 * 		获取签章有效期信息
	 * @return	字符串
	 */
	public String getValidDateSimply() {
	   if(mParser == null) {return PARSE_FAILED; } 

	   // The date range replaces the long-term label only when both the begin and end dates are
	   // present.
	   String sealDate = "长期有效";
       if (this.getBeginDate() != null && this.getEndDate() != null) {
           sealDate = (new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(this.getBeginDate()))
                   + " 至 " + (new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(this.getEndDate()));
       }
       return sealDate;
	}
	
	/**
	 * 		获取签章有效期起始时间信息
	 * @return	时间值（Date）
	 */
    public Date getValidDataBegin() { 
       if(mParser == null) {return null; } 
       
       return this.getBeginDate();
    }
    
    /**
     * 		获取签章有效期终止时间信息
     * @return	时间值（Date）
     */
    public Date getValidDataEnd() { 
       if(mParser == null) {return null; } 
       
       return this.getEndDate();
    }	
	
    
	/**
	 * 		解析签章图片信息，获取图片的数据
	 * @return		字节数组
	 */
	public byte[] getPictureData() {
	      if(mParser == null) {return null; } 
	     // The picture is held as Base64 text and decoded here to raw image bytes.
	     byte[] data =  Base64.decode(this.getPicture().getBytes());

	  return data;
	}
	
	/**
	 * 		获取签章类型信息
	 * @return		字符串
	 */
    public String getType() { 
       if(mParser == null) {return PARSE_FAILED; } 
       
      // Type 0 gets the personal seal label, and any other value gets the organisation seal label.
      return this.getSealType() == 0 ? "个人章" : "单位章";
    }
	
	/**
	 * 		获取版本信息
	 * @return		字符串
	 */
    public String getEdition() { 
       if(mParser == null) {return PARSE_FAILED; } 
       
      // Version 1 gets the standalone label, and every other version gets the network label.
      return this.getSealVersion() == 1 ? "单机版" : "网络版";
    }
}
