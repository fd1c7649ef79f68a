/*
 * Hosts a PDFView for reading and signing a document. onCreate reads the file path and options
 * from the launch intent and opens the file, and toolbar clicks route to paging, outline, seal,
 * handwriting, text, verification and page-image actions. Each signing path hands a picture or
 * seal to the view's drag-to-place API along with the shared sign bar's confirm and cancel
 * buttons. Seal results are broadcast back, and onDestroy closes the file and broadcasts that the
 * document is finished. Handwriting state lives in mWriting, mPenWritten and the static
 * PDFView.isScale/isScan flags, so write() presses alternate between opening the pad and signing.
 */
package com.pelverix.pdf.reader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdf.MuPDFPageView;
import com.pelverix.pdf.reader.R;
import com.pelverix.pdf.reader.beans.SealAndPwdBean;
import com.quasadex.pdf.fingerprint.FingerprintHelper;
import com.quasadex.pdf.seal.IPDFCert;
import com.quasadex.pdf.seal.IPDFDeleteListener;
import com.quasadex.pdf.seal.IPDFSeal;
import com.quasadex.pdf.seal.IPDFSignListener;
import com.quasadex.pdf.seal.IPDFSignature;
import com.quasadex.pdf.seal.IPDFVerifyListener;
import com.elnovex.epen.StrokesRenderer;
import com.elnovex.epen.scrawl.Scrawl;
import com.quasadex.pdf.seal.IPDFViewListener;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFException;
import com.quasadex.pdf.seal.PDFOutline;
import com.quasadex.pdf.seal.PDFView;
import com.quasadex.pdf.seal.written.views.SignaturePadP;
import com.quasadex.pdf.seal.global.PDFCert;
import com.quasadex.pdf.seal.global.PDFSign;
import com.quasadex.pdf.seal.verify.PDFSealVerifier;
import com.quasadex.pdf.seal.written.views.SignaturePad;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org2.bouncycastle.util.encoders.Base64;

/**
 * PDF阅读、盖章、手写签名、签批、验证和撤销签章。
 * 启动参数：extra "json"（mFilePath、page、ReadOnly、pSignCertG），或data为文件路径（ACTION_VIEW）。
 */
public class PDFViewActivity extends Activity implements View.OnClickListener, IPDFViewListener {
	/** 像素与毫米的换算（PDFSealSigner按 宽(mm) * 86.974 / 25.4 还原像素） */
	private static final float PIXELS_PER_MM = 86.974f / 25.4f;

	private PDFView mPDFView;
	private TextView mPageText;
	private View mSignBar;
	private EditText mSignText;
	private View mSignOk;
	private View mSignCancel;
	private String mFilePath;
	/**
	 * Empty rather than null, so the isEmpty checks below work even without a json extra;
	 * optString also yields an empty string for absent keys.
	 */
	private String mCertG = "";
	private String mUserType = "";
	private String mSignType = "";
	/**
	 * True between the write() press that opens the finger write pad and the next press, which
	 * signs it.
	 */
	private boolean mWriting = false;
	private SignaturePadP mPenPad;
	/**
	 * Set by the pen pad's stroke listener; when true, the next write() press signs the pen
	 * strokes instead of toggling the finger pad.
	 */
	private boolean mPenWritten = false;

	/** 取消签章时PDFSealSigner发出的广播 */
	private final BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mSignBar.setVisibility(View.GONE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf_view);
		mPDFView = (PDFView) findViewById(R.id.pdf_view);
		mPageText = (TextView) findViewById(R.id.tv_pdf_page);
		mSignBar = findViewById(R.id.ll_pdf_sign_bar);
		mSignText = (EditText) findViewById(R.id.et_pdf_sign_text);
		mSignOk = findViewById(R.id.btn_pdf_sign_ok);
		mSignCancel = findViewById(R.id.btn_pdf_sign_cancel);
		// All eight toolbar buttons share this activity's onClick, which dispatches on the view
		// id.
		for (int id : new int[] { R.id.btn_pdf_pre, R.id.btn_pdf_next, R.id.btn_pdf_outline, R.id.btn_pdf_seal,
				R.id.btn_pdf_write, R.id.btn_pdf_text, R.id.btn_pdf_verify, R.id.btn_pdf_print }) {
			findViewById(id).setOnClickListener(this);
		}

		int page = 0;
		boolean readOnly = false;
		try {
			// A json extra takes precedence over a view intent's data; with neither, mFilePath
			// stays null.
			String json = getIntent().getStringExtra("json");
			if (json != null) {
				JSONObject config = new JSONObject(json);
				mFilePath = config.getString("mFilePath");
				page = config.optInt("page", 0);
				// ReadOnly counts as set either as the string "1" or as a boolean true.
				readOnly = "1".equals(config.optString("ReadOnly")) || config.optBoolean("ReadOnly");
				mCertG = config.optString("pSignCertG");
				mUserType = config.optString("UserType");
				mSignType = config.optString("SignType");
			} else if (getIntent().getData() != null) {
				mFilePath = getIntent().getData().getPath();
			}
			// The listener is set before openFile, so any callback the view raises while opening
			// already has a target.
			mPDFView.setListener(this);
			mPDFView.openFile(mFilePath, page);
		} catch (PDFException e) {
			Toast.makeText(this, e.getErrorMessage(), Toast.LENGTH_LONG).show();
			finish();
			return;
		} catch (JSONException e) {
			Toast.makeText(this, "文档参数错误", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// Read-only mode hides only the seal, handwriting and text buttons; paging, outline,
		// verification and print stay available.
		if (readOnly) {
			for (int id : new int[] { R.id.btn_pdf_seal, R.id.btn_pdf_write, R.id.btn_pdf_text }) {
				findViewById(id).setVisibility(View.GONE);
			}
		}
		// Registered only after a successful open; it hides the sign bar when the cancel broadcast
		// arrives.
		registerReceiver(mCancelReceiver, new IntentFilter("com.change"));
		showPage(mPDFView.getCurrentPage(), mPDFView.getPageCount());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// When the view has no core, everything below is skipped, including unregistering the
		// receiver and the finished broadcast.
		if (mPDFView.getmCore() == null)
			return;
		unregisterReceiver(mCancelReceiver);
		mPDFView.stopSign();
		mPDFView.closeFile();
		Intent intent = new Intent("com.yizhengqian.qianzhang.doc");
		intent.putExtra("DocResult", "finished");
		sendBroadcast(intent);
	}

	private void showPage(int page, int count) {
		// Pages are zero-based in the view, e.g. page 0 of 12 shows as 1/12.
		mPageText.setText((page + 1) + "/" + count);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_pdf_pre) {
			mPDFView.gotoPrePage();
		} else if (id == R.id.btn_pdf_next) {
			mPDFView.gotoNextPage();
		} else if (id == R.id.btn_pdf_outline) {
			showOutline();
		} else if (id == R.id.btn_pdf_seal) {
			chooseSeal();
		} else if (id == R.id.btn_pdf_write) {
			write();
		} else if (id == R.id.btn_pdf_text) {
			signText();
		} else if (id == R.id.btn_pdf_verify) {
			verifyAll();
		} else if (id == R.id.btn_pdf_print) {
			mPDFView.printCurrentPage(findViewById(R.id.ll_pdf_view_root));
			Toast.makeText(this, "当前页已保存为图片", Toast.LENGTH_SHORT).show();
		}
	}

	private void showOutline() {
		final List<PDFOutline> outline = PDFApplication.getDocOutline();
		if (outline.isEmpty()) {
			Toast.makeText(this, "文档没有目录", Toast.LENGTH_SHORT).show();
			return;
		}
		String[] titles = new String[outline.size()];
		for (int i = 0; i < titles.length; i++) {
			// Each title is indented by two spaces per outline level, e.g. level 2 gives four
			// leading spaces: a new char array is all '\0', which replace turns into spaces.
			titles[i] = new String(new char[outline.get(i).getLevel() * 2]).replace('\0', ' ') + outline.get(i).getTitle();
		}
		new AlertDialog.Builder(this).setTitle("目录").setItems(titles, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The titles were built from this same list in order, so which indexes the chosen
				// entry directly.
				mPDFView.gotoPage(outline.get(which).getPage());
			}
		}).show();
	}

	/**
	 * 选择签章：未指定证书时为本机全部签章（SealRecycleDialog）；指定证书（pSignCertG）时为该证书的签章，
	 * SignType为"1"时用网格（yzqSealListDialog），否则用列表（yzqSealRecycleDialog），单位用户（UserType "1"）可切换个人/单位签章
	 */
	private void chooseSeal() {
		// Dialog type is "0" for unit users (UserType "1") and "1" otherwise.
		String type = "1".equals(mUserType) ? "0" : "1";
		if (mCertG.isEmpty()) {
			// PDFApplication.isRequestOnline is set only when the cached seal list is empty,
			// before the all-seals dialog is built.
			if (PDFApplication.getSealList().isEmpty())
				PDFApplication.isRequestOnline = true;
			SealRecycleDialog dialog = new SealRecycleDialog(this);
			dialog.setOnSealListItemClickListener(new SealRecycleDialog.OnSealListItemClick() {
				public void OnSealClick(IPDFSeal seal) {
					signSeal(seal);
				}
			});
			dialog.show();
		} else if ("1".equals(mSignType)) {
			// The empty list and false are passed as they are; all three dialogs end in signSeal
			// with the picked seal.
			yzqSealListDialog dialog = new yzqSealListDialog(this, new ArrayList<SealAndPwdBean>(), mCertG, type, false);
			dialog.setOnSealListItemClickListener(new yzqSealListDialog.OnSealListItemClick() {
				public void OnSealClick(IPDFSeal seal) {
					signSeal(seal);
				}
			});
			dialog.show();
		} else {
			yzqSealRecycleDialog dialog = new yzqSealRecycleDialog(this, new ArrayList<SealAndPwdBean>(), mCertG, type, false);
			dialog.setOnSealListItemClickListener(new yzqSealRecycleDialog.OnSealListItemClick() {
				public void OnSealClick(IPDFSeal seal) {
					signSeal(seal);
				}
			});
			dialog.show();
		}
	}

	/** 用选中的签章签章：拖动到位置后确定 */
	private void signSeal(IPDFSeal seal) {
		// The bar is shown without the text field; its ok and cancel buttons go to the view to
		// confirm or abandon the drag.
		showSignBar(false);
		// Passing the seal to SignListener is what makes this path broadcast its result.
		mPDFView.signSealByDraggable(seal, null, mSignOk, mSignCancel, new SignListener(seal));
	}

	/** 手写：第一次点击打开手写板，再次点击用手写内容签名 */
	private void write() {
		// Pen strokes take priority over the finger pad toggle. The bitmap is taken before clear,
		// and a null result signs nothing.
		if (mPenWritten) { // 手写笔写在电子墨水手写板上
			mPenWritten = false;
			Bitmap bitmap = mPenPad.checkTransparentSignatureBitmap();
			mPenPad.clear();
			if (bitmap != null)
				signHandwriting(bitmap);
			return;
		}
		// Only the second press uses this page, to reach its write pad.
		MuPDFPageView page = (MuPDFPageView) mPDFView.getmMuPDFReaderView().getDisplayedView();
		if (!mWriting) {
			// First press: add the write pad and flip the static PDFView flags, which signPad
			// later sets back.
			mPDFView.addWritePadImp(this);
			PDFView.isScale = true; // 手写板接收触摸
			PDFView.isScan = false;
			mWriting = true;
			return;
		}
		mWriting = false;
		final SignaturePad pad = page.getWritePad();
		final FingerprintHelper fp = pad.getFpHelper();
		// Without a fingerprint helper, or unless isShutUp is "2", the pad is signed right away.
		if (fp == null || !"2".equals(pad.isShutUp)) {
			signPad(pad);
			return;
		}
		// 有指纹仪时先录指纹：指纹画在手写内容上，录完再签名
		FingerprintHelper.cancle = false;
		pad.setFingerState(true);
		fp.mhandler.sendEmptyMessage(FingerprintHelper.DRAW_BEFORE);
		// getFp runs on a worker thread, and the result comes back through runOnUiThread before
		// the pad is touched. If no fingerprint is returned, the finger state is cleared and
		// nothing is signed; mWriting is already false, so the next press reopens the pad.
		new Thread(new Runnable() {
			public void run() {
				final boolean taken = fp.getFp() != null;
				runOnUiThread(new Runnable() {
					public void run() {
						pad.setFingerState(false);
						if (taken)
							signPad(pad);
					}
				});
			}
		}).start();
	}

	private void signPad(SignaturePad pad) {
		// The bitmap is taken before the pad is hidden, and the flags are set opposite to the
		// values the first write() press gave them.
		Bitmap bitmap = pad.getTransparentSignatureBitmap(true);
		pad.setVisibility(View.GONE);
		PDFView.isScale = false;
		PDFView.isScan = true;
		signHandwriting(bitmap);
	}

	/** 用手写图片签名（手写板完成后） */
	public void signHandwriting(Bitmap bitmap) {
		// A null cert means signCert already showed a toast, so nothing is signed.
		PDFCert cert = signCert();
		if (cert == null)
			return;
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect; the bytes are then
		// Base64-encoded into the picture field.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		PDFSign sign = new PDFSign();
		sign.setVersion(1);
		sign.setAuthType(1);
		sign.setCert(cert);
		sign.setCertName(cert.getCertCommonName());
		sign.setPictureType("png");
		sign.setPicture(new String(Base64.encode(png.toByteArray())));
		sign.setHaveAutograph();
		// Pixels are converted to millimetres with PIXELS_PER_MM (about 3.424), e.g. a 342 px wide
		// image gives 342 / 3.424 ≈ 99.9, rounded to 100 mm.
		sign.setWidth(Math.round(bitmap.getWidth() / PIXELS_PER_MM));
		sign.setHeight(Math.round(bitmap.getHeight() / PIXELS_PER_MM));
		showSignBar(false);
		// The bitmap and its pixel size go to the view for dragging; SignListener gets no seal, so
		// no result broadcast is sent.
		mPDFView.signSealByDraggable(sign, bitmap, bitmap.getWidth(), bitmap.getHeight(), null, mSignOk, mSignCancel,
				new SignListener(null));
	}

	private void signText() {
		String text = mSignText.getText().toString().trim();
		// An empty field opens the sign bar with the text box, so the first press collects input
		// and a later press signs it.
		if (text.isEmpty()) {
			showSignBar(true);
			Toast.makeText(this, "请输入签批内容", Toast.LENGTH_SHORT).show();
			return;
		}
		PDFCert cert = signCert();
		if (cert == null)
			return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(40);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// The bitmap is the measured text width plus 8 and the font's line height plus 8. Because
		// ascent is negative, drawing at 4 - ascent puts the text 4 px below the top and 4 px from
		// the left edge.
		Bitmap bitmap = Bitmap.createBitmap((int) paint.measureText(text) + 8, (int) (fm.descent - fm.ascent) + 8, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawText(text, 4, 4 - fm.ascent, paint);
		mSignText.setText("");
		showSignBar(false);
		mPDFView.signTextByDraggable(null, cert, mSignOk, mSignCancel, bitmap, "", "", new SignListener(null));
	}

	/** 签名证书：启动参数指定的证书，否则第一个证书 */
	private PDFCert signCert() {
		try {
			// Certs are loaded on first need; a load failure is shown and yields null.
			if (PDFApplication.getCertList().isEmpty())
				PDFApplication.loadCerts();
		} catch (PDFException e) {
			Toast.makeText(this, e.getErrorMessage(), Toast.LENGTH_SHORT).show();
			return null;
		}
		// A pSignCertG that is not found among the certs falls back to the first cert, the same as
		// when none was given.
		PDFCert cert = mCertG.isEmpty() ? null : PDFApplication.getCert(mCertG);
		List<IPDFCert> certs = PDFApplication.getCertList();
		if (cert == null && !certs.isEmpty())
			cert = (PDFCert) certs.get(0);
		if (cert == null)
			Toast.makeText(this, "本设备还未安装任何证书, 请安装证书后重试", Toast.LENGTH_SHORT).show();
		return cert;
	}

	private void showSignBar(boolean withText) {
		mSignBar.setVisibility(View.VISIBLE);
		mSignText.setVisibility(withText ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shared by all signing paths. Every outcome hides the sign bar, and only success or failure
	 * with a seal broadcasts a result.
	 */
	private class SignListener implements IPDFSignListener {
		private final IPDFSeal mSeal;

		SignListener(IPDFSeal seal) {
			mSeal = seal;
		}

		public void onSignPre() {
		}

		public void onSignSuccess() {
			mSignBar.setVisibility(View.GONE);
			Toast.makeText(PDFViewActivity.this, "签章成功", Toast.LENGTH_SHORT).show();
			// "0" marks success and "1" failure; cancel sends nothing.
			sendSignResult("0");
		}

		public void onSignFailed(PDFException result) {
			mSignBar.setVisibility(View.GONE);
			Toast.makeText(PDFViewActivity.this, result.getErrorMessage(), Toast.LENGTH_LONG).show();
			sendSignResult("1");
		}

		public void onSignCancle() {
			mSignBar.setVisibility(View.GONE);
		}

		private void sendSignResult(String signResult) {
			if (mSeal == null)
				return;
			Intent intent = new Intent("com.yizhengqian.qianzhang");
			intent.putExtra("sealSN", mSeal.getSerialNumber());
			intent.putExtra("signResult", signResult);
			// Only the file name, not the full path, is sent with the seal serial number.
			intent.putExtra("pdfName", new File(mFilePath).getName());
			sendBroadcast(intent);
		}
	}

	private void verifyAll() {
		// All signatures are verified first, and the list is read from PDFSealVerifier only once
		// the view reports finish.
		mPDFView.verifySignature(new IPDFVerifyListener() {
			public void onVerifyPre() {
			}

			public void onVerifyFinish() {
				showSignatures();
			}
		});
	}

	private void showSignatures() {
		final List<IPDFSignature> list = PDFSealVerifier.getInstance(this).getSignatureSortList();
		if (list.isEmpty()) {
			Toast.makeText(this, "文档中没有签章", Toast.LENGTH_SHORT).show();
			return;
		}
		String[] rows = new String[list.size()];
		for (int i = 0; i < rows.length; i++) {
			// Rows are numbered from the signature's zero-based sequence, e.g. sequence 0 shows as
			// 1.
			rows[i] = (list.get(i).getSequence() + 1) + ". " + signer(list.get(i)) + "：" + list.get(i).getVerifyStatus().mMessage;
		}
		new AlertDialog.Builder(this).setTitle("签章验证").setItems(rows, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showDetail(list.get(which));
			}
		}).show();
	}

	private static String signer(IPDFSignature signature) {
		// AuthType 0 is named by its seal, and any other type by its certificate's common name.
		return signature.getAuthType() == 0 ? signature.getPDFSeal().getName() : signature.getPDFCert().getCertCommonName();
	}

	/** 验证单个签章并显示详细结果 */
	private void showDetail(final IPDFSignature signature) {
		// The single-signature check runs on a background thread; the dialog is built in
		// onPostExecute, on the UI thread.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				mPDFView.verifySignature(signature);
				return null;
			}

			protected void onPostExecute(Void result) {
				StringBuilder sb = new StringBuilder();
				sb.append("签章人：").append(signature.getPDFCert().getCertCommonName()).append('\n');
				sb.append("签名时间：").append(signature.getSignTime()).append('\n');
				sb.append("文档：").append(signature.getDocumentName()).append('\n');
				// Walks every type value from VERIFY_TYPE_CERT through VERIFY_TYPE_DOCUMENT
				// inclusive and lists each status item.
				for (int type = IPDFSignature.VERIFY_TYPE_CERT; type <= IPDFSignature.VERIFY_TYPE_DOCUMENT; type++) {
					for (IPDFSignature.Status status : signature.getVerifyTypeStatus(type)) {
						sb.append(status.mItem).append(": ").append(status.mMessage).append('\n');
					}
				}
				new AlertDialog.Builder(PDFViewActivity.this).setTitle(signer(signature) + "：" + signature.getVerifyStatus().mMessage)
						.setMessage(sb.toString()).setPositiveButton("确定", null).show();
			}
		}.execute();
	}

	/** 手写笔设备：页面绘制完成后在阅读视图上铺一层电子墨水手写板，笔迹由手写按钮签名 */
	@Override
	public void onPDFWriteon() {
		runOnUiThread(new Runnable() {
			public void run() {
				// At most one pen pad is added. A LinkageError leaves mPenPad null, so a later
				// callback tries again.
				if (mPenPad != null)
					return;
				try {
					mPenPad = new SignaturePadP(PDFViewActivity.this);
				} catch (LinkageError e) { // 没有手写板的本地库
					return;
				}
				mPenPad.setListener(new Scrawl.HandwritingEventListener() {
					public int onStrokeStart(MotionEvent event) {
						// The first stroke arms write() to sign the pen strokes on its next press.
						mPenWritten = true;
						return 0;
					}

					public int onPenMove(MotionEvent event) {
						return 0;
					}

					public int onStrokeEnd(StrokesRenderer stroke) {
						return 0;
					}
				});
				// The pad fills the whole view, layered over the page.
				mPDFView.addView(mPenPad, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));
			}
		});
	}

	@Override
	public void onPDFDocPageMoveProgress(int page, int count) {
		if (mPageText != null)
			showPage(page, count);
	}

	@Override
	public void onPDFTapDocMainArea() {
	}

	@Override
	public void onPDFTapSignatureArea(IPDFSignature signature, float x, float y) {
	}

	@Override
	public void onPDFDocMotion() {
	}

	@Override
	public void onPDFDocLongPress(int x, int y) {
	}

	@Override
	public void onPDFMenuClickVerifySignature(IPDFSignature signature) {
		// The detail screen gets the signature's page and index, not the object itself.
		startActivity(new Intent(this, PDFSignatureDetailActivity.class).putExtra(PDFSignatureDetailActivity.PAGE, signature.getPage())
				.putExtra(PDFSignatureDetailActivity.INDEX, signature.getIndex()));
	}

	@Override
	public void onPDFMenuClickDeleteSignature(IPDFSignature signature) {
		mPDFView.deleteSignature(signature, new IPDFDeleteListener() {
			public void onDeleteSuccess() {
				Toast.makeText(PDFViewActivity.this, "签章已撤销", Toast.LENGTH_SHORT).show();
				// The file is reopened after a deletion, so the view reloads the changed document.
				mPDFView.reOpenFile(mFilePath);
			}

			public void onDeleteFailed(PDFException result) {
				Toast.makeText(PDFViewActivity.this, result.getErrorMessage(), Toast.LENGTH_LONG).show();
			}

			public void onDeleteCancel() {
			}
		});
	}
}
