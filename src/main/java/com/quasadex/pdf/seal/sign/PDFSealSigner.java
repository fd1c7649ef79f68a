/*
 * Places a seal image or a handwritten-signature image on the current PDF page and embeds a PKCS#7
 * signature over it. It runs as a process-wide singleton that keeps the document, the preview
 * views and the in-progress signing state in its fields. The signSealByDraggable and
 * signSealTextByDraggable entry points first show a draggable preview. On confirm they pass the
 * chosen point to a location method, which checks the document, logs the certificate in and starts
 * a background task. That task validates the seal or certificate, copies the PDF to a temporary
 * file, writes the image, signs the returned digest and writes the signature into the reserved
 * byte range. It then swaps the temporary file in for the original and reports to an
 * IPDFSignListener, clearing the shared state when the task ends or is cancelled.
 */
package com.quasadex.pdf.seal.sign;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.artifex.mupdf.AsyncTask;
import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.MuPDFView;
import com.artifex.mupdf.PageView;
import com.tellafen.crypto.enroll.alipay.Base64;
import com.quasadex.base.server.request.LogRequest;
import com.quasadex.pdf.fingerprint.FingerprintHelper;
import com.quasadex.pdf.seal.IPDFCert;
import com.quasadex.pdf.seal.IPDFConfig;
import com.quasadex.pdf.seal.IPDFSeal;
import com.quasadex.pdf.seal.IPDFSignListener;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFException;
import com.quasadex.pdf.seal.global.PDFCert;
import com.quasadex.pdf.seal.global.PDFSeal;
import com.quasadex.pdf.seal.global.PDFSign;
import com.quasadex.pdf.seal.signtext.SealSignTextView;
import com.quasadex.pdf.seal.util.FLog;
import com.quasadex.pdf.seal.util.SignLoginDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * Obtain through getInstance and call initialize with the file path and core before any view
 * getter or signing method. The core, views, config and file name are set only in initialize, so
 * calling these earlier dereferences null fields.
 */
public class PDFSealSigner {
	/**
	 * Static and overwritten on every getInstance call, so the most recent caller's context is
	 * used for views, dialogs, broadcasts and SealSigner.
	 */
	private static Context mContext;	
	private static PDFSealSigner instance = null; // 实例
	
	/**
	 * At most one task is tracked. Each location method cancels the previous task before starting
	 * its own, and stopSignature, onSignCancel and onTextCancel cancel it too.
	 */
	private AsyncTask<Void, Void, PDFException> mSignTasker;
	
	private MuPDFCore mCore;
	private MuPDFView mCurrentPdfView;
	private PDFSeal mCurrentSealInfo;
	private SealSignView mSealSignView;
	private SealSignTextView mSealSignTextView;
	/**
	 * Set through setMenuListener. The cancel callbacks of the seal and bitmap previews call it
	 * without a null check, and so does the confirm callback of the first signSealByDraggable
	 * overload, so it must be set before those previews are shown.
	 */
	private SealSignView.OnMenuClickListener onMenuClickListener=null;
	private IPDFConfig mConfig;
	private String mFileName;
	/**
	 * Seal rectangle in view coordinates. It is set on the calling thread before the task starts
	 * and converted to page coordinates inside the task, so it must stay set until the task has
	 * read it; clearSignData resets it to null.
	 */
	private RectF mCurrentSealPosition;
	private PDFCert mCurrentCert;
	/**
	 * Guard checked by the draggable entry points to refuse a second operation. It is set there or
	 * by startSign and cleared only in clearSignData.
	 */
	private boolean mIsSigning = false;
	private boolean mIsWriting = false;
	/**
	 * Last signature info, whose auth type the background task reads. clearSignData does not reset
	 * it.
	 */
	private PDFSign msigninfo;
	/**
	 * Multiplier used by the first getSealImageRect overload, together with the seal size divided
	 * by 40 and PageView.mSourceScale, to size the preview rectangle.
	 */
	private float pointsPerUnit = 226.775f;
	// 创建私有实例,防止其他类中new
	private PDFSealSigner() {
	}	

	// 获取实例的方法
	public static synchronized PDFSealSigner getInstance(Context context) {
		// Lazily creates the single instance; the synchronized method keeps concurrent first calls
		// from creating two.
		if (null == instance) {
			instance = new PDFSealSigner();
		}
		// Runs even when the instance already exists, so the stored context always follows the
		// latest call.
		mContext = context;
		return instance;
	}	
	
	/**
	 * Each call builds new preview views, replacing any from an earlier initialize, and rereads
	 * the config from PDFApplication.
	 */
	public void initialize(String filename, MuPDFCore core) {
		this.mCore = core;
		this.mFileName = filename;
		mSealSignView = new SealSignView(mContext);
		mSealSignTextView = new SealSignTextView(mContext);
		mConfig = PDFApplication.getConfig();
	}
	
	public void setMenuListener(SealSignView.OnMenuClickListener listener){
		onMenuClickListener=listener;
	}
	
	/**
	 * Root view of the seal preview built in initialize; it is null-safe only after initialize has
	 * run.
	 */
	public View getSignerView() {
		return mSealSignView.mView;
	}
	
	public View getSignTextView() {
		return mSealSignTextView.mView;
	}

	public SealSignTextView getSealSignTextView(){
		return mSealSignTextView;
	}
	public boolean isSigning() {
		return mIsSigning;
	}
	
	public boolean isWriting() {
		return mIsWriting;
	}
	
	private IPDFSignListener mSignListener = null;
	
	/**
	 * Centers a rectangle on center whose side lengths are pointsPerUnit × seal size / 40 ×
	 * PageView.mSourceScale. Example: a seal 40 wide with a source scale of 1 gives 226.775 wide,
	 * so at center x 500 the rectangle spans 386.61 to 613.39.
	 */
	public RectF getSealImageRect(MuPDFView pdfView, IPDFSeal seal, Point center) {
		PDFSeal psean = (PDFSeal) seal;
		Log.e("dpi++++++", PDFApplication.getMetrics().densityDpi+"++"+psean.getWidth()+ "++"+psean.getHeight()+ "++"+PDFApplication.getMetrics().density + "++" + PDFApplication.getMetrics().heightPixels +"++" + PDFApplication.getMetrics().widthPixels);
		float picWidth = ((pointsPerUnit * psean.getWidth()/40)*PageView.mSourceScale);
		float picHeight = ((pointsPerUnit * psean.getHeight()/40)*PageView.mSourceScale);
		RectF rectf = new RectF(center.x - picWidth/2, center.y - picHeight/2, center.x + picWidth/2, center.y + picHeight/2);

		Log.e("rectf+++++",rectf+"picWidth"+ picHeight+"picHeight"+ picHeight);
		return rectf;
	}
	
	/**
	 * Centers a rectangle of the bitmap's pixel size on center. Example: a 200×100 bitmap at
	 * (300,300) gives left 200, top 250, right 400, bottom 350.
	 */
	public RectF getSealImageRect(Bitmap bitmap, Point center) {
		float picWidth = bitmap.getWidth();
		float picHeight = bitmap.getHeight();
		
		RectF rectf = new RectF(center.x - picWidth/2, center.y - picHeight/2, center.x + picWidth/2, center.y + picHeight/2);
		return rectf;
	}
	
	/**
	 * Shows the seal preview for a PDFSeal. Confirming signs through the four-argument
	 * signSealByLocation using the view and seal stored in the fields, and then forwards the point
	 * to onMenuClickListener. Cancelling broadcasts, tears the preview down and notifies
	 * onMenuClickListener.
	 */
	public void signSealByDraggable(MuPDFView pdfView, IPDFSeal seal, Point center, View signOk, View signCan, IPDFSignListener listener) {
		mSignListener = listener;
		// A second call while signing reports code 1 and leaves the running operation and its
		// fields untouched.
		if (mIsSigning) {
			mSignListener.onSignFailed(new PDFException(1, "不能终止正在盖章的操作"));
			return;
		}
		
		if (null != seal && seal instanceof PDFSeal) {
			mIsSigning = true;
			mCurrentSealInfo = (PDFSeal)seal;
			mCurrentPdfView = pdfView;
			
			byte[] sealpic = mCurrentSealInfo.getPictureData();
			String sealTitle = "签章 " + mCurrentSealInfo.getName();
			String sealHolder = "持有人：" + mCurrentSealInfo.getHolder();

			// The default center is the middle of the page size; for example, a page of 800×1200
			// gives (400,600).
			if (null == center) {
				center = new Point(pdfView.getPageSize().x/2, pdfView.getPageSize().y/2);
			}
			
			// The preview rectangle uses the same sizing as the rectangle computed later in
			// signSealByLocation, so the confirmed position matches what was shown.
			RectF tempRecerssss = getSealImageRect(pdfView, seal, center);
			Log.e("tempRecerssss", tempRecerssss + "");
			mSealSignView.show(sealpic, tempRecerssss,
					center, sealTitle, sealHolder, signOk, signCan, new SealSignView.OnMenuClickListener() {
						@Override
						public void onClickOK(Point loc) {
							// Reads mCurrentPdfView and mCurrentSealInfo at confirm time rather
							// than the parameters, so a clearSignData that runs in between leaves
							// these null.
							signSealByLocation(mCurrentPdfView, mCurrentSealInfo, loc, mSignListener);
							onMenuClickListener.onClickOK(loc);
						}
						@Override
						public void onClickCancel() {
							// Sends a broadcast with action "com.change" before onSignCancel hides
							// the preview and resets the state.
							Intent intent = new Intent();
				        	intent.setAction("com.change");  
				        	mContext.sendBroadcast(intent);
							PDFSealSigner.this.onSignCancel();
							onMenuClickListener.onClickCancel();
						}
					});
		}
		else {
			// Reached for a null seal or an IPDFSeal that is not a PDFSeal; mIsSigning stays
			// false, so the caller may retry.
			mSignListener.onSignFailed(new PDFException(1, "无效的印章数据"));
		}
	}
	
	/**
	 * Preview for a caller-supplied bitmap of the given width and height. Confirming signs the
	 * PDFSign through signByDragLocation with the final listener. No seal field is set, and
	 * onMenuClickListener is told only about cancel.
	 */
	public void signSealByDraggable(MuPDFView pdfView, PDFSign seal,Bitmap bitmap, int width, int height, Point center, View signOk, View signCan, final IPDFSignListener listener) {
		mSignListener = listener;
		if (mIsSigning) {
			mSignListener.onSignFailed(new PDFException(1, "不能终止正在盖章的操作"));
			return;
		}
			mIsSigning = true;
			mCurrentPdfView = pdfView;

			if (null == center) {
				center = new Point(pdfView.getPageSize().x/2, pdfView.getPageSize().y/2);
			}
			mSealSignView.show(bitmap, width, height,center, signOk, signCan, new SealSignView.OnMenuClickListener() {
						@Override
						public void onClickOK(Point loc) {
							Log.e("listener~~~~~~~~~~~~~", ""+loc);
							signByDragLocation(mCurrentPdfView, seal, loc, listener);
						}
						@Override
						public void onClickCancel() {
							Intent intent = new Intent();
				        	intent.setAction("com.change");  
				        	mContext.sendBroadcast(intent);
							PDFSealSigner.this.onSignCancel();
							onMenuClickListener.onClickCancel();
						}
					});
		
	}
	/**
	 * Same as the first seal preview, but confirm goes to the password variant of
	 * signSealByLocation and does not notify onMenuClickListener of OK.
	 */
	public void signSealByDraggable(MuPDFView pdfView, IPDFSeal seal, Point center, View signOk, View signCan, final String pwd,final IPDFSignListener listener) {
		mSignListener = listener;
		if (mIsSigning) {
			mSignListener.onSignFailed(new PDFException(1, "不能终止正在盖章的操作"));
			return;
		}
		
		if (null != seal && seal instanceof PDFSeal) {
			mIsSigning = true;
			mCurrentSealInfo = (PDFSeal)seal;
			mCurrentPdfView = pdfView;
			
			byte[] sealpic = mCurrentSealInfo.getPictureData();
			String sealTitle = "签章 " + mCurrentSealInfo.getName();
			String sealHolder = "持有人：" + mCurrentSealInfo.getHolder();

			if (null == center) {
				center = new Point(pdfView.getPageSize().x/2, pdfView.getPageSize().y/2);
			}
			
			RectF tempRecerssss = getSealImageRect(pdfView, seal, center);
			mSealSignView.show(sealpic, tempRecerssss,
					center, sealTitle, sealHolder, signOk, signCan, new SealSignView.OnMenuClickListener() {
						@Override
						public void onClickOK(Point loc) {
							signSealByLocation(mCurrentPdfView, mCurrentSealInfo, loc,pwd, listener);
						}
						@Override
						public void onClickCancel() {
							Intent intent = new Intent();
				        	intent.setAction("com.change");  
				        	mContext.sendBroadcast(intent);
							PDFSealSigner.this.onSignCancel();
							onMenuClickListener.onClickCancel();
						}
					});
		}
		else {
			mSignListener.onSignFailed(new PDFException(1, "无效的印章数据"));
		}
	}
	//盖章
	public void signSealByLocation(MuPDFView pdfView, IPDFSeal seal, Point center, final String pwd,final IPDFSignListener listener) {
		// Seal signing with a password step: an encrypted document is rejected with code 1 before
		// any login or file work.
		if (mCore.isEncryptedPDF()) {
			listener.onSignFailed(new PDFException(1, "文档已加密无法盖章"));
			return;		
		}
		
		try {
			 // The seal's bound certificate must be a PDFCert; otherwise the code-1 exception
			 // below goes through the common catch and reaches the listener as a failure.
			 IPDFCert cert = seal.getBindingCert();
			 if (null != cert && cert instanceof PDFCert) {
				 mCurrentCert = (PDFCert)cert;
			 }
			 else {
				 throw new PDFException(1, "无法获取签章证书");
			 }		

			// Stores the rectangle in view coordinates; the task converts it with getRealRect.
			mCurrentSealPosition = getSealImageRect(pdfView, seal, center);
			// Logs the bound certificate in directly with a literal, without showing a login
			// dialog.
			mCurrentCert.login("123456");
			// pwd must be non-null. An empty string skips the authorization dialog; any other
			// value is handed to SignLoginDialog.
			if(!pwd.equals("")){				
				SignLoginDialog dialog = new SignLoginDialog(mContext, "请输入授权密码", pwd, null);
				dialog.showDialog();
				// The result is read right after showDialog returns; 0 cancels, hides the preview,
				// clears state and calls onSignCancle.
				if(dialog.getDialogResult() == 0) {
					onSignCancel();
					listener.onSignCancle();
					return;
				}
			}
						
		} catch (PDFException e) {
			// Error code 5 from login or the dialog counts as a user cancel. Every other code is
			// rewrapped as code 1 with the same message.
			if (5 == e.getErrorCode()) {
				onSignCancel();
				listener.onSignCancle();
			}
			else {
				listener.onSignFailed(new PDFException(1, e.getErrorMessage()));
			}
			return;			
		}
		
		// Cancels any earlier task so only the new one is tracked in mSignTasker.
		if (null != mSignTasker) {
			mSignTasker.cancel(true);
			mSignTasker = null;
		}			
		mSignTasker = new AsyncTask<Void, Void, PDFException>(){
			@Override
			protected PDFException doInBackground(Void... params) {
				try {
					// Seal edition 2 asks the seal server for the seal's status instead of
					// checking local validity dates.
					if (2 == PDFApplication.getConfig().getSealEdition()) {
						//外部服务检测
						int sealStatus = PDFApplication.getSealStatusInSealServer(seal);
						// Only status 1 lets signing continue. Statuses 0, 2, 3, 4 and any other
						// value each throw code 3 with their own message.
						if (0 == sealStatus) {
							throw new PDFException(3, "签章服务器不存在该签章");
						}	
						else if (1 == sealStatus) {
							FLog.d("签章状态可用");
						}
						else if (2 == sealStatus) {
							FLog.d("签章状态已停用");
							throw new PDFException(3, "签章已停用，无法盖章");
						}	
						else if (3 == sealStatus) {
							FLog.d("签章状态已废除");
							throw new PDFException(3, "签章已废除，无法盖章");
						}	
						else if (4 == sealStatus) {
							FLog.d("签章未生效");
							throw new PDFException(3, "签章未生效，无法盖章");
						}	
						else {
							FLog.d("签章状态未知");
							throw new PDFException(3, "签章状态未知，无法盖章");
						}	
						
						// After a usable status, reloads the server config and has the server
						// verify the seal's Base64 data and format type; any PDFException from
						// these ends the task with that error.
						PDFApplication.getConfig().loadServerConfig();
						PDFApplication.verifySealInSealServer(seal.getSealBase64(), seal.getFormatType());
					}				
					else {
						// Local check: the start date is always enforced, but the end date only
						// when the config enables end-date checking.
						Date tempDateTime = new Date();
						if (tempDateTime.getTime() < seal.getValidDataBegin().getTime()) {
							throw new PDFException(1, "签章未生效, 无法盖章");
						}				
						if (PDFApplication.getConfig().isVerifySealEndDate() && tempDateTime.getTime() > seal.getValidDataEnd().getTime()) {
							throw new PDFException(1, "签章已过期, 无法盖章");								
						}
					}
					
					//PNG格式判断
					byte[] picdata = seal.getPictureData();				
					// Only images whose first four bytes are the PNG signature must carry alpha;
					// other formats skip the check. Data shorter than four bytes throws an index
					// exception, which the outer catch turns into code 1.
					if(( (picdata[0]&0xff)==0x89
					&& (picdata[1]&0xff)==0x50
					&& (picdata[2]&0xff)==0x4E
					&& (picdata[3]&0xff)==0x47)) {
						
						Bitmap tempBitmap = BitmapFactory.decodeByteArray(picdata, 0, picdata.length);
						if (!tempBitmap.hasAlpha()) {
							throw new PDFException(4, "PNG格式印章图片没有Alpha信息，无法盖章");
						}
					}			
					
					// All later writes go to the .tmp copy, so the original stays intact until
					// tempFileReplace.
					tempFileCreate();
				
					// Cancellation checkpoint: returning here leaves the .tmp file, which the next
					// tempFileCreate deletes before copying again.
					if (isCancelled()) {
						return null;
					}
					
					int page = pdfView.getCurrentPage();
					// Converts the stored view rectangle into page coordinates for the current
					// page.
					RectF pos = pdfView.getRealRect(mCurrentSealPosition);
					 
					String mAlgorithm = mCurrentCert.getDigestAlgorithm();
					// Writes the image into the temporary file with type 0 and algorithm flag 2
					// for SM3 or 1 otherwise. It returns the digest to sign and the byte range for
					// the signature, or null on failure.
					PDFSealSignInternal sealSignInternal = mCore.insertSealImage(getTempFileName(), page, pos, seal.getPictureData(), 0, mAlgorithm.equals("SM3") ? 2 : 1);
					Log.e("picture......", seal.getPictureData()+"");
					if (null == sealSignInternal) {
						throw new PDFException(4, "写入签章图片失败");
					}
					
					if (isCancelled()) {
						return null;
					}
					
					// SealSigner builds the PKCS#7 blob from the document name, the digest and the
					// seal's Base64 data; null is reported as code 4.
					SealSigner signer = new SealSigner(mContext, seal, mCurrentCert);
					
					byte[] pkcs7 = signer.generateSignature(getDocName(), sealSignInternal.mDigest,
							seal.getSealBase64(), null);
					Log.e("picture++++++++", seal.getPictureData()+"");
					if (null == pkcs7) {
						throw new PDFException(4, "生成签名结果失败");
					}

					if (isCancelled()) {
						return null;
					}
				
					// Fills the signature into the byte range reserved by insertSealImage in the
					// same temporary file.
					boolean bRe = mCore.insertSealSignature(getTempFileName(), sealSignInternal.mByteRange, pkcs7);
					if (!bRe) {
						throw new PDFException(4, "写入签章签名结果失败");
					}
					
					if (isCancelled()) {
						return null;
					}
				
					// From here the original has been replaced, so later cancellation or logging
					// errors do not undo the signing.
					tempFileReplace();
				
					//外部服务写日志
					if (2 == PDFApplication.getConfig().getSealEdition()) {
						// Logging errors are caught and only logged, so a failed server log still
						// ends in onSignSuccess.
						try {
							//外部服务登录
							PDFApplication.loginSealServer(mCurrentCert);
							
							//构建日志内容
							LogRequest logParam = new LogRequest();
							logParam.setAppName(signer.mSignature.getAppName());
							logParam.setAppVersion(signer.mSignature.getAppVersion());
							logParam.setDocDigest(Base64.encode(signer.mSignature.getDigest()));
							logParam.setDocName(signer.mSignature.getDocName());
							logParam.setHostIp(signer.mSignature.getHostIp());
							logParam.setHostMac(signer.mSignature.getHostMac());
							logParam.setHostName(signer.mSignature.getComputerName());
							logParam.setOpType("1");
							logParam.setSealSN(seal.getSerialNumber());
							// The log records the Base64 document digest from the signature object
							// and the Base64 PKCS#7 result.
							logParam.setSealResult(Base64.encode(pkcs7));
							
							//外部服务写日志
							PDFApplication.sendLogToSealServer(mCurrentCert, logParam);
						
						} catch(PDFException e4) {
							e4.printStackTrace();
							FLog.e("记录日志失败 " + e4.getErrorMessage());
						}  catch(Exception e4) {
							e4.printStackTrace();
							FLog.e("记录日志失败 " + e4.getMessage());
						}
					}
					return null;
				} 
				catch(PDFException e1) {
					// PDFExceptions keep their own code and message as the task result.
					return e1;
				}
				catch(Exception e1) {
					// Any other exception, including runtime ones, becomes code 1 with the
					// exception message appended.
					return new PDFException(1, "盖章发生异常:"+e1.getMessage());
				}
			}
			
			@Override
			protected void onPreExecute() {
				// Logs the page about to be signed and calls onSignPre before the background work.
				FLog.d("开始在第%d页进行盖章", pdfView.getCurrentPage());
				listener.onSignPre();
			}
			
			@Override
			protected void onPostExecute(PDFException result) {
				// A cancelled task only resets state and sends the listener nothing.
				if (isCancelled()) {
					clearSignData();
					return;				
				}
				
				// A null result means success; every branch clears the state first, so the
				// listener sees mIsSigning false.
				if (null == result) {
					clearSignData();
					listener.onSignSuccess();
				}
				else {
					clearSignData();
					listener.onSignFailed(result);
				}
			}	
			
			@Override
			protected void onCancelled() {
				// Cancellation also resets the shared state, so a cancelled run leaves no stale
				// seal, certificate or flags.
				super.onCancelled();
				clearSignData();
			}
		};

		mSignTasker.execute();
	}
	
	/**
	 * Only sets the flag; clearSignData resets it.
	 */
	public void startSign() {
		mIsSigning = true;
	}
	
	/**
	 * Only sets mIsWriting; clearSignData resets it.
	 */
	public void startWrite() {
		mIsWriting = true;
	}
	
	/**
	 * Signs at a point already in page coordinates, so the rectangle is built directly rather than
	 * through getRealRect. Login goes through showLoginDialog with pwd, and the remaining steps
	 * match signSealByLocation.
	 */
	public void signSealByRealLocation(MuPDFView pdfView, IPDFSeal seal,
			final Point realposition,final String pwd,final IPDFSignListener listener){
		if (mCore.isEncryptedPDF()) {
			listener.onSignFailed(new PDFException(
					1, "文档已加密无法盖章"));
			return;
		}

		try {
			IPDFCert cert = seal.getBindingCert();
			if (null != cert && cert instanceof PDFCert) {
				mCurrentCert = (PDFCert) cert;
			} else {
				throw new PDFException(1, "无法获取签章证书");
			}
			// Error code 5 from the login dialog is handled as a cancel in the catch below.
			mCurrentCert
					.showLoginDialog(mContext, "盖章 数字证书登录", false, true, false,pwd);
		}catch (PDFException e) {
			if (5 == e.getErrorCode()) {
				onSignCancel();
				listener.onSignCancle();
			} else {
				listener.onSignFailed(new PDFException(
						1, e.getErrorMessage()));
			}
			return;
		}
		
		if (null != mSignTasker) {
			mSignTasker.cancel(true);
			mSignTasker = null;
		}
		mSignTasker = new AsyncTask<Void, Void, PDFException>() {
			@Override
			protected PDFException doInBackground(Void... params) {
				try {
					if (2 == PDFApplication.getConfig().getSealEdition()) {
						// 外部服务检测
						int sealStatus = PDFApplication
								.getSealStatusInSealServer(seal);
						if (0 == sealStatus) {
							throw new PDFException(
									3, "签章服务器不存在该签章");
						} else if (1 == sealStatus) {
							FLog.d("签章状态可用");
						} else if (2 == sealStatus) {
							FLog.d("签章状态已停用");
							throw new PDFException(
									3, "签章已停用，无法盖章");
						} else if (3 == sealStatus) {
							FLog.d("签章状态已废除");
							throw new PDFException(
									3, "签章已废除，无法盖章");
						} else if (4 == sealStatus) {
							FLog.d("签章未生效");
							throw new PDFException(
									3, "签章未生效，无法盖章");
						} else {
							FLog.d("签章状态未知");
							throw new PDFException(
									3, "签章状态未知，无法盖章");
						}

						PDFApplication.getConfig().loadServerConfig();
						PDFApplication.verifySealInSealServer(
								seal.getSealBase64(), seal.getFormatType());
					} else {
						Date tempDateTime = new Date();
						if (tempDateTime.getTime() < seal.getValidDataBegin()
								.getTime()) {
							throw new PDFException(
									1, "签章未生效, 无法盖章");
						}
						if (PDFApplication.getConfig().isVerifySealEndDate()
								&& tempDateTime.getTime() > seal
										.getValidDataEnd().getTime()) {
							throw new PDFException(
									1, "签章已过期, 无法盖章");
						}
					}

					// PNG格式判断
					byte[] picdata = seal.getPictureData();
					if (((picdata[0] & 0xff) == 0x89 && (picdata[1] & 0xff) == 0x50
							&& (picdata[2] & 0xff) == 0x4E && (picdata[3] & 0xff) == 0x47)) {

						Bitmap tempBitmap = BitmapFactory.decodeByteArray(
								picdata, 0, picdata.length);
						if (!tempBitmap.hasAlpha()) {
							throw new PDFException(4,
									"PNG格式印章图片没有Alpha信息，无法盖章");
						}
					}

					tempFileCreate();
					if (isCancelled()) {
						return null;
					}
					int page = pdfView.getCurrentPage();

					RectF pos = new RectF();
					// 以传入的点为图片中心点，求出图片的四个坐标
					PDFSeal pdfSeal = (PDFSeal)seal;
					// Converts the seal size with a factor of 86.974 / 25.4. Example: a width of
					// 40 gives about 136.97, half of which is about 68.48.
					float picWidth = pdfSeal.getWidth() * 86.974f / 25.4f;
					float picHeight = pdfSeal.getHeight() * 86.974f / 25.4f;
					pos.left = realposition.x-picWidth/2;
					// Top is center y plus half the height and bottom is center y minus it, so top
					// is larger than bottom. Example: (300,400) with a 40×40 seal gives left
					// 231.52, top 468.48, right 368.48 and bottom 331.52.
					pos.top = realposition.y+picHeight/2;
					pos.right = realposition.x+picWidth/2;
					pos.bottom = realposition.y-picHeight/2;
					
					String mAlgorithm = mCurrentCert.getDigestAlgorithm();
					PDFSealSignInternal sealSignInternal = mCore
							.insertSealImage(getTempFileName(), page, pos,
									seal.getPictureData(), 0,
									mAlgorithm.equals("SM3") ? 2 : 1);

					if (null == sealSignInternal) {
						throw new PDFException(4,
								"写入签章图片失败");
					}
					if (isCancelled()) {
						return null;
					}
					SealSigner signer = new SealSigner(mContext, seal,
							mCurrentCert);
					byte[] pkcs7 = signer.generateSignature(getDocName(),
							sealSignInternal.mDigest, seal.getSealBase64(),
							null);
					if (null == pkcs7) {
						throw new PDFException(4,
								"生成签名结果失败");
					}
					if (isCancelled()) {
						return null;
					}
					boolean bRe = mCore.insertSealSignature(getTempFileName(),
							sealSignInternal.mByteRange, pkcs7);
					if (!bRe) {
						throw new PDFException(4,
								"写入签章签名结果失败");
					}
					if (isCancelled()) {
						return null;
					}
					tempFileReplace();
					// 外部服务写日志
					if (2 == PDFApplication.getConfig().getSealEdition()) {
						try {
							// 外部服务登录
							PDFApplication.loginSealServer(mCurrentCert);

							// 构建日志内容
							LogRequest logParam = new LogRequest();
							logParam.setAppName(signer.mSignature.getAppName());
							logParam.setAppVersion(signer.mSignature
									.getAppVersion());
							logParam.setDocDigest(Base64.encode(signer.mSignature.getDigest()));
							logParam.setDocName(signer.mSignature.getDocName());
							logParam.setHostIp(signer.mSignature.getHostIp());
							logParam.setHostMac(signer.mSignature.getHostMac());
							logParam.setHostName(signer.mSignature
									.getComputerName());
							logParam.setOpType("1");
							logParam.setSealSN(seal.getSerialNumber());
							logParam.setSealResult(Base64.encode(pkcs7));

							// 外部服务写日志
							PDFApplication.sendLogToSealServer(mCurrentCert,
									logParam);

						} catch (PDFException e4) {
							e4.printStackTrace();
							FLog.e("记录日志失败 " + e4.getErrorMessage());
						} catch (Exception e4) {
							e4.printStackTrace();
							FLog.e("记录日志失败 " + e4.getMessage());
						}
					}
					return null;
				} catch (PDFException e1) {
					return e1;
				} catch (Exception e1) {
					return new PDFException(1, "盖章发生异常:"
							+ e1.getMessage());
				}
			}

			@Override
			protected void onPreExecute() {
				FLog.d("开始在第%d页进行盖章", pdfView.getCurrentPage());
				listener.onSignPre();
			}

			@Override
			protected void onPostExecute(PDFException result) {
				if (isCancelled()) {
					clearSignData();
					return;
				}

				if (null == result) {
					clearSignData();
					listener.onSignSuccess();
				} else {
					clearSignData();
					listener.onSignFailed(result);
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				clearSignData();
			}
		};
		mSignTasker.execute();
	}

	/**
	 * Seal signing without a password step: the login depends on whether the config marks the
	 * device as public equipment.
	 */
	public void signSealByLocation(MuPDFView pdfView, IPDFSeal seal, Point center, final IPDFSignListener listener) {
		if (mCore.isEncryptedPDF()) {
			listener.onSignFailed(new PDFException(1, "文档已加密无法盖章"));
			return;		
		}
		
		try {
			 IPDFCert cert = seal.getBindingCert();
			 if (null != cert && cert instanceof PDFCert) {
				 mCurrentCert = (PDFCert)cert;
			 }
			 else {
				 throw new PDFException(1, "无法获取签章证书");
			 }		

			mCurrentSealPosition = getSealImageRect(pdfView, seal, center);
			Log.e("!!!!!!!", mConfig.getPublicCertUnique()+"++"+mCurrentCert.getCertGivenName());
			// On public equipment whose configured certificate name equals the certificate's given
			// name, the configured public password logs in without a dialog. In every other case
			// the login dialog is shown.
			if(mConfig.isPublicEquipment()){
				if(mConfig.getPublicCertUnique().equals(mCurrentCert.getCertGivenName())){
					mCurrentCert.login(mConfig.getPublicPassword());
				}else{
					mCurrentCert.showLoginDialog(mContext, "盖章 数字证书登录", false, true,"","123456");
				}
			}else{
				mCurrentCert.showLoginDialog(mContext, "盖章 数字证书登录", false, true,"","123456");
			}
		}catch (PDFException e1) {
			Log.e("eccccccc", e1.getErrorMessage()+"");
			if (5 == e1.getErrorCode()) {
				onSignCancel();
				listener.onSignCancle();
			}
			else {
				listener.onSignFailed(new PDFException(1, e1.getErrorMessage()));
			}
			return;			
		}
		
		if (null != mSignTasker) {
			mSignTasker.cancel(true);
			mSignTasker = null;
		}			
		mSignTasker = new AsyncTask<Void, Void, PDFException>(){
			@Override
			protected PDFException doInBackground(Void... params) {
				try {
					// The same server-status or date checks, PNG alpha check and temp-file write,
					// sign and replace sequence as the password variant.
					if (2 == PDFApplication.getConfig().getSealEdition()) {
						//外部服务检测
						int sealStatus = PDFApplication.getSealStatusInSealServer(seal);
						if (0 == sealStatus) {
							throw new PDFException(3, "签章服务器不存在该签章");
						}	
						else if (1 == sealStatus) {
							FLog.d("签章状态可用");
						}
						else if (2 == sealStatus) {
							FLog.d("签章状态已停用");
							throw new PDFException(3, "签章已停用，无法盖章");
						}	
						else if (3 == sealStatus) {
							FLog.d("签章状态已废除");
							throw new PDFException(3, "签章已废除，无法盖章");
						}	
						else if (4 == sealStatus) {
							FLog.d("签章未生效");
							throw new PDFException(3, "签章未生效，无法盖章");
						}	
						else {
							FLog.d("签章状态未知");
							throw new PDFException(3, "签章状态未知，无法盖章");
						}	
						
						PDFApplication.getConfig().loadServerConfig();
						PDFApplication.verifySealInSealServer(seal.getSealBase64(), seal.getFormatType());
					}				
					else {
						Date tempDateTime = new Date();
						if (tempDateTime.getTime() < seal.getValidDataBegin().getTime()) {
							throw new PDFException(1, "签章未生效, 无法盖章");
						}				
						if (PDFApplication.getConfig().isVerifySealEndDate() && tempDateTime.getTime() > seal.getValidDataEnd().getTime()) {
							throw new PDFException(1, "签章已过期, 无法盖章");								
						}
					}
					
					//PNG格式判断
					byte[] picdata = seal.getPictureData();
					Log.e("picdata~~~~~", picdata+"");
					if(( (picdata[0]&0xff)==0x89
					&& (picdata[1]&0xff)==0x50
					&& (picdata[2]&0xff)==0x4E
					&& (picdata[3]&0xff)==0x47)) {
						
						Bitmap tempBitmap = BitmapFactory.decodeByteArray(picdata, 0, picdata.length);
						if (!tempBitmap.hasAlpha()) {
							throw new PDFException(4, "PNG格式印章图片没有Alpha信息，无法盖章");
						}
					}			
					
					tempFileCreate();
				
					if (isCancelled()) {
						return null;
					}
					
					int page = pdfView.getCurrentPage();
					// Page coordinates come from getRealRect applied to the rectangle stored
					// before the task started.
					RectF pos = pdfView.getRealRect(mCurrentSealPosition);
					Log.e("realPosition", pos+"");
					String mAlgorithm = mCurrentCert.getDigestAlgorithm();
					PDFSealSignInternal sealSignInternal = mCore.insertSealImage(getTempFileName(), page, pos, seal.getPictureData(), 0, mAlgorithm.equals("SM3") ? 2 : 1);	
					
					if (null == sealSignInternal) {
						throw new PDFException(4, "写入签章图片失败");
					}
					
					if (isCancelled()) {
						return null;
					}
					
					SealSigner signer = new SealSigner(mContext, seal, mCurrentCert);
					
					byte[] pkcs7 = signer.generateSignature(getDocName(), sealSignInternal.mDigest,seal.getSealBase64(), null);

					if (null == pkcs7) {
						throw new PDFException(4, "生成签名结果失败");
					}

					if (isCancelled()) {
						return null;
					}
				
					boolean bRe = mCore.insertSealSignature(getTempFileName(), sealSignInternal.mByteRange, pkcs7);
					if (!bRe) {
						throw new PDFException(4, "写入签章签名结果失败");
					}
					
					if (isCancelled()) {
						return null;
					}
				
					tempFileReplace();
				
					//外部服务写日志
					if (2 == PDFApplication.getConfig().getSealEdition()) {
						try {
							//外部服务登录
							PDFApplication.loginSealServer(mCurrentCert);
							
							//构建日志内容
							LogRequest logParam = new LogRequest();
							logParam.setAppName(signer.mSignature.getAppName());
							logParam.setAppVersion(signer.mSignature.getAppVersion());
							logParam.setDocDigest(Base64.encode(signer.mSignature.getDigest()));
							logParam.setDocName(signer.mSignature.getDocName());
							logParam.setHostIp(signer.mSignature.getHostIp());
							logParam.setHostMac(signer.mSignature.getHostMac());
							logParam.setHostName(signer.mSignature.getComputerName());
							logParam.setOpType("1");
							logParam.setSealSN(seal.getSerialNumber());
							logParam.setSealResult(Base64.encode(pkcs7));
							
							//外部服务写日志
							PDFApplication.sendLogToSealServer(mCurrentCert, logParam);
						
						} catch(PDFException e4) {
							e4.printStackTrace();
							FLog.e("记录日志失败 " + e4.getErrorMessage());
						}  catch(Exception e4) {
							e4.printStackTrace();
							FLog.e("记录日志失败 " + e4.getMessage());
						}
					}
					return null;
				} 
				catch(PDFException e1) {
					return e1;
				}
				catch(Exception e1) {
					return new PDFException(1, "盖章发生异常:"+e1.getMessage());
				}
			}
			
			@Override
			protected void onPreExecute() {
				FLog.d("开始在第%d页进行盖章", pdfView.getCurrentPage());
				listener.onSignPre();
			}
			
			@Override
			protected void onPostExecute(PDFException result) {
				if (isCancelled()) {
					clearSignData();
					return;				
				}
				
				if (null == result) {
					clearSignData();
					listener.onSignSuccess();
				}
				else {
					clearSignData();
					listener.onSignFailed(result);
				}
			}	
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
				clearSignData();
			}
		};

		mSignTasker.execute();
	}
	
	/**
	 * Shows the text-signature preview of the bitmap. On confirm the view supplies the PDFSign,
	 * and the point goes to signTextByLocation with certG and pwd. Unlike the seal previews, this
	 * does not set mIsSigning, and cancel goes to onTextCancel without calling
	 * onMenuClickListener.
	 */
	public void signSealTextByDraggable(final MuPDFView pdfView,PDFCert cert, View signok,View signcancle,Bitmap bitmap, Point center, final String certG, final String pwd, final IPDFSignListener listener) {
		mSignListener = listener;
		if (mIsSigning) {
			mSignListener.onSignFailed(new PDFException(1, "不能终止正在盖章的操作"));
			return;
		}
		
			String sealTitle = "签 批（文字可以拖动到任意想签批的位置）";
			if (null == center) {
				// The default center is at one third of the page height; a page of 800×1200 gives
				// (400,400).
				center = new Point(pdfView.getPageSize().x/2, pdfView.getPageSize().y/3);
			}
			
			RectF tempRecerssss = getSealImageRect(bitmap, center);
			mSealSignTextView.show(tempRecerssss,center, sealTitle,cert,signok,signcancle,bitmap,new SealSignTextView.OnMenuClickListener() {
						
						@Override
						public void onClickOK(PDFSign seal, PDFCert cert, Point loc) {
							signTextByLocation(pdfView, seal, loc, certG ,pwd, listener);
						}
						@Override
						public void onClickCancel() {
							Intent intent = new Intent();
				        	intent.setAction("com.change");  
				        	mContext.sendBroadcast(intent);
							PDFSealSigner.this.onTextCancel();
						}

						// Both wait-dialog callbacks are empty, so the preview's wait messages
						// show nothing.
						@Override
						public void showWaitDlg(String msg) {
						}

						@Override
						public void hideWaitDlg() {
						}
			});
		
	}
	
	//签批
	public void signTextByLocation(MuPDFView pdfView, PDFSign signinfo, Point center, final String certG,final String pwd, final IPDFSignListener listener) {		
		// Signs a PDFSign at a point in view coordinates. It validates the certificate rather than
		// a seal and sends its Base64 picture with the info's auth type.
		if (mCore.isEncryptedPDF()) {
			listener.onSignFailed(new PDFException(1, "文档已加密无法盖章"));
			return;		
		}
		
		// A null info or an auth type of 0 is rejected before any state is stored.
		if(null == signinfo || signinfo.getAuthType() == 0) {
			listener.onSignFailed(new PDFException(1, "签批参数错误"));
			return;	
		}
		
		msigninfo = signinfo;
		try {
			 IPDFCert cert = signinfo.getCert();
			 if (null != cert && cert instanceof PDFCert) {
				 mCurrentCert = (PDFCert)cert;
			 }
			 else {
				 throw new PDFException(1, "无法获取签名证书");
			 }		
			 
			 // Centers the rectangle on center using the same 86.974 / 25.4 factor as
			 // signSealByRealLocation, with top above bottom in view order.
			 float picWidth = signinfo.getWidth() * 86.974f / 25.4f;
			 float picHeight = signinfo.getHeight() * 86.974f / 25.4f;
			 mCurrentSealPosition = new RectF(center.x - picWidth/2, center.y - picHeight/2, center.x + picWidth/2, center.y + picHeight/2);
			 
			// certG and pwd are passed to the login dialog; code 5 from it cancels in the catch.
			mCurrentCert.showLoginDialog(mContext, "签名 数字证书登录", false, true, certG,pwd);
		}catch (PDFException e) {
			if (5 == e.getErrorCode()) {
				onSignCancel();
				listener.onSignCancle();
				
			}
			else {
				listener.onSignFailed(new PDFException(1, e.getErrorMessage()));
			}
			return;			
		}
		
		if (null != mSignTasker) {
			mSignTasker.cancel(true);
			mSignTasker = null;
		}			
		mSignTasker = new AsyncTask<Void, Void, PDFException>(){
			@Override
			protected PDFException doInBackground(Void... params) {
				try {
					// For edition 2 only the server config is reloaded; there is no seal status
					// query or server log on this path.
					if (2 == PDFApplication.getConfig().getSealEdition()) {
						PDFApplication.getConfig().loadServerConfig();
					}				
					
					Date tempDateTime = new Date();
					// Uses the signing certificate's notBefore and notAfter in place of seal
					// dates, with the end date checked only when the config enables it.
					if (tempDateTime.getTime() < mCurrentCert.getSignCert().getNotBefore().getTime()) {
						throw new PDFException(1, "证书未生效, 无法签批");
					}				
					if (PDFApplication.getConfig().isVerifySealEndDate() && tempDateTime.getTime() > mCurrentCert.getSignCert().getNotAfter().getTime()) {
						throw new PDFException(1, "证书已过期, 无法签批");								
					}
					
					//PNG格式判断
					byte[] picdata = org2.bouncycastle.util.encoders.Base64.decode(signinfo.getPicture().getBytes());
					if(( (picdata[0]&0xff)==0x89
					&& (picdata[1]&0xff)==0x50
					&& (picdata[2]&0xff)==0x4E
					&& (picdata[3]&0xff)==0x47)) {
						
						Bitmap tempBitmap = BitmapFactory.decodeByteArray(picdata, 0, picdata.length);
						if (!tempBitmap.hasAlpha()) {
						throw new PDFException(4, "PNG格式印章图片没有Alpha信息，无法签批");
						}
					}			
					
					tempFileCreate();
				
					if (isCancelled()) {
						return null;
					}
					
					int page = pdfView.getCurrentPage();
					 RectF pos = pdfView.getRealRect(mCurrentSealPosition);
					 
					 String mAlgorithm = mCurrentCert.getDigestAlgorithm();
					 // Passes the info's auth type as the image type, where the seal paths pass 0.
					 PDFSealSignInternal sealSignInternal = mCore.insertSealImage(getTempFileName(), page, pos, picdata, msigninfo.getAuthType(),mAlgorithm.equals("SM3") ? 2 : 1);
					
					if (null == sealSignInternal) {
						throw new PDFException(4, "写入签章图片失败");
					}
					
					if (isCancelled()) {
						return null;
					}
					
					// With no seal, the signer gets the signature info instead of seal Base64
					// data.
					SealSigner signer = new SealSigner(mContext, null, mCurrentCert);
					byte[] pkcs7 = signer.generateSignature(getDocName(), sealSignInternal.mDigest,null ,signinfo);

					if (null == pkcs7) {
						throw new PDFException(4, "生成签名结果失败");
					}

					if (isCancelled()) {
						return null;
					}
				
					boolean bRe = mCore.insertSealSignature(getTempFileName(), sealSignInternal.mByteRange, pkcs7);
					if (!bRe) {
						throw new PDFException(4, "写入签章签名结果失败");
					}
					
					if (isCancelled()) {
						return null;
					}
				
					tempFileReplace();
					// Success here sends no server log, unlike the seal paths.
					return null;
				} 
				catch(PDFException e1) {
					return e1;
				}
				catch(Exception e1) {
					return new PDFException(1, "盖章发生异常:"+e1.getMessage());
				}
			}
			
			@Override
			protected void onPreExecute() {
				FLog.d("开始在第%d页进行盖章", pdfView.getCurrentPage());
				listener.onSignPre();
			}
			
			@Override
			protected void onPostExecute(PDFException result) {
				if (isCancelled()) {
					clearSignData();
					return;				
				}
				
				if (null == result) {
					clearSignData();
					listener.onSignSuccess();
				}
				else {
					clearSignData();
					listener.onSignFailed(result);
				}
				
				
				// Requests garbage collection after every result, including failures.
				System.gc();
			}	
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
				clearSignData();
				
				System.gc();
			}
		};
		mSignTasker.execute();
	}
	//位置
	public void signByLocation(MuPDFView pdfView, PDFSign signinfo, Point center, final IPDFSignListener listener) {		
		// Same flow as signTextByLocation but always logs in with fixed dialog arguments and maps
		// the rectangle through getRealRectTemp.
		if (mCore.isEncryptedPDF()) {
			listener.onSignFailed(new PDFException(1, "文档已加密无法盖章"));
			return;		
		}
		
		if(null == signinfo || signinfo.getAuthType() == 0) {
			listener.onSignFailed(new PDFException(1, "签批参数错误"));
			return;	
		}
		
		msigninfo = signinfo;
		try {
			 IPDFCert cert = signinfo.getCert();
			 if (null != cert && cert instanceof PDFCert) {
				 mCurrentCert = (PDFCert)cert;
			 }
			 else {
				 throw new PDFException(1, "无法获取签名证书");
			 }		
			 
			float picWidth = signinfo.getWidth() * 86.974f / 25.4f;
			float picHeight = signinfo.getHeight() * 86.974f / 25.4f;
			mCurrentSealPosition = new RectF(center.x - picWidth/2, center.y - picHeight/2, center.x + picWidth/2, center.y + picHeight/2);
			Log.e("seallocation~~~~", mCurrentSealPosition + "");
			// The dialog receives fixed arguments rather than caller values; code 5 from it
			// cancels below.
			mCurrentCert.showLoginDialog(mContext, "签名 数字证书登录", false, true, false,"123456");
		}catch (PDFException e1) {
			if (5 == e1.getErrorCode()) {
				onSignCancel();
				listener.onSignCancle();
			}
			else {
				listener.onSignFailed(new PDFException(1, e1.getErrorMessage()));
			}
			return;			
		}
		
		if (null != mSignTasker) {
			mSignTasker.cancel(true);
			mSignTasker = null;
		}			
		mSignTasker = new AsyncTask<Void, Void, PDFException>(){
			@Override
			protected PDFException doInBackground(Void... params) {
				try {
					if (2 == PDFApplication.getConfig().getSealEdition()) {
						PDFApplication.getConfig().loadServerConfig();
					}				
					
					Date tempDateTime = new Date();
					if (tempDateTime.getTime() < mCurrentCert.getSignCert().getNotBefore().getTime()) {
						throw new PDFException(1, "证书未生效, 无法签批");
					}				
					if (PDFApplication.getConfig().isVerifySealEndDate() && tempDateTime.getTime() > mCurrentCert.getSignCert().getNotAfter().getTime()) {
						throw new PDFException(1, "证书已过期, 无法签批");								
					}
					
					//PNG格式判断
					byte[] picdata = org2.bouncycastle.util.encoders.Base64.decode(signinfo.getPicture().getBytes());
					
					if(( (picdata[0]&0xff)==0x89
					&& (picdata[1]&0xff)==0x50
					&& (picdata[2]&0xff)==0x4E
					&& (picdata[3]&0xff)==0x47)) {
						
						Bitmap tempBitmap = BitmapFactory.decodeByteArray(picdata, 0, picdata.length);
						if (!tempBitmap.hasAlpha()) {
						throw new PDFException(4, "PNG格式印章图片没有Alpha信息，无法签批");
					}
				}			
				
				tempFileCreate();
			
				if (isCancelled()) {
					return null;
				}
				
				int page = pdfView.getCurrentPage();
				 // The one step that differs from signByDragLocation: the stored view rectangle is
				 // converted with getRealRectTemp instead of getRealRect.
				 RectF pos = pdfView.getRealRectTemp(mCurrentSealPosition);
				 
				 String mAlgorithm = mCurrentCert.getDigestAlgorithm();
				 Log.e("realposition!!!!!!!!", pos+"");
				 PDFSealSignInternal sealSignInternal = mCore.insertSealImage(getTempFileName(), page, pos, picdata, msigninfo.getAuthType(),mAlgorithm.equals("SM3") ? 2 : 1);
				
				if (null == sealSignInternal) {
					throw new PDFException(4, "写入签章图片失败");
				}
				
				if (isCancelled()) {
					return null;
				}
				
				SealSigner signer = new SealSigner(mContext, null, mCurrentCert);
				byte[] pkcs7 = signer.generateSignature(getDocName(), sealSignInternal.mDigest,null ,signinfo);

				if (null == pkcs7) {
					throw new PDFException(4, "生成签名结果失败");
				}

				if (isCancelled()) {
					return null;
				}
			
				boolean bRe = mCore.insertSealSignature(getTempFileName(), sealSignInternal.mByteRange, pkcs7);
				if (!bRe) {
					throw new PDFException(4, "写入签章签名结果失败");
				}
				
				if (isCancelled()) {
					return null;
				}
			
				tempFileReplace();
				return null;
			} 
			catch(PDFException e1) {
				return e1;
			}
			catch(Exception e1) {
				return new PDFException(1, "盖章发生异常:"+e1.getMessage());
			}
		}
		
		@Override
		protected void onPreExecute() {
			FLog.d("开始在第%d页进行盖章", pdfView.getCurrentPage());
			listener.onSignPre();
		}
		
		@Override
		protected void onPostExecute(PDFException result) {
			if (isCancelled()) {
				clearSignData();
				return;				
			}
			
			if (null == result) {
				clearSignData();
				listener.onSignSuccess();
			}
			else {
				clearSignData();
				listener.onSignFailed(result);
			}
			
			
			System.gc();
		}	
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			clearSignData();
			
			System.gc();
		}
	};
	mSignTasker.execute();
	}
	
	
	/**
	 * Target of the bitmap preview's confirm. It matches signByLocation except that the page
	 * rectangle comes from getRealRect.
	 */
	public void signByDragLocation(MuPDFView pdfView, PDFSign signinfo, Point center, final IPDFSignListener listener) {		
		if (mCore.isEncryptedPDF()) {
			listener.onSignFailed(new PDFException(1, "文档已加密无法盖章"));
			return;		
		}
		
		if(null == signinfo || signinfo.getAuthType() == 0) {
			listener.onSignFailed(new PDFException(1, "签批参数错误"));
			return;	
		}
		
		msigninfo = signinfo;
		try {
			 IPDFCert cert = signinfo.getCert();
			 if (null != cert && cert instanceof PDFCert) {
				 mCurrentCert = (PDFCert)cert;
			 }
			 else {
				 throw new PDFException(1, "无法获取签名证书");
			 }		
			 
			// The rectangle is centered on the dragged point, in view coordinates, before login;
			// the task reads it after login returns.
			float picWidth = signinfo.getWidth() * 86.974f / 25.4f;
			float picHeight = signinfo.getHeight() * 86.974f / 25.4f;
			mCurrentSealPosition = new RectF(center.x - picWidth/2, center.y - picHeight/2, center.x + picWidth/2, center.y + picHeight/2);
			Log.e("seallocation~~~~", mCurrentSealPosition + "");
			mCurrentCert.showLoginDialog(mContext, "签名 数字证书登录", false, true, false,"123456");
		}catch (PDFException e1) {
			if (5 == e1.getErrorCode()) {
				onSignCancel();
				listener.onSignCancle();
			}
			else {
				listener.onSignFailed(new PDFException(1, e1.getErrorMessage()));
			}
			return;			
		}
		
		if (null != mSignTasker) {
			mSignTasker.cancel(true);
			mSignTasker = null;
		}			
		mSignTasker = new AsyncTask<Void, Void, PDFException>(){
			@Override
			protected PDFException doInBackground(Void... params) {
				try {
					if (2 == PDFApplication.getConfig().getSealEdition()) {
						PDFApplication.getConfig().loadServerConfig();
					}				
					
					Date tempDateTime = new Date();
					if (tempDateTime.getTime() < mCurrentCert.getSignCert().getNotBefore().getTime()) {
						throw new PDFException(1, "证书未生效, 无法签批");
					}				
					if (PDFApplication.getConfig().isVerifySealEndDate() && tempDateTime.getTime() > mCurrentCert.getSignCert().getNotAfter().getTime()) {
						throw new PDFException(1, "证书已过期, 无法签批");								
					}
					
					//PNG格式判断
					byte[] picdata = org2.bouncycastle.util.encoders.Base64.decode(signinfo.getPicture().getBytes());
					
					if(( (picdata[0]&0xff)==0x89
					&& (picdata[1]&0xff)==0x50
					&& (picdata[2]&0xff)==0x4E
					&& (picdata[3]&0xff)==0x47)) {
						
						Bitmap tempBitmap = BitmapFactory.decodeByteArray(picdata, 0, picdata.length);
						if (!tempBitmap.hasAlpha()) {
						throw new PDFException(4, "PNG格式印章图片没有Alpha信息，无法签批");
					}
				}			
				
				tempFileCreate();
			
				if (isCancelled()) {
					return null;
				}
				
				int page = pdfView.getCurrentPage();
				 // Converts with getRealRect, as the seal paths do.
				 RectF pos = pdfView.getRealRect(mCurrentSealPosition);
				 
				 String mAlgorithm = mCurrentCert.getDigestAlgorithm();
				 Log.e("realposition!!!!!!!!", pos+"");
				 PDFSealSignInternal sealSignInternal = mCore.insertSealImage(getTempFileName(), page, pos, picdata, msigninfo.getAuthType(),mAlgorithm.equals("SM3") ? 2 : 1);
				
				if (null == sealSignInternal) {
					throw new PDFException(4, "写入签章图片失败");
				}
				
				if (isCancelled()) {
					return null;
				}
				
				SealSigner signer = new SealSigner(mContext, null, mCurrentCert);
				byte[] pkcs7 = signer.generateSignature(getDocName(), sealSignInternal.mDigest,null ,signinfo);

				if (null == pkcs7) {
					throw new PDFException(4, "生成签名结果失败");
				}

				if (isCancelled()) {
					return null;
				}
			
				boolean bRe = mCore.insertSealSignature(getTempFileName(), sealSignInternal.mByteRange, pkcs7);
				if (!bRe) {
					throw new PDFException(4, "写入签章签名结果失败");
				}
				
				if (isCancelled()) {
					return null;
				}
			
				tempFileReplace();
				return null;
			} 
			catch(PDFException e1) {
				return e1;
			}
			catch(Exception e1) {
				return new PDFException(1, "盖章发生异常:"+e1.getMessage());
			}
		}
		
		@Override
		protected void onPreExecute() {
			FLog.d("开始在第%d页进行盖章", pdfView.getCurrentPage());
			listener.onSignPre();
		}
		
		@Override
		protected void onPostExecute(PDFException result) {
			if (isCancelled()) {
				clearSignData();
				return;				
			}
			
			if (null == result) {
				clearSignData();
				listener.onSignSuccess();
			}
			else {
				clearSignData();
				listener.onSignFailed(result);
			}
			
			
			System.gc();
		}	
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			clearSignData();
			
			System.gc();
		}
	};
	mSignTasker.execute();
	}
	
	/**
	 * Full stop: cancels the task, hides both previews, sets the fingerprint helper's cancel flag
	 * and resets the state.
	 */
	public void stopSignature() {
		if (null != mSignTasker) {
			mSignTasker.cancel(true);
			mSignTasker = null;
		}
		mSealSignView.hidden();
		mSealSignTextView.hidden();
		// Static flag on FingerprintHelper; this class sets it and never clears it.
		FingerprintHelper.cancle = true;
		clearSignData();
	}
	/**
	 * Cancel for seal previews: hides only the seal preview, leaving the text preview as it is.
	 */
	public void onSignCancel() {
		if (null != mSignTasker) {
			mSignTasker.cancel(true);
			mSignTasker = null;
		}
		mSealSignView.hidden();		
		clearSignData();
	}
	
	/**
	 * Cancel for the text preview: hides only the text-signature view.
	 */
	public void onTextCancel() {
		if (null != mSignTasker) {
			mSignTasker.cancel(true);
			mSignTasker = null;
		}
		mSealSignTextView.hidden();		
		clearSignData();
	}
	
	/**
	 * Resets per-operation state and both flags. msigninfo, mSignListener, the core and the file
	 * name are kept for later calls.
	 */
	private void clearSignData() {
		mCurrentPdfView = null;
		mCurrentSealInfo = null;
		mCurrentSealPosition = null;
		mCurrentCert = null;
		mIsSigning = false;
		mIsWriting = false;
	}
	
	/**
	 * Returns the part after the last '/'. For example, "/sdcard/doc/a.pdf" gives "a.pdf", and a
	 * name with no '/' is returned whole.
	 */
	private String getDocName() {
		String doc;
		int index = mFileName.lastIndexOf('/');
		if (index == -1)
			doc = new String(mFileName);
		else
			doc = new String(mFileName.substring(index+1));
		return doc;
	}
	
	/**
	 * The temporary file sits next to the original with ".tmp" appended, so "/x/a.pdf" becomes
	 * "/x/a.pdf.tmp".
	 */
	private String getTempFileName() {		
		return mFileName+".tmp";
	}
	
	/**
	 * Copies the original byte for byte into the temporary file, which the signing steps then
	 * modify. Every failure here uses code 2.
	 */
	private void tempFileCreate() throws PDFException {
		File src = new File(mFileName);
		File dst = new File(getTempFileName());
		
		// A missing or unreadable original stops signing before any temporary file is touched.
		if (!src.exists() || !src.canRead()) {
			throw new PDFException(2, "文件状态不正确, 无法创建临时文件");
		}
		
		// A temporary file left by an earlier run is deleted first; if that delete fails, signing
		// stops.
		if (dst.exists() && !dst.delete()) {
			throw new PDFException(2, "删除已存在的临时文件失败");
		}
				
		InputStream input = null;
		FileOutputStream output = null;
		try {
			input = new FileInputStream(src);
			output = new FileOutputStream(dst);
			
			// Copies in 1 KB chunks until read returns -1, which also handles an empty file.
			byte[] buffer = new byte[1024];
			int n = 0;
			while ((n = input.read(buffer)) != -1) {
				output.write(buffer, 0, n);
			}
			output.flush();
			output.close();
			input.close();
		} 
		catch(Exception e) {
			e.printStackTrace();
			throw new PDFException(2, "创建临时文件失败"+e.getMessage());
		}
		finally {
			// The finally block closes both streams again; close failures are ignored so the
			// original exception survives.
			try { if (null != output) output.close(); } catch (Exception e2) {}
			try { if (null != input) input.close(); } catch (Exception e2) {}
		}
		
		FLog.d("创建签名临时文件%s", getTempFileName());
	}
	
	/**
	 * Deletes the original, then renames the temporary file over its path. If the rename fails
	 * after the delete, the signed content stays under the .tmp name and code 2 is returned.
	 */
	private void tempFileReplace() throws PDFException {
		File out = new File(mFileName);
		if (out.exists() && true != out.delete()) {
			throw new PDFException(2, "删除原文件失败");
		}
		
		File src = new File(getTempFileName());		
		// renameTo reports failure by returning false rather than throwing, so the result is
		// checked explicitly.
		if (true != src.renameTo(new File(mFileName))) {
			throw new PDFException(2, "重命名文件失败");
		}
		
		FLog.d("替换签名文件成功");
	}
	
	/**
	 * Deletes the temporary file if present and ignores the result of delete.
	 */
	private void tempFileClear() {
		File out = new File(getTempFileName());
		if (out.exists()) {
			out.delete();
		}
	}
	
}
