/*
 * Hosts one PDF document: openFile loads it into a MuPDFCore, builds a MuPDFReaderView on that
 * core, points the shared signer, verifier and deleter singletons at the same core, and stacks the
 * reader view under the signer's two overlay views inside an inflated wrapper. closeFile undoes
 * this and sets mCore back to null, which is how the rest of the class tells whether a document is
 * open. Every signing method passes the current page view to PDFSealSigner. It wraps the caller's
 * listener so that success or failure also reloads the document at the same page. Reader-view
 * events are forwarded to an IPDFViewListener. saveView and restoreView use a Timer plus a Handler
 * to put back the saved scale and visible rect once page drawing has finished.
 */
package com.quasadex.pdf.seal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.MuPDFPageAdapter;
import com.artifex.mupdf.MuPDFPageView;
import com.artifex.mupdf.MuPDFReaderView;
import com.artifex.mupdf.MuPDFView;
import com.artifex.mupdf.OutlineItem;
import com.artifex.mupdf.R;
import com.artifex.mupdf.ReaderView;
import com.quasadex.pdf.seal.delete.PDFSealDeleter;
import com.quasadex.pdf.seal.global.PDFCert;
import com.quasadex.pdf.seal.global.PDFSign;
import com.quasadex.pdf.seal.sign.PDFSealSigner;
import com.quasadex.pdf.seal.sign.SealSignView;
import com.quasadex.pdf.seal.util.PrintUtil;
import com.quasadex.pdf.seal.verify.PDFSealVerifier;

import java.util.Timer;
import java.util.TimerTask;

public class PDFView extends RelativeLayout {
	private Context mContext;

	/**
	 * Static, so these flags are shared by every PDFView instance rather than held per document.
	 */
	public static boolean isScale = false;
	public static boolean isScan = true;
    public static boolean onSign = false;

	public static boolean onWrite = false;//判断是否正在手写
	/**
	 * A null mCore means no document is open: openFile does nothing unless it is null, and
	 * closeFile does nothing when it is.
	 */
	private MuPDFCore mCore = null;
	private MuPDFReaderView mMuPDFReaderView;
	private View mWrittenView;
	public View mSignerView;
	public View mSignTextView;
	private String mFilePath;
	/**
	 * Page index that reOpenFile records before closing, so the reloaded document opens at the
	 * same page.
	 */
	private int mDisplayPageNum = 0;
	
	private IPDFViewListener mMainListener = null;

	// 延迟恢复缩放的定时器
	public ShowMenuTimer moveTimer = new ShowMenuTimer();
	public static boolean test1 = false;
	// move的Handler
	private Handler moveHandler = new Handler() {
		// Runs on the thread whose Looper was current when this view was constructed. The message
		// content is ignored; any message triggers resumeScale.
		public void handleMessage(android.os.Message msg) {
			resumeScale();
		}
	};

	/**
	 * When true, onInterceptTouchEvent claims every touch, so the reader view and overlays below
	 * receive none.
	 */
	public static boolean isTK = false;//是否截获屏幕触控拖拽盖章

	/**
	 * mOldRect and mOldScale are written by saveView and read by resumeScale.
	 */
	protected Rect mOldRect; // 保存的可见矩形
	protected Point mOldPoint;
	protected float mOldScale;

	public PDFView(Context context) {
		super(context);
		mContext = context;
	}

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public void setListener(IPDFViewListener listener) {
		mMainListener = listener;
	}

	/**
	 * A second call while a document is open returns silently, so the caller must closeFile first,
	 * as reOpenFile does. Each failure path leaves mCore null, so a later call can try again.
	 */
	public void openFile(String filePath, int displayPage) throws PDFException {
		if (mCore != null)
			return;

		try {
			mCore = new MuPDFCore(filePath);
		} catch (Exception e) {
			throw new PDFException(2, "打开PDF文档失败， 文档结构可能已经损坏");
		}

		if (mCore.needsPassword()) {
			mCore = null;
			throw new PDFException(2, "PDF文档已被密码保护, 暂不支持打开文档");
		}

		// The reader view is built with an Activity, so a plain Context is rejected before any
		// views are created.
		if (!(mContext instanceof Activity)) {
			mCore = null;
			throw new PDFException(2, "Context is not a Activity");
		}

		Activity parentActivity = (Activity) mContext;

		// mFilePath must be set before createSealSignerInstance, which passes it to the signer.
		// That call also fills mSignerView and mSignTextView, which are added to the wrapper
		// below.
		mFilePath = filePath;
		
		// 创建MuPDFReaderView对象
		createReaderView(parentActivity);

		// 初始化PDFSealSigner
		createSealSignerInstance();
		
		// 初始化PDFSealVerifier
		createSealVeriferInstance();
				
		// 初始化PDFSealDeleter
		createSealDeleterInstance();

		// Children added later draw on top, so the signer overlays sit above the page views. The
		// wrapper becomes child 0 of this view, which is what onMeasure walks.
		RelativeLayout v = (RelativeLayout) View.inflate(this.mContext, R.layout.pdf_reader_view_layout, null);
		v.setBackgroundResource(R.drawable.tiled_background);
		v.addView(mMuPDFReaderView);
		v.addView(mSignerView);
		v.addView(mSignTextView);
		this.addView(v);
		
		// 跳转到对应的展示页
		mMuPDFReaderView.setDisplayedViewIndex(displayPage);
		
		// 获取目录
		OutlineItem[] outline = mCore.getOutline();
		// A null outline leaves the global outline unchanged; closeFile is what resets it to null.
		if (outline != null) {
			PDFApplication.setDocOutline(outline);
		}
	}

	public View getmSignerView() {
		return mSignerView;
	}

	public View getmSignTextView() {
		return mSignTextView;
	}

	/**
	 * Views are removed from the wrapper and the fields are nulled before the core is destroyed.
	 * Nulling mMuPDFReaderView also ends the wait loop started in onMoveToChild.
	 */
	public void closeFile() {
		if (mCore == null)
			return;

		PDFApplication.setDocOutline(null);
		PDFSealVerifier sealVerifier = PDFSealVerifier.getInstance(mContext);
		sealVerifier.clear();
		
		RelativeLayout v = (RelativeLayout) mMuPDFReaderView.getParent();
		v.removeView(mMuPDFReaderView);
		v.removeView(mSignerView);
		v.removeView(mSignTextView);
		mMuPDFReaderView.clearReaderView();
		mMuPDFReaderView = null;
		mSignerView = null;
		mSignTextView = null;

		removeView(v);
		mCore.onDestroy();
		mCore = null;
		
		System.gc();
	}
	/**
	 *
	 * 显示pdf文档是否加密
	 * 
	 * @return 是否加密
	 */
	public boolean isFileEncrypted(){
		// Reads mCore directly, so it is only meaningful while a document is open.
		return mCore.isEncryptedPDF();
	}

	/**
	 *
	 * 显示pdf文档是否完全加载
	 * 
	 * @return
	 */
	public boolean isFileCloseSafely(){
		// Returns the same value as isFileLoadFinished: whether the reader has finished drawing
		// its page.
		if(!mMuPDFReaderView.isPageDrawFinished())
		{
			return false;
		}
		else
		{
			return true;
		}
	}


	/**
	 *
	 * 显示pdf文档是否完全加载
	 * 
	 * @return
	 */
	public boolean isFileLoadFinished(){
		if(!mMuPDFReaderView.isPageDrawFinished())
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * 重载文件
	 * 
	 * @param filePath
	 */
	public void reOpenFile(String filePath) {
		// The page index must be read before closeFile nulls the reader view. If reopening throws,
		// the error is only logged and the view is left with no document open.
		mDisplayPageNum = mMuPDFReaderView.getDisplayedViewIndex();
		closeFile();
		try {
			openFile(filePath, mDisplayPageNum);
		} catch (PDFException e) {
			Log.e("gpf", Log.getStackTraceString(e));
		}
	}

	/**
	 * 
	 * 一键打印当前页
	 * @param parentV
	 */
	public void printCurrentPage(View parentV) {
		// Captures the displayed page view as an image through PrintUtil, using parentV. Nothing
		// happens when no document is open.
		MuPDFReaderView readerView = this.mMuPDFReaderView;
		if (readerView != null) {
			MuPDFPageView curPageView = (MuPDFPageView) readerView
					.getDisplayedView();
			PrintUtil print = new PrintUtil();
			print.shotViewAsImage(parentV, curPageView, false);
		}
	}

	/**
	 * 获取PDF文档的mPDFReaderView对象
	 * 
	 * @return MuPDFReaderView
	 */
	public MuPDFReaderView getmMuPDFReaderView() {
		if (mMuPDFReaderView != null)
			return mMuPDFReaderView;
		else
			return null;
	}

	/**
	 * 获取当前页
	 * 
	 * @return 当前页
	 */
	public int getCurrentPage() {
		// Returns 0 both for the first page and when nothing is open.
		if (mMuPDFReaderView != null) {
			return mMuPDFReaderView.getDisplayedViewIndex();
		} else {
			return 0;
		}
	}
	
	/**
	 * 获取PDF的页数总数
	 */
	public int getPageCount(){
		if(mCore!=null){
			return 	mCore.countPages();
		}else{
			return 0;
		}
	}

	/**
	 * 获取真实坐标, x,y
	 * 
	 * @param mPoint
	 * @return xy
	 */
	public Point getRealLoc(Point mPoint) {
		// Returns null when no document is open.
		if (mMuPDFReaderView != null) {
			return mMuPDFReaderView.getRealLoc(mPoint);
		}
		return null;
	}


	public float getCurrentScale() {
		if (mMuPDFReaderView != null) {
			return mMuPDFReaderView.getCurrentScale();
		}
		// 1 is the unscaled default returned when no reader view exists.
		return 1;
	}

	/**
	 * 保存页面的scale和可见的rect
	 */
	public void saveView() {
		// Must run before restoreView; otherwise resumeScale passes a null rect and a zero scale.
		mOldRect = mMuPDFReaderView.getCurrentView();
		mOldScale = mMuPDFReaderView.getCurrentScale();
	}

	/**
	 * Polls every 500 ms until a reader view exists, then applies the saved scale and rect. The
	 * 1-pixel, 10 ms scroll, together with posting the reader view as a Runnable, makes the reader
	 * step its scroller and redraw.
	 */
	public void resumeScale() {
		// 等待阅读视图创建完成
		while (mMuPDFReaderView == null) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		mMuPDFReaderView.restoreView(mOldScale, mOldRect);
		// 强行设置reader的重绘
		mMuPDFReaderView.getmScroller().startScroll(0, 0, 1, 1, 10);
		mMuPDFReaderView.post(mMuPDFReaderView);
	}

	/**
	 * 恢复保存的scale和rect
	 */
	public void restoreView() {
		// Restores after a delay instead of at once. The task retries every 100 ms until the page
		// is drawn, then asks moveHandler to run resumeScale. Calls at 0 ms and 150 ms cancel the
		// first task, so only one restore happens, at 350 ms or later.
		moveTimer.flushTimer(200);
	}
	
	/**
	 * 跳转到上一页
	 */
	public void gotoPrePage(){
		mMuPDFReaderView.moveToPrevious();
	}
	/**
	 * 跳转到下一页
	 */
	public void gotoNextPage(){
		mMuPDFReaderView.moveToNext();
	}
	
	/**
	 * 跳转到某页，页面从0开始
	 * @param page
	 */
	public void gotoPage(int page){
		mMuPDFReaderView.setDisplayedViewIndex(page);
	}
	
	/**
	 * 获取当前文档的签章签名数目
	 * 
	 */
	public int getSignatureCount(){
		// Counts the list the verifier loaded at open time. Because every signing reopens the
		// file, the verifier is reloaded and the count stays current.
		if (mCore != null) {
			PDFSealVerifier sealVerifier = PDFSealVerifier.getInstance(mContext);
			return sealVerifier.getSignatureSortList().size();
		}
		return 0;
	}

	/**
	 * 在当前页加载手写版
	 * 
	 * @param context
	 */
	public void addWritePadImp(Context context) {
		// Adds the handwriting pad to whichever page is currently displayed.
		MuPDFView ToolSignView = (MuPDFView) mMuPDFReaderView.getDisplayedView();
		Log.e("cccccccccccssqqqqqqqq", ToolSignView+"");
		ToolSignView.addWritePad(context);
	}

	/**
	 * 签章
	 * 
	 * @param seal 签章信息
	 * @param position 签章位置
	 * @param btnOK 确认
	 * @param btnCan 取消
	 * @param listener 监听
	 */
	public void signSealByDraggable(IPDFSeal seal, Point position, View btnOK, View btnCan, IPDFSignListener listener) {
		// Like every signing method here, it calls resumePageScale before reading the displayed
		// page view.
		mMuPDFReaderView.resumePageScale();
		MuPDFView curPageView = (MuPDFView) mMuPDFReaderView.getDisplayedView();

		// A missing page is reported through the listener with code 1 rather than thrown; listener
		// must be non-null.
		if (curPageView == null) {
			listener.onSignFailed(new PDFException(1, "无效的PDF文档页"));
			return;
		}

		PDFSealSigner sealSigner = PDFSealSigner.getInstance(mContext);

		// On success or failure the caller hears first, then the document is reloaded from
		// mFilePath. That rebuilds the core, reader view and helpers at the same page. A cancel
		// does not reload.
		sealSigner.signSealByDraggable(curPageView, seal, position, btnOK, btnCan, new IPDFSignListener() {
			@Override
			public void onSignPre() {
				listener.onSignPre();
			}

			@Override
			public void onSignSuccess() {
				listener.onSignSuccess();
				reOpenFile(mFilePath);
			}

			@Override
			public void onSignFailed(PDFException result) {
				listener.onSignFailed(result);
				reOpenFile(mFilePath);
			}

			@Override
			public void onSignCancle() {
				listener.onSignCancle();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// super.onTouchEvent runs twice per event: once inside the log call and once for the
		// returned result.
		Log.e("PDFViewTouchEvent", "+"+super.onTouchEvent(ev));
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if( isTK ){
			return true;
		}
		return super.onInterceptTouchEvent(ev);

	}

	/**
	 * 签章
	 * 
	 * @param seal 签章
	 * @param sealImage 签章图片
	 * @param width 签章图片宽
	 * @param high 签章图片高
	 * @param position 签章位置
	 * @param btnOK 确认
	 * @param btnCan 取消
	 * @param listener 监听
	 */
	public void signSealByDraggable(PDFSign seal, Bitmap sealImage, int width, int high, Point position, View btnOK,
			View btnCan, IPDFSignListener listener) {
		// Same flow as the seal overload above, but the seal is a PDFSign with a supplied bitmap
		// and size.
		mMuPDFReaderView.resumePageScale();
		MuPDFView curPageView = (MuPDFView) mMuPDFReaderView.getDisplayedView();

		if (curPageView == null) {
			listener.onSignFailed(new PDFException(1, "无效的PDF文档页"));
			return;
		}

		PDFSealSigner sealSigner = PDFSealSigner.getInstance(mContext);

		sealSigner.signSealByDraggable(curPageView, seal, sealImage, width, high, position, btnOK, btnCan,
				new IPDFSignListener() {
					@Override
					public void onSignPre() {
						listener.onSignPre();
					}

					@Override
					public void onSignSuccess() {
						listener.onSignSuccess();
						reOpenFile(mFilePath);
					}

					@Override
					public void onSignFailed(PDFException result) {
						listener.onSignFailed(result);
						reOpenFile(mFilePath);
					}

					@Override
					public void onSignCancle() {
						listener.onSignCancle();
					}
				});
	}

	/**
	 * 签章
	 * 
	 * @param seal 签章
	 * @param position 签章位置
	 * @param signOk 确认视图
	 * @param signCan 取消视图
	 * @param pwd 密码
	 * @param listener 监听
	 */
	public void signSealByDraggable(IPDFSeal seal, Point position, View signOk, View signCan, String pwd,
			IPDFSignListener listener) {
		// Same flow as the first overload, with a password passed through to the signer.
		mMuPDFReaderView.resumePageScale();
		MuPDFView curPageView = (MuPDFView) mMuPDFReaderView.getDisplayedView();
		if (curPageView == null) {
			listener.onSignFailed(new PDFException(1, "无效的PDF文档页"));
			return;
		}
		PDFSealSigner sealSigner = PDFSealSigner.getInstance(mContext);
		sealSigner.signSealByDraggable(curPageView, seal, position, signOk, signCan, pwd, new IPDFSignListener() {
			@Override
			public void onSignPre() {
				listener.onSignPre();
			}

			@Override
			public void onSignSuccess() {
				listener.onSignSuccess();
				reOpenFile(mFilePath);
			}

			@Override
			public void onSignFailed(PDFException result) {
				listener.onSignFailed(result);
				reOpenFile(mFilePath);
			}

			@Override
			public void onSignCancle() {
				listener.onSignCancle();
			}
		});
	}

	/**
	 * 按位置签章
	 */
	public void signSealByLocation(IPDFSeal seal, Point position, IPDFSignListener listener) {
		// Places the seal at a given point with no confirm or cancel views, then reloads on
		// success or failure.
		mMuPDFReaderView.resumePageScale();
		MuPDFView curPageView = (MuPDFView) mMuPDFReaderView.getDisplayedView();

		if (curPageView == null) {
			listener.onSignFailed(new PDFException(1, "无效的PDF文档页"));
			return;
		}

		PDFSealSigner sealSigner = PDFSealSigner.getInstance(mContext);
		sealSigner.signSealByLocation(curPageView, seal, position, new IPDFSignListener() {
			@Override
			public void onSignPre() {
				listener.onSignPre();
			}

			@Override
			public void onSignSuccess() {
				listener.onSignSuccess();
				reOpenFile(mFilePath);
			}

			@Override
			public void onSignFailed(PDFException result) {
				listener.onSignFailed(result);
				reOpenFile(mFilePath);
			}

			@Override
			public void onSignCancle() {
				listener.onSignCancle();
			}
		});
	}

	/**
	 * 按真实位置签章
	 */
	public void signSealByRealLocation(IPDFSeal seal, Point position, String pwd, IPDFSignListener listener) {
		// Same flow as signSealByLocation, calling the signer's real-location variant with a
		// password.
		mMuPDFReaderView.resumePageScale();
		MuPDFView curPageView = (MuPDFView) mMuPDFReaderView.getDisplayedView();

		if (curPageView == null) {
			listener.onSignFailed(new PDFException(1, "无效的PDF文档页"));
			return;
		}

		PDFSealSigner sealSigner = PDFSealSigner.getInstance(mContext);
		sealSigner.signSealByRealLocation(curPageView, seal, position, pwd, new IPDFSignListener() {
			@Override
			public void onSignPre() {
				listener.onSignPre();
			}

			@Override
			public void onSignSuccess() {
				listener.onSignSuccess();
				reOpenFile(mFilePath);
			}

			@Override
			public void onSignFailed(PDFException result) {
				listener.onSignFailed(result);
				reOpenFile(mFilePath);
			}

			@Override
			public void onSignCancle() {
				listener.onSignCancle();
			}
		});
	}

	public void resumePageScale() {
		mMuPDFReaderView.resumePageScale();

	}

	/**
	 * 根据位置签名
	 * 
	 * @param signParam 签名参数
	 * @param position 签名位置
	 * @param listener 签名监听
	 */
	public void signByLocation(PDFSign signParam, Point position, IPDFSignListener listener) {
		// Signature (PDFSign) counterpart of signSealByLocation; it reloads the document after
		// success or failure.
		mMuPDFReaderView.resumePageScale();
		MuPDFView curPageView = (MuPDFView) mMuPDFReaderView.getDisplayedView();
		if (curPageView == null) {
			listener.onSignFailed(new PDFException(1, "无效的PDF文档页"));
			return;
		}
		PDFSealSigner sealSigner = PDFSealSigner.getInstance(mContext);
		sealSigner.signByLocation(curPageView, signParam, position, new IPDFSignListener() {
			@Override
			public void onSignPre() {
				listener.onSignPre();
			}

			@Override
			public void onSignSuccess() {
				listener.onSignSuccess();
				reOpenFile(mFilePath);
			}

			@Override
			public void onSignFailed(PDFException result) {
				listener.onSignFailed(result);
				reOpenFile(mFilePath);
			}

			@Override
			public void onSignCancle() {
				listener.onSignCancle();
			}
		});
	}
	
	/**
	 * True while the signer is either writing or signing. Always false when no document is open.
	 */
	public boolean isSigningState(){
		if (mCore != null) {
			PDFSealSigner sealSigner = PDFSealSigner.getInstance(mContext);
			if(sealSigner.isWriting()){
				return true;
			}else if (sealSigner.isSigning()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 停止签章
	 */
	public void stopSign(){
		// Does nothing when no document is open.
		if (mCore != null) {
			PDFSealSigner sealSigner = PDFSealSigner.getInstance(mContext);
			sealSigner.stopSignature();
		}
	}

	/**
	 * 验证PDF中所有签章
	 * 
	 * @param listener
	 */
	public void verifySignature(IPDFVerifyListener listener) {
		// 验证PDF中所有的签章
		PDFSealVerifier sealVerifier = PDFSealVerifier.getInstance(mContext);
		// Results are reported asynchronously or synchronously as PDFSealVerifier decides, through
		// listener.
		sealVerifier.verifySignatureInAll(listener);
	}

	/**
	 * 验证单个签章
	 * 
	 * @param signature
	 */
	public void verifySignature(IPDFSignature signature) {
		// Delegates entirely to the signature object; this view's state is not touched.
		signature.verifySignature();
	}

	/**
	 * 删除单个签章
	 * 
	 * @param signature 签名
	 * @param listener 删除监听
	 */
	public void deleteSignature(IPDFSignature signature, IPDFDeleteListener listener) {
		// The deleter was initialized with the current core in openFile. Unlike signing, no reload
		// follows here.
		PDFSealDeleter sealDeleter = PDFSealDeleter.getInstance(mContext);

		sealDeleter.deleteSignature(signature.getPage(), signature.getIndex(), listener, signature.getAuthType());
	}

	/**
	 * 创建签章对象，签章操作初始化方法
	 */
	private void createSealSignerInstance() {
		// The signer is obtained per context and reinitialized on each open with the new path and
		// core. Its overlay views are fetched again each time. The OK and Cancel handlers set here
		// do nothing.
		PDFSealSigner sealSigner = PDFSealSigner.getInstance(mContext);
		sealSigner.initialize(mFilePath, mCore);

		mSignerView = sealSigner.getSignerView();
		mSignTextView = sealSigner.getSignTextView();
		sealSigner.setMenuListener(new SealSignView.OnMenuClickListener() {
			@Override
			public void onClickOK(Point imageCenterPosition) {
			}
			@Override
			public void onClickCancel() {
			}
		});
	}

	// 按当前缩放重新测量子视图
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// After the normal pass, every direct child of the wrapper is measured again. Before any
		// file is opened getChildAt(0) is null, and the instanceof test skips it.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		getAllChildViews(getChildAt(0));

	}

	/**
	 * Walks only one level: the wrapper's own children, not their descendants.
	 */
	private void getAllChildViews(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup vp = (ViewGroup) view;
			for (int i = 0; i < vp.getChildCount(); i++) {
				View viewchild = vp.getChildAt(i);
				measureView(viewchild);
			}
		}
	}

	public void signTextByDraggable(Point position, PDFCert cert, View signok, View signcancle, Bitmap sign,
			String certG, String pwd, IPDFSignListener listener) {

		// Text-signature variant: passes cert, bitmap, certG and password to the signer. It
		// reloads after success or failure.
		mMuPDFReaderView.resumePageScale();
		MuPDFView curPageView = (MuPDFView) mMuPDFReaderView.getDisplayedView();

		if (curPageView == null) {
			listener.onSignFailed(new PDFException(1, "无效的PDF文档页"));
			return;
		}

		PDFSealSigner sealSigner = PDFSealSigner.getInstance(mContext);

		sealSigner.signSealTextByDraggable(curPageView, cert, signok, signcancle, sign, position, certG, pwd,
				new IPDFSignListener() {
					@Override
					public void onSignPre() {
						listener.onSignPre();
					}

					@Override
					public void onSignSuccess() {
						listener.onSignSuccess();
						reOpenFile(mFilePath);
					}

					@Override
					public void onSignFailed(PDFException result) {
						listener.onSignFailed(result);
						reOpenFile(mFilePath);
					}

					@Override
					public void onSignCancle() {
						listener.onSignCancle();
					}
				});

	}

	/**
	 * Measures unconstrained first. Without reflow, the exact size is the current laid-out size
	 * times ReaderView.mScale: width 400 at scale 1.5 gives 600. With reflow, the size from the
	 * unconstrained pass is fixed. OR-ing EXACTLY with a size builds the spec the same way
	 * makeMeasureSpec does for in-range sizes. Before first layout, getWidth is 0, so the spec is
	 * exact 0.
	 */
	private void measureView(View v) {
		v.measure(0, 0);
		if (ReaderView.mReflow == false) {
			v.measure(MeasureSpec.EXACTLY | (int) (v.getWidth() * ReaderView.mScale),
					MeasureSpec.EXACTLY | (int) (v.getHeight() * ReaderView.mScale));
		} else {
			v.measure(MeasureSpec.EXACTLY | v.getMeasuredWidth(), MeasureSpec.EXACTLY | v.getMeasuredHeight());
		}
	}

	/**
	 * Loads every signature in the new core at open time; getSignatureCount reads this list.
	 */
	private void createSealVeriferInstance() {
		PDFSealVerifier sealVerifier = PDFSealVerifier.getInstance(mContext);
		sealVerifier.initialize(mCore);
		sealVerifier.loadSignatureAll();
	}

	private void createSealDeleterInstance() {
		PDFSealDeleter sealDeleter = PDFSealDeleter.getInstance(mContext);
		sealDeleter.initialize(mCore);
	}

	private void createReaderView(Activity parentActivity) {
		// Anonymous subclass that forwards reader events to mMainListener. The long-press,
		// verify-menu and delete-menu hooks, and the write-on callback, call it without checking
		// for null, so setListener must come first.
		mMuPDFReaderView = new MuPDFReaderView(parentActivity, mCore) {
			@Override
			protected void onMoveToChild(int i) {
				super.onMoveToChild(i);
				Log.e("::::::::::::::::::::","///////////////////////");
				// A new thread is started on every page move when not on a phone.
				if(!PDFApplication.isPhone){
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Runs only when PDFApplication.isPhone is false. A new thread waits
							// for the page to finish drawing, then calls onPDFWriteon() from that
							// thread, not the UI thread. A document closed meanwhile ends the wait.
							MuPDFReaderView view;
							while((view = PDFView.this.mMuPDFReaderView) != null && !view.isPageDrawFinished()){
							}
							if (view != null)
								mMainListener.onPDFWriteon();
						}
					}).start();
				}
				if (mMainListener != null) {
					// Reports the zero-based page index reached and the total page count.
					mMainListener.onPDFDocPageMoveProgress(i, PDFView.this.getPageCount());
				}
			}

			@Override
			protected void onTapMainDocArea() {
				if (mMainListener != null) {
					mMainListener.onPDFTapDocMainArea();
				}
			}

			@Override
			protected void onTapSignatureArea(IPDFSignature signature, float x, float y) {
				if (mMainListener != null) {
					mMainListener.onPDFTapSignatureArea(signature, x, y);
				}

			}

			@Override
			protected void onDocMotion() {
				if (mMainListener != null) {
					mMainListener.onPDFDocMotion();
				}
			}

			@Override
			protected void onTapLongPress(int x, int y) {
				super.onTapLongPress(x, y);
				mMainListener.onPDFDocLongPress(x, y);
			}

			@Override
			protected void onPDFMenuClickVerifySignature(IPDFSignature signature) {
				super.onPDFMenuClickVerifySignature(signature);
				mMainListener.onPDFMenuClickVerifySignature(signature);

			}

			@Override
			protected void onPDFMenuClickDeleteSignature(IPDFSignature signature) {
				super.onPDFMenuClickDeleteSignature(signature);
				mMainListener.onPDFMenuClickDeleteSignature(signature);
			}

		};

		// Page views are produced from the same core the reader view was built with.
		mMuPDFReaderView.setAdapter(new MuPDFPageAdapter(mContext, mCore));
	}

	public MuPDFCore getmCore() {
		return mCore;
	}

	/**
	 * Each PDFView creates one Timer thread at construction. At most one pending ShowMenuTask is
	 * kept in perTask.
	 */
	private class ShowMenuTimer extends Timer {

		private ShowMenuTask perTask;

		/**
		 * 单次延迟定时器
		 * 
		 * @param delay
		 */
		public void flushTimer(long delay) {
			// Cancelling first means only the most recent request ever fires.
			cancaleTimer();
			perTask = new ShowMenuTask();
			schedule(perTask, delay);
		}

		/**
		 * 取消定时器
		 * 
		 */
		public void cancaleTimer() {
			if (perTask != null)
				perTask.cancel();
			perTask = null;
		}

		private class ShowMenuTask extends TimerTask {
			@Override
			public void run() {
				try {
					// Reschedules itself every 100 ms until drawing finishes. A null reader view
					// throws here and is caught below.
					if (mMuPDFReaderView.isPageDrawFinished() == false) {
						flushTimer(100);
						return;
					}
				} catch (Exception e) {
					// No reader view (none opened, or closed): there is nothing to restore, and
					// resumeScale would wait on the UI thread for one.
					Log.e("gpf", Log.getStackTraceString(e));
					return;
				}
				// View work is handed to moveHandler so that resumeScale runs on the thread that
				// created this view, not on the Timer thread.
				moveHandler.sendEmptyMessage(0);
			}
		}
	}

}
