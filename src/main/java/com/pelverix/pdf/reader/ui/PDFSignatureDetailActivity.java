/*
 * Shows the verification result for one signature or seal chosen by the page and index passed in
 * the launching intent. initView starts an AsyncTask that fetches the signature from
 * PDFSealVerifier and verifies it off the UI thread, then fills the summary views and the catalog
 * list on the UI thread. The catalog has one row per verification category, and tapping a row
 * refills the item and info lists and scrolls ScrollLayout to the detail screen. The back key
 * first returns to the catalog screen and only then closes the activity. Both list adapters wrap
 * plain lists of AdapterItem rows.
 */
package com.pelverix.pdf.reader.ui;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasadex.pdf.seal.IPDFCert;
import com.quasadex.pdf.seal.IPDFSignature;
import com.quasadex.pdf.seal.verify.PDFSealVerifier;
import com.pelverix.pdf.reader.R;
import com.pelverix.pdf.reader.base.BaseActivity;
import com.pelverix.pdf.reader.widget.ScrollLayout;

import java.util.ArrayList;
import java.util.List;

public class PDFSignatureDetailActivity extends BaseActivity {
	
	/**
	 * Intent extra keys. Both must be present, because initView treats a missing extra (default
	 * -1) on either one as invalid and never starts verification.
	 */
	public static final String PAGE = "PAGE";
	public static final String INDEX = "INDEX";

	private EmptyLayout mLoadingLayout;
	private View mDetailLayout;
	private int mPage, mIndex;
	private IPDFSignature mSealSignature = null;

	private TextView mSignatureVerifyTitle = null;

	/**
	 * Screen indices are passed straight to ScrollLayout.scrollToScreen. mCurrentScreen records
	 * which screen is showing, so onBackPressed can step back from detail to catalog before
	 * leaving.
	 */
	private static final int SCREEN_CATALOG = 0;
	private static final int SCREEN_DETAIL = 1;
	private int mCurrentScreen = SCREEN_CATALOG;
	private ScrollLayout mScrollLayout = null;
	private ListView mCatalogListView = null;
	private ListView mCatalogItemListView = null;
	private ListView mVerifyInfoListView = null;
	private TextView mSignatureVerifyInfoTitle = null;

	/**
	 * The catalog adapter holds one row per category and is filled once. The item and info
	 * adapters are cleared and refilled by whichever displaySignatureVerifyDetail method handles
	 * the tapped category.
	 */
	private VerifyItemAdapter mCatalogListAdapter = null;
	private VerifyItemAdapter mCatalogItemListAdapter = null;
	private VerifyInfoAdapter mVerifyInfoListAdapter = null;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_signature_detail;
	}

	@Override
	protected boolean hasBackButton() {
		return true;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onBeforeSetContentLayout() {
		super.onBeforeSetContentLayout();
	}

	@Override
	public void initView() {
		setTitle("签名验证详细信息");
		mLoadingLayout = (EmptyLayout) findViewById(R.id.loading_layout_signature_detail);
		mDetailLayout = (View) findViewById(R.id.rl_signature_detail);

		mSignatureVerifyTitle = (TextView) findViewById(R.id.tv_signature_detail_verify_title);
		mSignatureVerifyTitle.setText("签字/印章验证信息");

		mScrollLayout = (ScrollLayout) findViewById(R.id.scrolllayout_signature_detail);
		mCatalogListView = (ListView) findViewById(R.id.lv_signature_detail_catalog);
		mCatalogItemListView = (ListView) findViewById(R.id.lv_signature_detail_catalog_item);
		mVerifyInfoListView = (ListView) findViewById(R.id.lv_signature_detail_information_list);
		mSignatureVerifyInfoTitle = (TextView) findViewById(R.id.tv_signature_detail_parser_title);

		// getIntExtra returns -1 when an extra is absent, so -1 in either value sends control to
		// the error branch below.
		mPage = getIntent().getIntExtra(PAGE, -1);
		mIndex = getIntent().getIntExtra(INDEX, -1);
		if (-1 != mPage && -1 != mIndex) {
			// 提交验证任务
			AsyncTask<Void, Void, Void> verifyTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					// 验证签名
					PDFSealVerifier sealVerifier = PDFSealVerifier.getInstance(getBaseContext());
					// Runs on a background thread. The signature is kept in a field so that
					// onPostExecute, which runs on the UI thread after this returns, and the later
					// click handlers can read it.
					mSealSignature = sealVerifier.getSignature(mPage, mIndex);
					mSealSignature.verifySignature();
					return null;
				}

				// Hides the detail panel while the loading layout shows progress text, so no
				// half-filled views appear during verification.
				protected void onPreExecute() {
					mLoadingLayout.setNoDataContent("正在验证签字/印章...");
					mLoadingLayout.setErrorType(2);
					mDetailLayout.setVisibility(View.GONE);
				};

				protected void onPostExecute(Void result) {
					mLoadingLayout.setErrorType(4);
					mDetailLayout.setVisibility(View.VISIBLE);

					// Status lists 0 to 4 feed catalog types 0 to 4 in the same order:
					// certificate, seal, signature, timestamp, document. They must be assigned
					// here, before displaySignatureVerifyType reads them at the end of this
					// method.
					mSignatureVerifyStatusCert = mSealSignature
							.getVerifyTypeStatus(0);
					mSignatureVerifyStatusSeal = mSealSignature
							.getVerifyTypeStatus(1);
					mSignatureVerifyStatusSignature = mSealSignature
							.getVerifyTypeStatus(2);
					mSignatureVerifyStatusTimeStamp = mSealSignature
							.getVerifyTypeStatus(3);
					mSignatureVerifyStatusDoc = mSealSignature.getVerifyTypeStatus(4);

					// seal_text starts empty, so an auth type other than 0, 1 or 2 leaves the
					// label blank and the image unchanged. Only type 0 reads getPDFSeal. Below, an
					// overall status of 1 shows the intact text in #008000; any other status shows
					// the library's own message in #d74a3c.
					String seal_text = "";
					// 签章图片显示
					switch (mSealSignature.getAuthType()) {
					case 0:
						seal_text = "电子印章:" + mSealSignature.getPDFSeal().getName();
						((ImageView) findViewById(R.id.iv_signature_detail_seal_image))
								.setImageResource(R.drawable.icon_verify_person);
						break;
					case 1:
						seal_text = "手写签字";
						((ImageView) findViewById(R.id.iv_signature_detail_seal_image))
								.setImageResource(R.drawable.icon_verify_pen);
						break;
					case 2:
						seal_text = "文字签批";
						((ImageView) findViewById(R.id.iv_signature_detail_seal_image))
								.setImageResource(R.drawable.text_add);
						break;
					}
					((TextView) findViewById(R.id.tv_signature_detail_seal_text)).setText(seal_text);

					// 概要设置
					if (1 == mSealSignature.getVerifyStatus().mStatus) {
						((TextView) findViewById(R.id.tv_signature_detail_overview)).setText("验证文档完好无损");
						((TextView) findViewById(R.id.tv_signature_detail_overview)).setTextColor(Color.parseColor("#008000"));
					} else {
						((TextView) findViewById(R.id.tv_signature_detail_overview)).setText(mSealSignature.getVerifyStatus().mMessage);
						((TextView) findViewById(R.id.tv_signature_detail_overview)).setTextColor(Color.parseColor("#d74a3c"));
					}

					// 验证信息显示
					PDFSignatureDetailActivity.this.displaySignatureVerifyType();
				};

			};
			// execute runs onPreExecute, then doInBackground, then onPostExecute, in that order.
			verifyTask.execute();
		} else {
			// With a bad page or index, the loading layout stays up with this error text and the
			// detail panel is never filled.
			mLoadingLayout.setNoDataContent("无效的页面和签名索引");
			mLoadingLayout.setErrorType(0);
		}
	}

	@Override
	public void initData() {

	}

	/**
	 * Creates fresh adapters, adds the catalog rows, and wires catalog taps to the matching detail
	 * method. It is called once, after the status lists are set.
	 */
	private void displaySignatureVerifyType() {
		mCatalogListAdapter = new VerifyItemAdapter();
		mCatalogListView.setAdapter(mCatalogListAdapter);

		mCatalogItemListAdapter = new VerifyItemAdapter();
		mCatalogItemListView.setAdapter(mCatalogItemListAdapter);

		mVerifyInfoListAdapter = new VerifyInfoAdapter();
		mVerifyInfoListView.setAdapter(mVerifyInfoListAdapter);

		// The seal row is added only for auth type 0, so list positions and catalog types can
		// differ. For example, with auth type 1, position 1 holds type 2. The click handler
		// therefore switches on item.type, not on position.
		mCatalogListAdapter.addItem(getSignatureVerifyCatalog("数字证书验证", mSignatureVerifyStatusCert,
				0));
		if (mSealSignature.getAuthType() == 0) {
			mCatalogListAdapter.addItem(getSignatureVerifyCatalog("电子印章验证", mSignatureVerifyStatusSeal,
					1));
		}
		mCatalogListAdapter.addItem(getSignatureVerifyCatalog("电子签字验证", mSignatureVerifyStatusSignature,
				2));
		mCatalogListAdapter.addItem(getSignatureVerifyCatalog("时间戳验证", mSignatureVerifyStatusTimeStamp,
				3));
		mCatalogListAdapter.addItem(getSignatureVerifyCatalog("文档状态验证", mSignatureVerifyStatusDoc,
				4));

		mCatalogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the stored type rather than the position, because the seal row may be
				// absent.
				AdapterItem item = (AdapterItem) mCatalogListAdapter.getItem(position);
				switch (item.type) {
				case 0:
					PDFSignatureDetailActivity.this.displaySignatureVerifyDetailCert();
					break;
				case 1:
					if (mSealSignature.getAuthType() == 0) {
						PDFSignatureDetailActivity.this.displaySignatureVerifyDetailSeal();
					}
					break;
				case 2:
					PDFSignatureDetailActivity.this.displaySignatureVerifyDetailSignature();
					break;
				// The timestamp detail opens only when its status list has entries. Otherwise the
				// tap does nothing and the catalog row's message is all the user sees.
				case 3:
					if (null != mSignatureVerifyStatusTimeStamp && 0 != mSignatureVerifyStatusTimeStamp.size())
						PDFSignatureDetailActivity.this.displaySignatureVerifyDetailTimestamp();
					break;
				case 4:
					PDFSignatureDetailActivity.this.displaySignatureVerifyDetailDoc();
					break;
				}
			}
		});
	}

	/**
	 * Set in onPostExecute and read both by the catalog builder and by the detail methods, which
	 * iterate them.
	 */
	List<IPDFSignature.Status> mSignatureVerifyStatusCert;
	List<IPDFSignature.Status> mSignatureVerifyStatusSeal;
	List<IPDFSignature.Status> mSignatureVerifyStatusSignature;
	List<IPDFSignature.Status> mSignatureVerifyStatusTimeStamp;
	List<IPDFSignature.Status> mSignatureVerifyStatusDoc;

	/**
	 * Shows the certificate category. Like every detail method, it clears both detail adapters
	 * first so rows from an earlier category don't pile up, then switches to the detail screen.
	 */
	private void displaySignatureVerifyDetailCert() {
		mCatalogItemListAdapter.clear();
		mVerifyInfoListAdapter.clear();

		mCurrentScreen = SCREEN_DETAIL;
		mScrollLayout.scrollToScreen(mCurrentScreen);

		mSignatureVerifyTitle.setText("签名证书验证详细信息");

		// Each status becomes one detail row, titled by looking up status.mItem in the item-text
		// table.
		for (IPDFSignature.Status status : mSignatureVerifyStatusCert) {
			int verifyItem = status.mItem;
			mCatalogItemListAdapter.addItem(getSignatureVerifyDetailItem(getSignatureVerifyItemText(verifyItem), status));
		}
		// 签名验证信息显示
		mSignatureVerifyInfoTitle.setText("点击查看证书信息");
		// The info title acts as a link here. Each detail method sets or clears this listener, so
		// a tap always matches the category currently shown.
		mSignatureVerifyInfoTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The certificate is not opened when the overall verify status is 0 or 3
				if (0 != mSealSignature.getVerifyStatus().mStatus
						&& 3 != mSealSignature.getVerifyStatus().mStatus) {
					// getPDFCert may return null; in that case the tap does nothing.
					IPDFCert pdfCert = mSealSignature.getPDFCert();
					if (null != pdfCert) {
						CertDetailActivity.startCertActivity(PDFSignatureDetailActivity.this, pdfCert, false);
					}
				}
			}
		});
	}

	/**
	 * Reached only for auth type 0, because the click handler checks that before calling it;
	 * getPDFSeal is then read without a null check. It also clears the title's click listener left
	 * by the certificate or timestamp screen.
	 */
	private void displaySignatureVerifyDetailSeal() {
		mCatalogItemListAdapter.clear();
		mVerifyInfoListAdapter.clear();

		mCurrentScreen = SCREEN_DETAIL;
		mScrollLayout.scrollToScreen(mCurrentScreen);

		mSignatureVerifyTitle.setText("签字/印章验证详细信息");

		for (IPDFSignature.Status status : mSignatureVerifyStatusSeal) {
			int verifyItem = status.mItem;
			mCatalogItemListAdapter.addItem(getSignatureVerifyDetailItem(getSignatureVerifyItemText(verifyItem), status));
		}
		// 签名验证信息显示
		mSignatureVerifyInfoTitle.setOnClickListener(null);
		mSignatureVerifyInfoTitle.setText("签字/印章详细信息");
		// Info rows pass type -1 and a null color, so their message text is dark gray.
		mVerifyInfoListAdapter.addItem(new AdapterItem("印章名称", mSealSignature.getPDFSeal().getName(), -1, null));
		mVerifyInfoListAdapter.addItem(new AdapterItem("印章类型", mSealSignature.getPDFSeal().getEdition() + " "
				+ mSealSignature.getPDFSeal().getType(), -1, null));
		mVerifyInfoListAdapter.addItem(new AdapterItem("印章有效期", mSealSignature.getPDFSeal().getValidDateSimply(), -1, null));
		mVerifyInfoListAdapter.addItem(new AdapterItem("印章签发者", mSealSignature.getPDFSeal().getIssuerName(), -1, null));
		mVerifyInfoListAdapter.addItem(new AdapterItem("印章签发时间", mSealSignature.getPDFSeal().getIssueDate(), -1, null));
		mVerifyInfoListAdapter.addItem(new AdapterItem("印章持有人", mSealSignature.getPDFSeal().getHolder(), -1, null));
		mVerifyInfoListAdapter.addItem(new AdapterItem("印章用户", mSealSignature.getPDFSeal().getUser(), -1, null));
		// getSequence is zero-based and shown one-based: sequence 0 displays as 第1个.
		mVerifyInfoListAdapter.addItem(new AdapterItem("印章说明", String.format("这是第%d个签字/印章", mSealSignature.getSequence() + 1),
				-1, null));
		mVerifyInfoListAdapter.addItem(new AdapterItem("印章签名时间", mSealSignature.getSignTime(), -1, null));
	}

	/**
	 * Shows the signature category, with info rows describing the client host that produced the
	 * signature.
	 */
	private void displaySignatureVerifyDetailSignature() {
		mCatalogItemListAdapter.clear();
		mVerifyInfoListAdapter.clear();

		mCurrentScreen = SCREEN_DETAIL;
		mScrollLayout.scrollToScreen(mCurrentScreen);

		mSignatureVerifyTitle.setText("签名验证详细信息");

		for (IPDFSignature.Status status : mSignatureVerifyStatusSignature) {
			int verifyItem = status.mItem;
			mCatalogItemListAdapter.addItem(getSignatureVerifyDetailItem(getSignatureVerifyItemText(verifyItem), status));
		}

		mSignatureVerifyInfoTitle.setOnClickListener(null);
		mSignatureVerifyInfoTitle.setText("签字/印章客户端信息");

		// Name and version are joined with " V", so name "Reader" with version "2.0" reads "Reader
		// V2.0".
		mVerifyInfoListAdapter.addItem(new AdapterItem("客户端程序信息", mSealSignature.getHostAppName() + " V"
				+ mSealSignature.getHostAppVersion(), -1, null));
		mVerifyInfoListAdapter.addItem(new AdapterItem("客户端主机信息", mSealSignature.getHostComputerName(), -1, null));
		mVerifyInfoListAdapter.addItem(new AdapterItem("客户端主机MAC地址", mSealSignature.getHostMac(), -1, null));
		mVerifyInfoListAdapter.addItem(new AdapterItem("客户端主机IP地址", mSealSignature.getHostIP(), -1, null));
	}

	/**
	 * Only called when the timestamp status list is non-empty. The info title opens the timestamp
	 * certificate rather than the signing certificate.
	 */
	private void displaySignatureVerifyDetailTimestamp() {
		mCatalogItemListAdapter.clear();
		mVerifyInfoListAdapter.clear();

		mCurrentScreen = SCREEN_DETAIL;
		mScrollLayout.scrollToScreen(mCurrentScreen);

		mSignatureVerifyTitle.setText("签名时间戳验证详细信息");

		for (IPDFSignature.Status status : mSignatureVerifyStatusTimeStamp) {
			int verifyItem = status.mItem;
			mCatalogItemListAdapter.addItem(getSignatureVerifyDetailItem(getSignatureVerifyItemText(verifyItem), status));
		}
		// 签名验证信息显示
		mSignatureVerifyInfoTitle.setText("点击查看时间戳证书信息");
		mSignatureVerifyInfoTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The certificate is not opened when the overall verify status is 0 or 3
				if (0 != mSealSignature.getVerifyStatus().mStatus
						&& 3 != mSealSignature.getVerifyStatus().mStatus) {
					// Same status gate as the certificate screen, but reads the timestamp's own
					// certificate.
					IPDFCert pdfCert = mSealSignature.getTimeStampCert();
					if (null != pdfCert) {
						CertDetailActivity.startCertActivity(PDFSignatureDetailActivity.this, pdfCert, false);
					}
				}
			}
		});
	}

	/**
	 * Shows the document category; the info list holds just the signed document's name.
	 */
	private void displaySignatureVerifyDetailDoc() {
		mCatalogItemListAdapter.clear();
		mVerifyInfoListAdapter.clear();

		mCurrentScreen = SCREEN_DETAIL;
		mScrollLayout.scrollToScreen(mCurrentScreen);

		mSignatureVerifyTitle.setText("签名文档验证详细信息");

		for (IPDFSignature.Status status : mSignatureVerifyStatusDoc) {
			int verifyItem = status.mItem;
			mCatalogItemListAdapter.addItem(getSignatureVerifyDetailItem(getSignatureVerifyItemText(verifyItem), status));
		}
		// 签名验证信息显示
		mSignatureVerifyInfoTitle.setOnClickListener(null);
		mSignatureVerifyInfoTitle.setText("文档信息");

		mVerifyInfoListAdapter.addItem(new AdapterItem("被签名文档名称", mSealSignature.getDocumentName(), -1, null));
	}

	/**
	 * status.mItem indexes this 15-entry table directly, so it must lie in 0..14. The table is
	 * rebuilt on every call.
	 */
	private String getSignatureVerifyItemText(int verifyItem) {
		String[] itemTextArr = new String[] { "用户证书验证状态", "签字/印章的签名验证结果", "签字/印章的签名摘要验证结果", "签字/印章的签发者证书验证结果",
				"签字/印章的状态验证结果", "签字/印章有效时间验证结果", "签字/印章与证书绑定状态", "签字/印章类型与软件版本一致性", "签名结果验证", "签名结果的摘要验证",
				"时间戳证书验证", "时间戳摘与原文匹配状态", "时间戳签名验证", "时间戳状态验证", "文档状态验证", };
		return itemTextArr[verifyItem];
	}

	@Override
	public void onBackPressed() {
		// From a detail screen, back returns to the catalog and restores its title. Only on the
		// catalog screen does the default handling close the activity.
		if (mCurrentScreen != SCREEN_CATALOG) {
			mScrollLayout.scrollToScreen(SCREEN_CATALOG);
			mCurrentScreen = SCREEN_CATALOG;
			mSignatureVerifyTitle.setText("签字/印章验证信息");
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Backs the key/value info list. Each change calls notifyDataSetChanged at once, so the
	 * ListView redraws after every add or clear.
	 */
	private class VerifyInfoAdapter extends BaseAdapter {

		private List<AdapterItem> mItems = new ArrayList<AdapterItem>();

		public VerifyInfoAdapter() {
		}

		public void clear() {
			mItems.clear();
			notifyDataSetChanged();
		}

		public void addItem(AdapterItem item) {
			mItems.add(item);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = mInflater.inflate(R.layout.list_cell_signature_verify_info, null);
			TextView title = (TextView) v.findViewById(R.id.tv_signature_verify_info_title);
			TextView message = (TextView) v.findViewById(R.id.tv_signature_verify_info_message);
			title.setText(mItems.get(position).title);
			message.setText(mItems.get(position).message);
			message.setTextColor(mItems.get(position).messageColor);
			return v;
		}
	}

	/**
	 * Serves both the catalog list and the detail item list; rows differ only in whether the more
	 * arrow stays visible.
	 */
	private class VerifyItemAdapter extends BaseAdapter {

		private List<AdapterItem> mItems = new ArrayList<AdapterItem>();

		public VerifyItemAdapter() {
		}

		public void clear() {
			mItems.clear();
			notifyDataSetChanged();
		}

		public void addItem(AdapterItem item) {
			mItems.add(item);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = LayoutInflater.from(PDFSignatureDetailActivity.this)
					.inflate(R.layout.list_cell_signature_verify_item, null);
			TextView title = (TextView) v.findViewById(R.id.tv_signature_verify_title);
			TextView message = (TextView) v.findViewById(R.id.tv_signature_verify_message);
			title.setText(mItems.get(position).title);
			message.setText(mItems.get(position).message);
			message.setTextColor(mItems.get(position).messageColor);
			// Detail rows carry type -1 and hide the arrow. Catalog rows keep it because tapping
			// them opens a detail screen. Each row is freshly inflated, so the arrow starts at the
			// layout default.
			if (-1 == mItems.get(position).type) {
				v.findViewById(R.id.iv_signature_verify_more).setVisibility(View.INVISIBLE);
			}
			return v;
		}
	}

	/**
	 * Row model shared by both adapters. type holds the catalog index for catalog rows and -1 for
	 * detail and info rows.
	 */
	private class AdapterItem {
		public String title;
		public String message;
		public int type;
		public int messageColor;

		public AdapterItem(String t, String m, int tp, String msgColor) {
			this.title = t;
			this.message = m;
			this.type = tp;
			// A null color string falls back to Color.DKGRAY. Otherwise Color.parseColor is used,
			// which throws IllegalArgumentException on an unparsable string.
			if (null != msgColor) {
				messageColor = Color.parseColor(msgColor);
			} else {
				messageColor = Color.DKGRAY;
			}
		}
	}

	/**
	 * Builds one catalog row whose type is the Catalog argument; the click handler later
	 * dispatches on that value.
	 */
	private AdapterItem getSignatureVerifyCatalog(String title, List<IPDFSignature.Status> statusList, int Catalog) {

		// 这里需要加一个时间戳判断，没有使用时间戳给出一个特殊提示
		if ((3 == Catalog) && (null == mSealSignature.getTimeStamp())) {
			// This check comes before the empty-list check, so catalog 3 with no timestamp shows
			// this text even when its status list has entries.
			return new AdapterItem(title, "签名未使用时间戳", Catalog, "#000000");
		} else if (null == statusList || 0 == statusList.size()) {
			return new AdapterItem(title, "未验证该项", Catalog, "#000000");
		} else {
			// 这里并未处理多个问题情况
			for (IPDFSignature.Status status : statusList) {
				// The first status other than 1 decides the row. For example, statuses [1, 0 "A",
				// 2 "B"] give message "A" in #d74a3c. If every status is 1, the loop finishes and
				// the row reads 验证通过.
				if (1 != status.mStatus) {
					return new AdapterItem(title, status.mMessage, Catalog, "#d74a3c");
				}
			}
			return new AdapterItem(title, "验证通过", Catalog, "#008000");
		}
	}

	/**
	 * Builds one detail row with type -1. A null status shows 未验证该项, status 1 shows 验证通过, and any
	 * other status shows its own message.
	 */
	private AdapterItem getSignatureVerifyDetailItem(String title, IPDFSignature.Status status) {
		if (null == status) {
			return new AdapterItem(title, "未验证该项", -1, "#000000");
		} else if (1 != status.mStatus) {
			return new AdapterItem(title, status.mMessage, -1, "#d74a3c");
		} else {
			return new AdapterItem(title, "验证通过", -1, "#008000");
		}
	}

}
