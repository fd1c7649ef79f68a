/*
 * Bridges a web-facing caller to online certificate enrollment: the check-code, application-form,
 * application-data, charge-plan and new-request calls pass straight to an OnlineEnroll built from
 * the context, while key generation and certificate installation run against a device.
 * createCertRequest must come first, because it records the device and the container it creates,
 * and installCertResponse later installs the issued certificate into that same container. Failures
 * in these two local steps are not thrown. They are written to the device manager's error and
 * shown by a null return or by no effect.
 */
package com.tellafen.crypto.enroll.webkit;

import android.content.Context;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.OnlineException;
import com.tellafen.crypto.enroll.server.request.PKCS10CertRequest;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.enroll.server.response.ApplyDataResponse;
import com.tellafen.crypto.enroll.server.response.ApplyFormResponse;
import com.tellafen.crypto.enroll.server.response.PKCS7AndPFXCertResponse;
import com.tellafen.crypto.webkit.WKCert;
import com.tellafen.crypto.webkit.WKDevice;

public class WKCertEnroll
{
	private Context context;
	private OnlineEnroll enroll;
	private static final String REQUEST_PKCS10="PKCS10";
	private static final String RESPONSE_PKCS7_A_PFX="PKCS7_A_PFX";
	/**
	 * Set by createCertRequest and read by installCertResponse; a later createCertRequest replaces
	 * both.
	 */
	private WKDevice currentDevice;
	private Container currentContainer;
	
	public WKCertEnroll(Context context)
	{
		this.context=context;
		this.enroll=new OnlineEnroll(this.context);
		currentContainer=null;
	}

	public void getCheckCode(String acceptNo) throws OnlineException
	{
		enroll.getCkeckCode(acceptNo);
	}
	
	public ApplyFormResponse getApplyForm(String projectID,String businessType) throws OnlineException
	{
		ApplyFormResponse response=new ApplyFormResponse();
		response=enroll.getApplyForm(projectID, businessType);
		return response;
	}
	
	public ApplyDataResponse getApplyData(String acceptNo, String columnNames) throws OnlineException
	{
		ApplyDataResponse response=new ApplyDataResponse();
		response=this.enroll.getApplyData(acceptNo, columnNames);
		return response;
	}
	
	public void applyChargePlan(String acceptNo, String planID) throws OnlineException
	{
		this.enroll.applyChargePlan(acceptNo,planID);
	}
	
	public String requestNew(RequestForm form) throws OnlineException
	{
		return enroll.requestNew(form);
	}
	
	/**
	 * Only the RSA container type with a PKCS10 request is accepted; any other combination, or any
	 * exception, sets the manager error and returns null instead of the base64 request.
	 */
	public String createCertRequest(WKDevice device,String containerType,int bitsLength,String request,String dn)
	{
		currentDevice=device;
		try 
		{
			if(containerType.equals("RSA"))
			{
				if(request.equals(REQUEST_PKCS10))
				{
					Device d=currentDevice.getDevice();
					// The container is stored before its key pair is generated, so it stays set
					// even if key generation or request encoding then fails.
					currentContainer=d.createContainer(containerType);
					currentContainer.generateKeyPair(bitsLength);
					PKCS10CertRequest pkcs10request=new PKCS10CertRequest("SHA1WithRSA", dn, null,null);
					pkcs10request.generate(currentContainer);
					return pkcs10request.getPKCS10B64();
				}
				else
				{
					currentDevice.getManager().setError("不支持的证书请求格式："+request);
					return null;
				}
			}
			else
			{
				currentDevice.getManager().setError("不支持的容器类型："+containerType);
				return null;
			}
		}
		catch (Exception e) 
		{
			currentDevice.getManager().setError(e.getMessage());
			return null;
		}
	}
	
	public void installCertResponse(String responseType,String response)
	{
		// Both fields are present only after createCertRequest has run on a device; with no device
		// at all, nothing is reported.
		if(currentContainer!=null && currentDevice!=null)
		{
			try 
			{
				if(responseType.equals(RESPONSE_PKCS7_A_PFX))
				{
					// 回应格式为 "pkcs7|pfx"，pfx部分可省略
					String[] certResp=response.split("\\|");
					String pkcs7=certResp[0];
					String pfx=null;
					if(certResp.length==2)
					{
						pfx=certResp[1];
					}
					PKCS7AndPFXCertResponse pkcs7Response=new PKCS7AndPFXCertResponse(currentDevice.getManager().getContext(),pkcs7, pfx, "123456");
					pkcs7Response.install(currentContainer);
				}
				else
				{
					currentDevice.getManager().setError("不支持的证书回应格式:"+responseType);
				}
			} 
			catch (Exception e)
			{
				currentDevice.getManager().setError(e.getMessage());
			}
		}
		else
		{
			if(currentDevice!=null) currentDevice.getManager().setError("还没有生成证书请求");
		}
	}
	
	public void updateCert(WKCert wkCert,String cert)
	{
		
	}
}
