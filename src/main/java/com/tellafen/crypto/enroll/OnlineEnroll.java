package com.tellafen.crypto.enroll;

import android.content.Context;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.enroll.server.HttpHandler;
import com.tellafen.crypto.enroll.server.request.PKCS10CertRequest;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.enroll.server.response.ApplyDataResponse;
import com.tellafen.crypto.enroll.server.response.ApplyFormResponse;
import com.tellafen.crypto.enroll.server.response.CertResponse;
import com.tellafen.crypto.enroll.server.response.PKCS7AndPFXCertResponse;
import com.tellafen.crypto.enroll.server.response.SM2CertResponse;
import com.tellafen.crypto.exception.CryptoException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Online certificate enrolment on the CA's enrolment server. Each call is baseUrl + its name, a UTF-8
 * form POST answered with ResponseData: requestNew (the application, answers acceptNo),
 * getCkeckCode, getApplyForm, getApplyData, applyChargePlan, and doNew, which makes a key pair in a
 * new container of the device, sends its PKCS#10 and installs the certificates answered.
 */
public class OnlineEnroll {
	/** The enrolment server when none is named: the stand-in server on this machine (stubs/server). */
	private static final String DEFAULT_URL = "http://127.0.0.1:8090/app/interface/";

	private Context context;
	private String baseUrl;
	private HttpHandler http;

	public OnlineEnroll(Context context) {
		this(context, DEFAULT_URL);
	}

	public OnlineEnroll(Context context, String baseUrl) {
		this.context = context;
		this.baseUrl = baseUrl;
		this.http = new HttpHandler(context);
	}

	/** Applies for a new certificate with the form's items; returns the accept number. */
	public String requestNew(RequestForm form) throws OnlineException {
		return post("requestNew", form.getForm()).optString("acceptNo");
	}

	/** Has the server send the application's check code (to the operator's phone); returns it as answered. */
	public String getCkeckCode(String acceptNo) throws OnlineException {
		return post("getCkeckCode", form("acceptNo", acceptNo)).optString("checkCode");
	}

	public ApplyFormResponse getApplyForm(String projectID, String businessType) throws OnlineException {
		return ApplyFormResponse.parse(post("getApplyForm", form("projectID", projectID, "businessType", businessType)));
	}

	public ApplyDataResponse getApplyData(String acceptNo, String columnNames) throws OnlineException {
		return ApplyDataResponse.parse(post("getApplyData", form("acceptNo", acceptNo, "columnNames", columnNames)));
	}

	public void applyChargePlan(String acceptNo, String planID) throws OnlineException {
		post("applyChargePlan", form("acceptNo", acceptNo, "planID", planID));
	}

	/**
	 * Issues the application's certificate into the device: a new RSA (or SM2) container with a
	 * generated key pair, a PKCS#10 for CN=name sent with the check code, and the answered
	 * certificates (for SM2 also the encryption key pair) installed into the container.
	 */
	public void doNew(String acceptNo, Device device, String checkCode, String name, boolean sm2) throws CryptoException {
		Container container = device.createContainer(sm2 ? "SM2" : "RSA");
		container.generateKeyPair(sm2 ? 256 : 2048);
		PKCS10CertRequest request = new PKCS10CertRequest(sm2 ? "SM3WithSM2" : "SHA1WithRSA", "CN=" + name, null, null);
		request.generate(container);
		JSONObject answer = post("doNew", form("acceptNo", acceptNo, "checkCode", checkCode, "pkcs10", request.getPKCS10B64()));
		CertResponse response;
		if ("SM2".equals(answer.optString("certType")))
			response = new SM2CertResponse(context, answer.optString("encryptCert", null), answer.optString("signCert"), answer.optString("keys"));
		else
			response = new PKCS7AndPFXCertResponse(context, answer.optString("p7"), answer.optString("pfx", null), answer.optString("pwd", null));
		response.install(container);
	}

	private static List<NameValuePair> form(String... namesAndValues) {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		for (int i = 0; i < namesAndValues.length; i += 2)
			form.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		return form;
	}

	private JSONObject post(String call, List<NameValuePair> form) throws OnlineException {
		try {
			return http.doPost(baseUrl + call, form).getJson();
		} catch (OnlineException e) {
			throw e;
		} catch (Exception e) {
			throw new OnlineException(e);
		}
	}
}
