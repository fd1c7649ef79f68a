/*
 * Removes a signature or seal annotation from the open document, but only after checking that it
 * may be removed and after the user logs in with the matching certificate. A single shared
 * instance holds the MuPDFCore set by initialize and the Context from the latest getInstance call.
 * deleteSignature looks the signature up through PDFSealVerifier, picks a certificate, shows the
 * login dialog, and then runs deleteSealAnnot in an AsyncTask. Each rejection is reported to the
 * IPDFDeleteListener instead of being thrown.
 */
package com.quasadex.pdf.seal.delete;

import android.content.Context;

import com.artifex.mupdf.AsyncTask;
import com.artifex.mupdf.MuPDFCore;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DeviceException;
import com.quasadex.pdf.seal.IPDFCert;
import com.quasadex.pdf.seal.IPDFDeleteListener;
import com.quasadex.pdf.seal.IPDFSeal;
import com.quasadex.pdf.seal.IPDFSignature;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFException;
import com.quasadex.pdf.seal.global.PDFCert;
import com.quasadex.pdf.seal.util.FLog;
import com.quasadex.pdf.seal.verify.PDFSealVerifier;

public class PDFSealDeleter {

	private static PDFSealDeleter  instance      = null;
	private static MuPDFCore       mCore         = null;
	private static Context         mContext      = null;
	private IPDFCert               mCert         = null;
	private AsyncTask<Void, Void, Boolean> mDeleteTasker = null;
	private PDFSealDeleter(){
		
	}
	
	public static PDFSealDeleter getInstance(Context context){
		if (null == instance){
			instance = new PDFSealDeleter();
		}
		
		// mContext is static and is replaced on every call, so the verifier lookup and the login
		// dialog use the context from the most recent getInstance.
		mContext   = context;
		return instance;
	}
	
	public void initialize(MuPDFCore core){
		// Must run before deleteSignature, because the background task calls deleteSealAnnot on
		// this core.
		mCore         = core;
	}
	
	public void deleteSignature(final int page, final int index, final IPDFDeleteListener listener, int authType) {

		IPDFSignature sealSignature;

		sealSignature = PDFSealVerifier.getInstance(mContext)
				.getSignature(page, index);
		if (sealSignature == null) {
			FLog.e("Failed to find seal in page(%d) index(%d)", page, index);
			listener.onDeleteFailed(new PDFException(
					2, "内部错误:无法撤销该签章"));
			return;
		}
		
		//判断一下是否是最后一个签章
		if (!sealSignature.isLast()){
			FLog.e("Failed delete non-last seal in page(%d) index(%d), its sequence is %d", page, index, sealSignature.getSequence());
			listener.onDeleteFailed(new PDFException(
					2, "这是第" +  String.format("%d", index + 1) +"个签字/印章，只能删除最后一个签字/印章"));
			return;
		}
		
		// Status 0 (not yet verified) and status 3 are refused before any certificate work starts.
		if (sealSignature.getVerifyStatus().mStatus == 0) {
			FLog.e("The Seal is not verfiy, can't delete");
			listener.onDeleteFailed(new PDFException(
					2, "不能撤销还未验证的签字/印章"));
			return;
		}else if (3 == sealSignature.getVerifyStatus().mStatus){
			FLog.e("The Seal is unknown, can't delete");
			listener.onDeleteFailed(new PDFException(
					2, "不能撤销未识别的签字/印章"));
			return;
		}

		try {

			final IPDFCert cert;
			// Auth type 0 uses the certificate bound to the seal; any other type searches this
			// device's signing certificates.
			if (sealSignature.getAuthType() == 0) {
				IPDFSeal sealInfo = sealSignature.getPDFSeal();
				cert = sealInfo.getBindingCert();
			} else {
				//按GIVENNAME或CN在本机签名证书中查找对应的证书
				IPDFCert signatureCert = sealSignature.getPDFCert();
				Cert bindingCert = null;
				String givenName = signatureCert.getCertGivenName();
				String commonName = signatureCert.getCertCommonName();
				String bindingName;
				String bindingValue;
				// Matches on the longer subject name, and GIVENNAME wins only when it is strictly
				// longer; with an empty given name and CN "abc", the search uses CN "abc".
				if (givenName.length() > commonName.length()) {
					bindingName = "GIVENNAME";
					bindingValue = givenName;
				} else {
					bindingName = "CN";
					bindingValue = commonName;
				}
				try {
					ProviderManager providerManager = PDFApplication.getCertProviderManager();
					int certCount = providerManager.getSignCertCount();
					if (certCount == 0) {
						FLog.e("该设备未安装证书");
						throw new PDFException(
								1, "本设备还未安装任何证书, 请安装证书后重试");
					}
					for (int i = 0; i < certCount; i++) {
						Cert deviceCert = providerManager.getSignCert(i);
						String value = deviceCert.getSubjectItem(bindingName, 0);
						// The first device certificate whose first item of that subject name
						// equals the value is used.
						if (value.equals(bindingValue)) {
							bindingCert = deviceCert;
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
				} catch (Exception e) {
					e.printStackTrace();
					FLog.e("获取证书异常: %s", e.getMessage());
					throw new PDFException(1, "证书未知异常" + e.getMessage());
				}
				if (bindingCert == null) {
					FLog.e("未找到证书设备");
					throw new PDFException(1, "未找到证书设备");
				}
				cert = new PDFCert(bindingCert, -1);
			}
			// The login step needs a PDFCert, so a seal-bound certificate of any other IPDFCert
			// type is rejected here.
			if (null == cert || !(cert instanceof PDFCert)) {
				listener.onDeleteFailed(new PDFException(
						1, "无法获取到该签章绑定的证书"));
				return;
			}

			((PDFCert)cert).showLoginDialog(mContext,
					"撤章 数字证书登录", false, false, false, "123456");
			mCert = (com.quasadex.pdf.seal.global.PDFCert) cert;
			
		} catch (PDFException e) {
			// A PDFException with code 5 from anywhere in this block is reported as a
			// cancellation; every other code becomes a code 1 failure carrying the same message.
			if (5 == e.getErrorCode()) {
				listener.onDeleteCancel();
			} else {
				listener.onDeleteFailed(new PDFException(
						1, e.getErrorMessage()));
			}
			return;
		}
		
		//取消之前未完成的删除任务
		if (null != mDeleteTasker){
			mDeleteTasker.cancel(true);
			mDeleteTasker = null;
		}
		mDeleteTasker = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {

				//调用JNI来删除签章
				boolean flag = mCore.deleteSealAnnot(page, index);
				if (!flag){
					return false;
				}else{
					return true;
				}
				
				
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					listener.onDeleteSuccess();
				} else {
					listener.onDeleteFailed(new PDFException(
							1, "从JNI删除签名失败"));
				}
			}

		};
		
		mDeleteTasker.execute();

	}
	
}
