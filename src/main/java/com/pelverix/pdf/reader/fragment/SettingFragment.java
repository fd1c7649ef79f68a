/*
 * Builds a settings screen for PDF sealing options: a default public certificate, a fingerprint
 * capture count, stamp time display, a timestamp server, handwriting flags, the seal server
 * address and screen orientation. Values are read from the shared IPDFConfig that PDFApplication
 * supplies, shown in the views, and written back by click handlers and small inner dialogs that
 * share the fragment's fields. On creation the time display and timestamp section is hidden while
 * a background task loads server configuration (only for seal edition 2), and it is shown again
 * only when that load succeeds. Time display fonts can be downloaded from a base derived from the
 * seal server URL into external storage, where the font picker looks for them.
 */
package com.pelverix.pdf.reader.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.pki.CertDateVerifyException;
import com.quasadex.pdf.seal.IPDFCert;
import com.quasadex.pdf.seal.IPDFConfig;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFException;
import com.quasadex.pdf.seal.TimeShowUtil;
import com.quasadex.pdf.seal.global.PDFCert;
import com.pelverix.pdf.reader.MainActivity;
import com.pelverix.pdf.reader.R;
import com.pelverix.pdf.reader.base.BaseFragment;
import com.pelverix.pdf.reader.beans.FontSelectBean;
import com.pelverix.pdf.reader.ui.dialog.CommonDialog;
import com.pelverix.pdf.reader.ui.dialog.FontDownAdapter;
import com.pelverix.pdf.reader.ui.dialog.ProgressButton;
import com.pelverix.pdf.reader.widget.togglebutton.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Also serves as the FontDownAdapter inner-item listener, so download buttons inside font list
 * rows call back into itemClick in this fragment.
 */
public class SettingFragment extends BaseFragment implements FontDownAdapter.InnerItemOnclickListener {
    /**
     * Text written into the timestamp URL view when the timestamp toggle is switched off from the
     * toggle itself, in ToggleEditDialog.toggleChange.
     */
    private static final String TIME_STAMP_DISABLE_URL = "当前使用本地系统时间盖章";
    private static final String SVS_DISABLE_URL = "当前使用本地证书链验证";

    private View mView = null;
    /**
     * Shared configuration, set in initData. Every handler reads and writes it, so it must be set
     * before any listener can fire.
     */
    private IPDFConfig mConfig = null;

    private RelativeLayout mRelativeLayoutPublic = null;
    private ToggleButton mBtnPublicEnable = null;
    private TextView mTvCertAndPwd = null;

    private RelativeLayout mRelativeLayoutFingerprint = null;
    private ToggleButton mBtnFingerprintEnable = null;
    private TextView mTvFingerprintTimes = null;
    private LinearLayout mLlFingerprintTimes = null;


    private ToggleButton mBtnTimeShowEnable = null;
    private ToggleButton mBtnTimeStampEnable = null;
    private ToggleButton mBtnHandWriteEnable = null;
    private ToggleButton mBtnWrittenResizeEnable = null;
    private ToggleButton mBtnWrittenReviewEnable = null;
    private TextView mTvTimeStamp = null;
    private TextView mTvTimeshowFormat = null;
    private TextView mTvTimeshowPosition = null;
    private TextView mTvTimeshowFontName = null;
    private TextView mTvTimeshowFontColor = null;
    private TextView mTvTimeshowFontSize = null;
    private TextView mTvSealServer = null;
    private TextView mTvScreenOrientation = null;
    /**
     * Font picker most recently opened. It is kept in a field so that opening the picker again
     * dismisses one that is still showing.
     */
    SelectFontDialog dialog;
    private OptionItem mItemsPublicCertAndPwd = null;
    private OptionItem mItemsScreenOrientation = null;
    private OptionItem mItemsTimeShowFormat = null;
    private OptionItem mItemsTimeShowPosition = null;
    private OptionItem mItemsTimeShowFontName = null;
    private OptionItem mItemsTimeShowFontColor = null;
    private OptionItem mItemsTimeShowFontSize = null;
    /**
     * One fixed date, captured in initData. It renders the sample text for every time format, so
     * the list entries and the current label produce identical strings and getIndexByText can
     * match them.
     */
    private Date mDate;
    /**
     * Rows behind the font picker. notifyDialog clears and refills this same list, so the adapter
     * built on it sees each rebuild without being recreated.
     */
    private ArrayList<FontSelectBean> lists = new ArrayList<>();
    private FontDownAdapter fontDownAdapter;
    /**
     * Server URL chosen in loadConfig according to seal edition. DownloadTask derives font
     * download addresses from it, so loadConfig must have run before any download starts.
     */
    String sealServerUrl;
    /**
     * Latest font download only. The font picker's cancel button stops this task, and an earlier
     * task whose reference was overwritten can no longer be reached from here.
     */
    AsyncTask<String, Integer, String> downloadTask;

    /**
     * Callback that showFingerTimesDialog and showAddressDialog use to hand the accepted text, or
     * a cancel, back to whoever opened the dialog.
     */
    private interface OnClickOKListener {
        void onClickOK(String edit);

        void onClickCancle();
    }

    /**
     * Pairs display labels with parallel values: mText[i] labels mStringValue[i] or mIntValue[i].
     * Each constructor fills only one of the value arrays, so callers must read the array that
     * matches how the item was built.
     */
    private class OptionItem {
        public String[] mText = null;
        public String[] mStringValue = null;
        public int[] mIntValue = null;
        public int currentIndex = -1;

        public OptionItem(String[] text, int[] value) {
            this.mText = text;
            this.mIntValue = value;
        }

        public OptionItem(String[] text, String[] value) {
            this.mText = text;
            this.mStringValue = value;
        }

        /**
         * Linear scan with no early exit, so with duplicate values the last matching index wins,
         * and -1 means absent. Only valid on items built with string values, because mStringValue
         * is null otherwise.
         */
        public int getIndexByValue(String value) {
            int index = -1;
            for (int i = 0; i < mStringValue.length; i++) {
                if (mStringValue[i].equals(value))
                    index = i;
            }
            return index;
        }

        /**
         * Same scan over int values. For the orientation item {0, 1, 2}, value 2 gives index 2 and
         * value 5 gives -1.
         */
        public int getIndexByValue(int value) {
            int index = -1;
            for (int i = 0; i < mIntValue.length; i++) {
                if (mIntValue[i] == value)
                    index = i;
            }
            return index;
        }
        /**
         * Used by SelectItemDialog to preselect the entry whose label equals the TextView's
         * current text. The result is -1 when no label matches, for example an empty label.
         */
        public int getIndexByText(String text) {
            int index = -1;
            for (int i = 0; i < mText.length; i++) {
                if (mText[i].equals(text))
                    index = i;
            }
            return index;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to container (false). The framework attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        // Stored before initView because several lookups there, and every later helper, search
        // mView rather than the parameter.
        mView = view;
        initView(view);
        // initData must follow initView because loadConfig writes into the views that initView
        // found.
        initData();
        return view;
    }

    @Override
    public void initView(View view) {
        mRelativeLayoutPublic = (RelativeLayout) view.findViewById(R.id.rl_setting_public_enable);
        mBtnPublicEnable = (ToggleButton) view.findViewById(R.id.tb_setting_public_enable);
        mTvCertAndPwd = (TextView) view.findViewById(R.id.tv_settings_public_certAndPwd);

        mRelativeLayoutFingerprint = (RelativeLayout) view.findViewById(R.id.rl_setting_fingerprint_enable);
        mBtnFingerprintEnable = (ToggleButton) view.findViewById(R.id.tb_setting_fingerprint_enable);
        mTvFingerprintTimes = (TextView) view.findViewById(R.id.tv_settings_fingerprint_times);
        mLlFingerprintTimes = (LinearLayout) view.findViewById(R.id.ll_fingerprint_times);

        mBtnTimeShowEnable = (ToggleButton) view.findViewById(R.id.tb_setting_time_show_enable);
        mBtnTimeStampEnable = (ToggleButton) view.findViewById(R.id.tb_setting_time_show_stamp_enable);
        mBtnWrittenResizeEnable = (ToggleButton) view.findViewById(R.id.tb_setting_written_resize_enable);
        mBtnWrittenReviewEnable = (ToggleButton) view.findViewById(R.id.tb_setting_written_resume_scale_enable);
        mTvTimeStamp = (TextView) mView.findViewById(R.id.tv_setting_time_show_stamp_enable);
        mTvTimeshowFormat = (TextView) view.findViewById(R.id.tv_settings_time_show_format);
        mTvTimeshowPosition = (TextView) mView.findViewById(R.id.tv_settings_time_show_font_position);
        mTvTimeshowFontName = (TextView) mView.findViewById(R.id.tv_settings_time_show_font_name);
        mTvTimeshowFontColor = (TextView) mView.findViewById(R.id.tv_settings_time_show_font_color);
        mTvTimeshowFontSize = (TextView) mView.findViewById(R.id.tv_settings_time_show_font_size);
        mTvSealServer = (TextView) mView.findViewById(R.id.tv_settings_seal_server);
        mTvScreenOrientation = (TextView) mView.findViewById(R.id.tv_setting_screen_orientation);
        // Tapping the certificate row opens the picker only while public mode is on. With the
        // toggle off the tap does nothing.
        mView.findViewById(R.id.rl_setting_public_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBtnPublicEnable.isToggleOn()) {
                    showCertList();
                }
            }
        });
        mView.findViewById(R.id.rl_setting_fingerprint_enable_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBtnFingerprintEnable.isToggleOn()) {
                    // The times dialog accepts only whole numbers from 1 to 9, so parseInt in
                    // onClickOK never receives text that dialog rejected.
                    showFingerTimesDialog(new OnClickOKListener() {
                        @Override
                        public void onClickOK(String edit) {
                            mConfig.setFingerprintTimes(Integer.parseInt(edit));
                            mView.findViewById(R.id.rl_setting_fingerprint_enable_content).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onClickCancle() {
                        }
                    });
                }
            }
        });
        mBtnTimeShowEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickTimeshowEnable();
            }
        });
        mBtnWrittenReviewEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's state is flipped here before it is read, so isToggleOn below
                // reports the new position. The other toggle listeners below follow the same
                // order.
                mBtnWrittenReviewEnable.toggle();
                // bit 2 of the sign flags holds this option, the other bits are kept
                if (mBtnWrittenReviewEnable.isToggleOn()) {
                    mConfig.setSignEnable(mConfig.getSignEnable() | 2);
                } else {
                    // Example: flags 6 (bits 2 and 4 set) become 6 & 5 = 4 when review is switched
                    // off, leaving resize on.
                    mConfig.setSignEnable(mConfig.getSignEnable() & 5);
                }
            }
        });
        mBtnWrittenResizeEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtnWrittenResizeEnable.toggle();
                // bit 4 of the sign flags holds this option, the other bits are kept
                if (mBtnWrittenResizeEnable.isToggleOn()) {
                    mConfig.setSignEnable(mConfig.getSignEnable() | 4);
                } else {
                    // Example: flags 7 become 7 & 3 = 3 when resize is switched off, leaving bits
                    // 1 and 2 unchanged.
                    mConfig.setSignEnable(mConfig.getSignEnable() & 3);
                }
            }
        });
        mBtnPublicEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtnPublicEnable.toggle();
                // Enabling may open the certificate picker; disabling logs the stored certificate
                // out and clears the flag.
                if (mBtnPublicEnable.isToggleOn()) {
                    publicEnable();
                } else {
                    publicDisable();
                }
            }
        });
        mBtnFingerprintEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBtnFingerprintEnable.toggle();
                // The new state is stored first; the times row and content row are then shown or
                // hidden together so both stay in step with the toggle.
                mConfig.setFingerprint(mBtnFingerprintEnable.isToggleOn());
                if (mBtnFingerprintEnable.isToggleOn()) {
                    mLlFingerprintTimes.setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.rl_setting_fingerprint_enable_content).setVisibility(View.VISIBLE);
                } else {
                    mLlFingerprintTimes.setVisibility(View.GONE);
                    mView.findViewById(R.id.rl_setting_fingerprint_enable_content).setVisibility(View.GONE);
                }
            }
        });
        mBtnTimeStampEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // true marks a click on the toggle itself. The content row passes false instead,
                // which opens the URL editor rather than flipping the toggle.
                onClickTimestampEnable(true);
            }
        });
        // These rows route to this fragment's onClick, which dispatches on the view id.
        view.findViewById(R.id.rl_setting_time_show_enable).setOnClickListener(this);
        view.findViewById(R.id.rl_setting_time_show_stamp_content).setOnClickListener(this);
        view.findViewById(R.id.rl_settings_time_show_format).setOnClickListener(this);
        view.findViewById(R.id.rl_settings_time_show_font_name).setOnClickListener(this);
        view.findViewById(R.id.rl_settings_time_show_font_color).setOnClickListener(this);
        view.findViewById(R.id.rl_settings_time_show_font_size).setOnClickListener(this);
        view.findViewById(R.id.rl_settings_time_show_font_position).setOnClickListener(this);
        view.findViewById(R.id.rl_settings_single_seal_server).setOnClickListener(this);
        view.findViewById(R.id.rl_setting_screen_orientation).setOnClickListener(this);


        boolean isPhone = PDFApplication.isPhone;
    }

    /**
     * Hides the certificate rows, logs the stored public certificate out if it is currently logged
     * in, and then clears the public flag. A null certificate for an unknown unique is checked, so
     * nothing is logged out then.
     */
    private void publicDisable() {
        mTvCertAndPwd.setVisibility(View.GONE);
        mView.findViewById(R.id.rl_setting_public_content).setVisibility(View.GONE);
        String unique = mConfig.getPublicCertUnique();
        IPDFCert cert = PDFApplication.getCert(unique);
        if (cert != null && cert.isLogin()) {
            cert.logout();
        }

        mConfig.setPublicEquipment(false);
    }

    /**
     * When the stored unique equals the fixed string compared here, no certificate has been picked
     * yet, so the picker opens. Public mode is enabled and its rows shown either way; cancelling
     * that picker in SelectItemDialog switches it off again.
     */
    private void publicEnable() {
        if ("J.Doe".equals(mConfig.getPublicCertUnique())) {
            showCertList();
        }
        mConfig.setPublicEquipment(true);
        mTvCertAndPwd.setVisibility(View.VISIBLE);
        mView.findViewById(R.id.rl_setting_public_content).setVisibility(View.VISIBLE);

    }

    @Override
    public void initData() {
        // Order matters: mConfig must exist before loadConfig, and loadTimeshowItems must build
        // the option lists that the dialogs read later.
        mConfig = PDFApplication.getConfig();
        mDate = new Date();
        // Also reloads certificates through getPublicCertText, so the certificate list reflects
        // the state at this moment.
        loadTimeshowItems();
        loadConfig();
    }

    @Override
    public void onClick(View v) {
        // Single dispatcher for every row registered with setOnClickListener(this) in initView;
        // ids not listed fall through without effect.
        int viewId = v.getId();
        if (R.id.rl_setting_time_show_enable == viewId) {
            // handled by the listener of mBtnTimeShowEnable
        } else if (R.id.rl_setting_time_show_stamp_content == viewId) {
            onClickTimestampEnable(false);
        } else if (R.id.rl_settings_time_show_format == viewId) {
            onClickTimeshowFormat();
        } else if (R.id.rl_settings_time_show_font_name == viewId) {
            onClickTimeshowFontName();
        } else if (R.id.rl_settings_time_show_font_color == viewId) {
            onClickTimeshowFontColor();
        } else if (R.id.rl_settings_time_show_font_size == viewId) {
            onClickTimeshowFontSize();
        } else if (R.id.rl_settings_time_show_font_position == viewId) {
            onClickTimeshowPosition();
        } else if (R.id.rl_settings_single_seal_server == viewId) {
            onClickSealServer();
        } else if (R.id.rl_setting_screen_orientation == viewId) {
            onClickScreenOrientation();
        }
    }

    /**
     * Stores the chosen orientation as its int value in text form, "0", "1" or "2", then starts
     * MainActivity and finishes the current activity so the recreated screen applies it.
     */
    private void onClickScreenOrientation() {
        SelectItemDialog dialog = new SelectItemDialog(getActivity(), mItemsScreenOrientation, mTvScreenOrientation) {
            @Override
            public void onSelectItem(int index, String value) {
                super.onSelectItem(index, value);
                // The index comes from the clicked list entry, so it always lies inside mIntValue,
                // which has the same length as the labels.
                mConfig.setScreenOrientation(mItemsScreenOrientation.mIntValue[index] + "");

                Toast.makeText(getActivity(), "设置完成", Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(getActivity(), MainActivity.class);
                getActivity().startActivity(intent);
                getActivity().finish();

            }
        };
        dialog.setTitle("选择屏幕方向");
        dialog.show();
    }

    /**
     * Labels run parallel to TimeShowUtil's supported format values, each rendered against mDate
     * so the list shows sample times rather than format codes.
     */
    private String[] getTimeShowFormatText() {
        int[] formats = TimeShowUtil.getSupportFormatValue();
        String[] texts = new String[formats.length];
        for (int i = 0; i < formats.length; i++) {
            texts[i] = TimeShowUtil.getFormatText(formats[i], mDate);
        }
        return texts;
    }

    /**
     * This and the label builders below keep index i aligned with the supported value array, which
     * OptionItem and the select handlers rely on.
     */
    private String[] getTimeShowPositionText() {
        String[] positions = TimeShowUtil.getSupportPositionValue();
        String[] texts = new String[positions.length];
        for (int i = 0; i < positions.length; i++) {
            texts[i] = TimeShowUtil.getPositionText(positions[i]);
        }
        return texts;
    }

    private String[] getTimeShowFontNameText() {
        String[] names = TimeShowUtil.getSupportFontNameValue();
        String[] texts = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            texts[i] = TimeShowUtil.getFontNameText(names[i]);
        }
        return texts;
    }

    private String[] getTimeShowFontColorText() {
        int[] colors = TimeShowUtil.getSupportFontColorValue();
        String[] texts = new String[colors.length];
        for (int i = 0; i < colors.length; i++) {
            texts[i] = TimeShowUtil.getFontColorText(colors[i]);
        }
        return texts;
    }

    private String[] getTimeShowFontSizeText() {
        int[] sizes = TimeShowUtil.getSupportFontSizeValue();
        String[] texts = new String[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            texts[i] = TimeShowUtil.getFontSizeText(sizes[i]);
        }
        return texts;
    }

    /**
     * Builds every option list from the same TimeShowUtil arrays used for values, so an index
     * picked in a dialog maps straight to a stored value.
     */
    private void loadTimeshowItems() {
        mItemsTimeShowFormat = new OptionItem(getTimeShowFormatText(), TimeShowUtil.getSupportFormatValue());
        mItemsTimeShowPosition = new OptionItem(getTimeShowPositionText(), TimeShowUtil.getSupportPositionValue());
        mItemsTimeShowFontName = new OptionItem(getTimeShowFontNameText(), TimeShowUtil.getSupportFontNameValue());
        mItemsTimeShowFontColor = new OptionItem(getTimeShowFontColorText(), TimeShowUtil.getSupportFontColorValue());
        mItemsTimeShowFontSize = new OptionItem(getTimeShowFontSizeText(), TimeShowUtil.getSupportFontSizeValue());
        // Orientation labels pair with 0, 1 and 2, the same codes loadConfig maps back to labels.
        mItemsScreenOrientation = new OptionItem(new String[]{"竖屏", "横屏", "自动"}, new int[]{0, 1, 2});

        String[] names = getPublicCertText();

        // Certificate labels double as values, so selecting one passes the label itself to
        // PDFApplication.getCert as the unique.
        mItemsPublicCertAndPwd = new OptionItem(names, names);
    }

    /**
     * Reloads certificates first. A PDFException is only logged, and whatever getCertList returns
     * afterwards is used.
     */
    private String[] getPublicCertText() {
        try {
            PDFApplication.loadCerts();
        } catch (PDFException e) {
            e.printStackTrace();
        }

        List<IPDFCert> certs = PDFApplication.getCertList();

        List<IPDFCert> publicCerts = new ArrayList<>();
        // A null list yields an empty label array, so the picker shows no entries.
        if (certs!=null) {
            for (
                    IPDFCert i : certs) {
                // Keeps signing certificates only. The cast means every entry from getCertList is
                // handled as a PDFCert.
                if (((PDFCert) i).getSignCert().isSignCert()) {
                    publicCerts.add(i);
                }
            }
        }
        String[] texts = new String[publicCerts.size()];

        for (
                int i = 0; i < publicCerts.size(); i++) {
            IPDFCert cert = publicCerts.get(i);
            String commonName = cert.getCertCommonName();
            String uniqCN = cert.getCertGivenName();

            String uniqCommonName = null;
            // Picks the longer of common name and given name as the label, and a tie goes to the
            // given name. Example: a 4-character common name and a 6-character given name give the
            // given name.
            if (commonName.length() > uniqCN.length()) {
                uniqCommonName = commonName;
            } else {
                uniqCommonName = uniqCN;
            }

            texts[i] = uniqCommonName;

        }
        return texts;
    }

    /**
     * Fills the settings that need no server data synchronously, then starts a background load for
     * the time display section. onClickSealServer calls this again after the edition 2 server URL
     * changes.
     */
    private void loadConfig() {
        String publicCertUnique = mConfig.getPublicCertUnique();
        mConfig.getPublicPassword();
        // The label is a fixed prefix plus the stored unique. SelectItemDialog's cancel handler
        // compares this exact text to detect that no certificate was picked.
        mTvCertAndPwd.setText("证书：" + publicCertUnique);
        if (mConfig.isPublicEquipment()) {
            mBtnPublicEnable.setToggleOn();
            mTvCertAndPwd.setVisibility(View.VISIBLE);
            mView.findViewById(R.id.rl_setting_public_content).setVisibility(View.VISIBLE);
        } else {
            mBtnPublicEnable.setToggleOff();
            mTvCertAndPwd.setVisibility(View.GONE);
            mView.findViewById(R.id.rl_setting_public_content).setVisibility(View.GONE);
        }
        boolean isFingerprintEnable = mConfig.isFingerprint();
        mTvFingerprintTimes.setText(mConfig.getFingerprintTimes() + "");

        if (isFingerprintEnable) {
            mBtnFingerprintEnable.setToggleOn();
            mLlFingerprintTimes.setVisibility(View.VISIBLE);
            mView.findViewById(R.id.rl_setting_fingerprint_enable_content).setVisibility(View.VISIBLE);
        } else {
            mBtnFingerprintEnable.setToggleOff();
            mLlFingerprintTimes.setVisibility(View.GONE);
            mView.findViewById(R.id.rl_setting_fingerprint_enable_content).setVisibility(View.GONE);
        }

        // Any stored value other than "0", "1" or "2", including null, falls back to the first
        // label, the same as "0".
        String screenOrientation = mConfig.getScreenOrientation();
        if ("0".equals(screenOrientation)) {
            mTvScreenOrientation.setText("竖屏");
        } else if ("1".equals(screenOrientation)) {
            mTvScreenOrientation.setText("横屏");
        } else if ("2".equals(screenOrientation)) {
            mTvScreenOrientation.setText("自动");
        } else {
            mTvScreenOrientation.setText("竖屏");
        }
        // Edition 2 uses the seal server URL, other editions the single seal server URL. The row
        // title, the shown URL and the download base all follow this choice.
        sealServerUrl = mConfig.getSingleSealServerURL();
        if (2 == mConfig.getSealEdition()) {
            sealServerUrl = mConfig.getSealServerURL();
            ((TextView) mView.findViewById(R.id.tv_settings_seal_server_text)).setText("设置签章服务器地址");
        } else {
            ((TextView) mView.findViewById(R.id.tv_settings_seal_server_text)).setText("设置远程注册服务器地址");
        }
        mTvSealServer.setText(sealServerUrl);

        // Returns the exception instead of throwing it, so onPostExecute, which runs on the UI
        // thread, can show it in an alert.
        AsyncTask<Void, Void, PDFException> task = new AsyncTask<Void, Void, PDFException>() {


            @Override
            protected PDFException doInBackground(Void... params) {
                // Only edition 2 fetches server configuration; other editions return null at once
                // and go straight to displayConfig.
                if (2 == mConfig.getSealEdition()) {
                    try {
                        mConfig.loadServerConfig();
                    } catch (PDFException e) {
                        return e;
                    }
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                // The dependent rows are hidden before the fetch and shown only by displayConfig,
                // so after a failure they stay hidden and only the alert appears.
                setConfigVisible(View.GONE);
                showWaitDialog("正在获取服务器配置, 请稍候...");
            }

            @Override
            protected void onPostExecute(PDFException pdfException) {
                hideWaitDialog();
                if (pdfException != null)
                    showAlertDialog("服务器配置获取失败", pdfException.getErrorMessage());
                else {
                    displayConfig();
                }
            }
        };
        // Each call starts a new task, and nothing here cancels an earlier one still running.
        task.execute();
    }

    /**
     * Runs only after a successful load, so the values drawn come from the refreshed config.
     */
    private void displayConfig() {
        setConfigVisible(View.VISIBLE);

        displayTimeShowConfig();
        displayTimeStampConfig();
        // Bit 2 drives the review toggle and bit 4 the resize toggle, the same masks the toggle
        // listeners in initView write.
        if ((mConfig.getSignEnable() & 2) != 0) {
            mBtnWrittenReviewEnable.toggleOn();
        } else {
            mBtnWrittenReviewEnable.toggleOff();
        }

        if ((mConfig.getSignEnable() & 4) != 0) {
            mBtnWrittenResizeEnable.toggleOn();
        } else {
            mBtnWrittenResizeEnable.toggleOff();
        }

    }

    /**
     * When the config marks time display as custom, the user may change it: the toggle is shown
     * and the rows enabled. Otherwise it is read-only: toggle hidden, title greyed and rows
     * disabled, though still shown or hidden by the stored flag.
     */
    private void displayTimeShowConfig() {
        if (mConfig.isTimeShowEnableCustom()) {
            if (mConfig.getTimeShowEnable()) {
                ((TextView) mView.findViewById(R.id.tb_setting_time_show_enable_title)).setText("显示盖章时间");
                mBtnTimeShowEnable.setToggleOn();
                setTimeShowVisible(View.VISIBLE);
            } else {
                ((TextView) mView.findViewById(R.id.tb_setting_time_show_enable_title)).setText("不显示盖章时间");
                mBtnTimeShowEnable.setToggleOff();
                setTimeShowVisible(View.GONE);
            }
            setTimeshowEnable(true);
        } else {
            if (mConfig.getTimeShowEnable()) {
                ((TextView) mView.findViewById(R.id.tb_setting_time_show_enable_title)).setText("显示盖章时间");
                setTimeShowVisible(View.VISIBLE);
            } else {
                ((TextView) mView.findViewById(R.id.tb_setting_time_show_enable_title)).setText("不显示盖章时间");
                setTimeShowVisible(View.GONE);
            }
            ((TextView) mView.findViewById(R.id.tb_setting_time_show_enable_title)).setTextColor(getEnabledColor(false));
            mBtnTimeShowEnable.setVisibility(View.GONE);
            setTimeshowEnable(false);
        }

        // Labels are rendered again from stored values on every call, which is why each select
        // handler calls this after saving.
        String format = TimeShowUtil.getFormatText(mConfig.getTimeShowFormat(), mDate);
        String position = TimeShowUtil.getPositionText(mConfig.getTimeShowPosition());
        String name = TimeShowUtil.getFontNameText(mConfig.getTimeShowFontName());
        String color = TimeShowUtil.getFontColorText(mConfig.getTimeShowFontColor());
        String size = TimeShowUtil.getFontSizeText(mConfig.getTimeShowFontSize());
        mTvTimeshowFormat.setText(format);
        mTvTimeshowPosition.setText(position);
        mTvTimeshowFontName.setText(name);
        mTvTimeshowFontColor.setText(color);
        // The color label is drawn in the chosen color itself, converted by TimeShowUtil.
        mTvTimeshowFontColor.setTextColor(TimeShowUtil.convertColorToRGB(mConfig.getTimeShowFontColor()));
        mTvTimeshowFontSize.setText(size);
    }

    /**
     * Mirrors displayTimeShowConfig for the timestamp server: the custom state keeps the toggle
     * usable; otherwise the toggle is hidden and the rows disabled.
     */
    private void displayTimeStampConfig() {
        if (mConfig.isTimeStampEnableCustom()) {
            if (mConfig.getTimeStampEnable()) {
                ((TextView) mView.findViewById(R.id.tv_setting_time_show_stamp_enable_title)).setText("启用时间戳服务器");
                setTimeStampEnable(true);
                mBtnTimeStampEnable.setToggleOn();
                mView.findViewById(R.id.tv_setting_time_show_stamp_enable).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.rl_setting_time_show_stamp_content).setVisibility(View.VISIBLE);

            } else {
                ((TextView) mView.findViewById(R.id.tv_setting_time_show_stamp_enable_title)).setText("不启用时间戳服务器");
                mBtnTimeStampEnable.setToggleOff();
                mView.findViewById(R.id.tv_setting_time_show_stamp_enable).setVisibility(View.GONE);
                mView.findViewById(R.id.rl_setting_time_show_stamp_content).setVisibility(View.GONE);
            }
            // For edition 2 the URL text and its row are disabled while the toggle stays enabled,
            // because onClickTimestampEnable only flips the flag in that edition.
            if (2 == mConfig.getSealEdition()) {
                int color = getEnabledColor(true);
                ((TextView) mView.findViewById(R.id.tv_setting_time_show_stamp_enable_title)).setTextColor(color);
                mView.findViewById(R.id.tv_setting_time_show_stamp_enable).setEnabled(false);
                mView.findViewById(R.id.rl_setting_time_show_stamp_content).setEnabled(false);
                mView.findViewById(R.id.tb_setting_time_show_stamp_enable).setEnabled(true);
            }
        } else {
            if (mConfig.getTimeStampEnable()) {
                ((TextView) mView.findViewById(R.id.tv_setting_time_show_stamp_enable_title)).setText("启用时间戳服务器");
                mView.findViewById(R.id.tv_setting_time_show_stamp_enable).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.rl_setting_time_show_stamp_content).setVisibility(View.VISIBLE);
            } else {
                ((TextView) mView.findViewById(R.id.tv_setting_time_show_stamp_enable_title)).setText("不启用时间戳服务器");
                mView.findViewById(R.id.tv_setting_time_show_stamp_enable).setVisibility(View.GONE);
                mView.findViewById(R.id.rl_setting_time_show_stamp_content).setVisibility(View.GONE);
            }
            mBtnTimeStampEnable.setVisibility(View.GONE);
            setTimeStampEnable(false);
        }

        // Shows the stored URL whatever the toggle state, so a hidden row still holds the current
        // value when it reappears.
        mTvTimeStamp.setText(mConfig.getTimeStampURL());
    }

    /**
     * Shows or hides the whole server-dependent block; setTimeShowVisible covers only the format
     * and font rows within it.
     */
    private void setConfigVisible(int visible) {
        mView.findViewById(R.id.h_line_1).setVisibility(visible);
        mView.findViewById(R.id.h_line_2).setVisibility(visible);
        mView.findViewById(R.id.h_line_3).setVisibility(visible);
        mView.findViewById(R.id.rl_setting_time_show_enable).setVisibility(visible);

        mView.findViewById(R.id.rl_settings_time_show_format).setVisibility(visible);
        mView.findViewById(R.id.rl_settings_time_show_font_name).setVisibility(visible);
        mView.findViewById(R.id.rl_settings_time_show_font_color).setVisibility(visible);
        mView.findViewById(R.id.rl_settings_time_show_font_size).setVisibility(visible);
        mView.findViewById(R.id.rl_settings_time_show_font_position).setVisibility(visible);
        mView.findViewById(R.id.rl_setting_time_show_stamp_enable).setVisibility(visible);
        mView.findViewById(R.id.rl_setting_time_show_stamp_content).setVisibility(visible);
    }

    /**
     * Enabled resolves the theme's textColor attribute, falling back to black; disabled resolves
     * infoTextColor, falling back to dark gray. Without an activity or theme the starting value is
     * kept: black when enabled, dark gray when disabled.
     */
    private int getEnabledColor(boolean bIsEnable) {
        int color = Color.BLACK;
        TypedValue tv = new TypedValue();
        if (!bIsEnable)
            color =
                    Color.DKGRAY;

        if (bIsEnable && (getActivity() != null && getActivity().getTheme() != null)) {
            boolean found = getActivity().getTheme().resolveAttribute(R.attr.textColor, tv, true);
            color = found ?
                    tv.data :
                    Color.BLACK;
        } else {
            if (getActivity() != null && getActivity().getTheme() != null) {
                boolean found = getActivity().getTheme().resolveAttribute(R.attr.infoTextColor, tv, true);
                color = found ?
                        tv.data :
                        Color.DKGRAY;
            }
        }
        return color;
    }

    /**
     * Colors the title, then enables or disables the URL text, its row and the toggle together so
     * they never disagree.
     */
    private void setTimeStampEnable(boolean bIsEnable) {
        int color = getEnabledColor(bIsEnable);
        ((TextView) mView.findViewById(R.id.tv_setting_time_show_stamp_enable_title)).setTextColor(color);
        mView.findViewById(R.id.tv_setting_time_show_stamp_enable).setEnabled(bIsEnable);
        mView.findViewById(R.id.rl_setting_time_show_stamp_content).setEnabled(bIsEnable);
        mView.findViewById(R.id.tb_setting_time_show_stamp_enable).setEnabled(bIsEnable);
    }

    /**
     * h_line_2 belongs with these rows, so the divider disappears along with them when time
     * display is off.
     */
    private void setTimeShowVisible(int visible) {
        mView.findViewById(R.id.h_line_2).setVisibility(visible);

        mView.findViewById(R.id.rl_settings_time_show_format).setVisibility(visible);
        mView.findViewById(R.id.rl_settings_time_show_font_name).setVisibility(visible);
        mView.findViewById(R.id.rl_settings_time_show_font_color).setVisibility(visible);
        mView.findViewById(R.id.rl_settings_time_show_font_size).setVisibility(visible);
        mView.findViewById(R.id.rl_settings_time_show_font_position).setVisibility(visible);
    }

    /**
     * Disabling the rows blocks their clicks, and the titles are greyed to match.
     */
    private void setTimeshowEnable(boolean bIsEnable) {
        int color = getEnabledColor(bIsEnable);
        ((TextView) mView.findViewById(R.id.tv_settings_time_show_format_title)).setTextColor(color);
        ((TextView) mView.findViewById(R.id.tv_settings_time_show_font_name_title)).setTextColor(color);
        ((TextView) mView.findViewById(R.id.tv_settings_time_show_font_color_title)).setTextColor(color);
        ((TextView) mView.findViewById(R.id.tv_settings_time_show_font_size_title)).setTextColor(color);
        ((TextView) mView.findViewById(R.id.tv_settings_time_show_font_position_title)).setTextColor(color);
        mView.findViewById(R.id.rl_settings_time_show_format).setEnabled(bIsEnable);
        mView.findViewById(R.id.rl_settings_time_show_font_name).setEnabled(bIsEnable);
        mView.findViewById(R.id.rl_settings_time_show_font_color).setEnabled(bIsEnable);
        mView.findViewById(R.id.rl_settings_time_show_font_size).setEnabled(bIsEnable);
        mView.findViewById(R.id.rl_settings_time_show_font_position).setEnabled(bIsEnable);
    }

    /**
     * isPublic switches item clicks to the login path in SelectItemDialog, where the label and
     * config change only after a password is accepted.
     */
    private void showCertList() {
        SelectItemDialog dialog = new SelectItemDialog(getActivity(), mItemsPublicCertAndPwd, mTvCertAndPwd) {
            @Override
            public void onSelectItem(int index, String value) {
                super.onSelectItem(index, value);
            }
        };
        dialog.setTitle("选择默认证书");
        dialog.isPublic = true;
        dialog.show();
    }

    private void onClickSealServer() {
        showAddressDialog(new OnClickOKListener() {
            @Override
            public void onClickOK(String edit) {
                // The provider manager is reset before the new URL is stored, in both editions.
                PDFApplication.resetSealProviderManager();

                if (2 == mConfig.getSealEdition()) {
                    mConfig.setSealServerURL(edit);
                    // loadConfig rereads the URL and fetches server configuration from the new
                    // address, with the wait dialog shown again.
                    loadConfig();
                } else {


                    // Only the stored address changes here; sealServerUrl, used for font
                    // downloads, is updated on the next loadConfig.
                    mConfig.setSingleSealServerURL(edit);
                    try {
                        // Certificates are reloaded from the new single seal server, and a failure
                        // is only logged.
                        PDFApplication.loadCerts();
                    } catch (PDFException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onClickCancle() {

            }
        });
    }

    /**
     * The stored flag follows the toggle's new state, and displayTimeShowConfig redraws visibility
     * and labels from the stored value.
     */
    private void onClickTimeshowEnable() {
        mBtnTimeShowEnable.toggle();
        if (mBtnTimeShowEnable.isToggleOn()) {
            mConfig.setTimeShowEnable(true);
        } else {
            mConfig.setTimeShowEnable(false);
        }

        displayTimeShowConfig();
    }

    private void onClickTimeshowFormat() {
        SelectItemDialog dialog = new SelectItemDialog(getActivity(), mItemsTimeShowFormat, mTvTimeshowFormat) {
            @Override
            public void onSelectItem(int index, String value) {
                super.onSelectItem(index, value);
                // Format values are ints, while position below uses string values, so each handler
                // reads the array matching its OptionItem constructor.
                mConfig.setTimeShowFormat(mItemsTimeShowFormat.mIntValue[index]);
                displayTimeShowConfig();
            }
        };
        dialog.setTitle("选择时间显示格式");
        dialog.show();
    }

    private void onClickTimeshowPosition() {
        SelectItemDialog dialog = new SelectItemDialog(getActivity(), mItemsTimeShowPosition, mTvTimeshowPosition) {
            @Override
            public void onSelectItem(int index, String value) {
                super.onSelectItem(index, value);
                // The position value at the same index as the chosen label is stored.
                mConfig.setTimeShowPosition(mItemsTimeShowPosition.mStringValue[index]);
                displayTimeShowConfig();
            }
        };
        dialog.setTitle("选择时间显示位置");
        dialog.show();
    }

    /**
     * Rebuilds the font rows first so download state and current selection are fresh, then
     * dismisses a font dialog still showing before opening a new one.
     */
    private void onClickTimeshowFontName() {
        notifyDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new SelectFontDialog(getActivity(), fontDownAdapter, mTvTimeshowFontName) {
            @Override
            public void onSelectItem(int index, String value) {
                super.onSelectItem(index, value);
                Log.e("cccccc", index + "+" + value);

                // Takes the name from the adapter item at the clicked index, which is the same row
                // as lists.get(index).
                mConfig.setTimeShowFontName(((FontSelectBean) fontDownAdapter.getItem(index)).getFontName());
                displayTimeShowConfig();
            }
        };
        dialog.setTitle("选择时间显示字体");
        dialog.show();
    }

    /**
     * checked 0 marks the downloaded font whose name equals the current label; every other row
     * gets 1. Rows whose file is missing are never marked as chosen.
     */
    private void notifyDialog() {
        lists.clear();
        String[] names = getTimeShowFontNameText();
        for (String str : names) {
            FontSelectBean bean = new FontSelectBean();
            bean.setFontName(str);
            if (isFontExits(str)) {
                bean.setDownFont(true);
                if (str.equals(mTvTimeshowFontName.getText().toString())) {
                    bean.setChecked(0);
                } else {
                    bean.setChecked(1);
                }
            } else {
                bean.setDownFont(false);
                bean.setChecked(1);
            }
            lists.add(bean);
        }
        // The adapter is created once around lists; later calls refill that same list and only
        // notify it.
        if (fontDownAdapter == null) {
            fontDownAdapter = new FontDownAdapter(lists);
        }
        fontDownAdapter.notifyDataSetChanged();
    }

    /**
     * Looks for the font file at the external storage root joined with TimeShowUtil's relative
     * path, the same location DownloadTask writes to.
     */
    private boolean isFontExits(String fonts) {
        String fontPath = Environment.getExternalStorageDirectory().getPath() + File.separator + TimeShowUtil.getFontPathByName(fonts);
        File file = new File(fontPath);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    private void onClickTimeshowFontColor() {
        SelectItemDialog dialog = new SelectItemDialog(getActivity(), mItemsTimeShowFontColor, mTvTimeshowFontColor) {
            @Override
            public void onSelectItem(int index, String value) {
                super.onSelectItem(index, value);
                mConfig.setTimeShowFontColor(mItemsTimeShowFontColor.mIntValue[index]);
                displayTimeShowConfig();
            }
        };
        dialog.setTitle("选择时间显示颜色");
        dialog.show();
    }

    private void onClickTimeshowFontSize() {
        SelectItemDialog dialog = new SelectItemDialog(getActivity(), mItemsTimeShowFontSize, mTvTimeshowFontSize) {
            @Override
            public void onSelectItem(int index, String value) {
                super.onSelectItem(index, value);
                mConfig.setTimeShowFontSize(mItemsTimeShowFontSize.mIntValue[index]);
                displayTimeShowConfig();
            }
        };
        dialog.setTitle("选择时间字体尺寸");
        dialog.show();
    }

    private void onClickTimestampEnable(boolean bIsToggleButtonClick) {
        // Edition 2 flips the flag with no dialog and redraws. Other editions go through a
        // ToggleEditDialog, whose callbacks store the flag or URL and redraw.
        if (2 == mConfig.getSealEdition()) {
            mBtnTimeStampEnable.toggle();
            mConfig.setTimeStampEnable(mBtnTimeStampEnable.isToggleOn());
            displayTimeStampConfig();
        } else {
            ToggleEditDialog toggleDialog = new ToggleEditDialog(getActivity(), mBtnTimeStampEnable, mTvTimeStamp) {
                @Override
                public void onEnableChange(boolean bIsEnable) {
                    super.onEnableChange(bIsEnable);
                    mConfig.setTimeStampEnable(bIsEnable);
                    displayTimeStampConfig();
                }

                @Override
                public void onEditChange(String edit) {
                    super.onEditChange(edit);
                    mConfig.setTimeStampURL(edit);
                    displayTimeStampConfig();
                }
            };
            toggleDialog.setTitle("时间戳地址");
            toggleDialog.setUnToggleText(TIME_STAMP_DISABLE_URL);
            // The editor starts with the stored URL; toggleChange in row mode replaces it with the
            // label text before showing.
            toggleDialog.setEditText(mConfig.getTimeStampURL());
            // The toggle-click mode follows the caller, so toggleChange either switches the toggle
            // or opens the editor while it is on.
            toggleDialog.setToggleButtonClick(bIsToggleButtonClick);
            toggleDialog.toggleChange();
        }
    }

    /**
     * Edits a URL tied to a toggle. toggleChange decides what a click does, and the positive
     * button reports the result through the empty onEnableChange and onEditChange hooks that
     * callers override.
     */
    private class ToggleEditDialog extends CommonDialog {
        private ToggleButton mButton = null;
        private TextView mText = null;
        private boolean mIsToggleButtonClick = false;
        private String mUnToggleText = "";
        private EditText mEditText = null;

        public ToggleEditDialog(Context context, ToggleButton button, TextView text) {
            super(context);
            mButton = button;
            mText = text;

            mUnToggleText = "";

            mEditText = new EditText(getActivity());
            mEditText.setTextColor(Color.DKGRAY);
            setContent(mEditText);

            setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // In toggle-click mode confirming also flips the toggle and reports it before
                    // the URL; otherwise only the URL is reported. Both paths copy the entered
                    // text into the label.
                    if (true == mIsToggleButtonClick) {
                        mButton.toggle();
                        onEnableChange(mButton.isToggleOn());
                        onEditChange(mEditText.getText().toString());
                        mText.setText(mEditText.getText().toString());
                    } else {
                        onEditChange(mEditText.getText().toString());
                        mText.setText(mEditText.getText().toString());
                    }

                    dismiss();
                }
            });

            setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
        }

        public void onEnableChange(boolean bIsEnable) {
        }

        public void onEditChange(String edit) {
        }

        public void setEditText(String text) {
            mEditText.setText(text);
        }

        public void setToggleButtonClick(boolean bIsClick) {
            mIsToggleButtonClick = bIsClick;
        }

        public void setUnToggleText(String text) {
            mUnToggleText = text;
        }

        /**
         * Example: from the toggle with the button on, it turns off, reports false and shows
         * mUnToggleText; with the button off, it turns on and reports true without opening the
         * editor. From the row, it opens the editor only while the toggle is on.
         */
        public void toggleChange() {
            if (true == mIsToggleButtonClick) {
                if (mButton.isToggleOn()) {
                    mButton.toggle();
                    onEnableChange(mButton.isToggleOn());
                    mText.setText(mUnToggleText);
                } else {
                    mButton.toggle();
                    onEnableChange(mButton.isToggleOn());
                }
            } else {
                if (mButton.isToggleOn()) {
                    mEditText.setText(mText.getText().toString());

                    this.show();
                }
            }
        }
    }

    /**
     * Font picker over FontDownAdapter: selecting a row sets the label and calls onSelectItem, and
     * cancel also stops any font download still running.
     */
    private class SelectFontDialog extends CommonDialog {
        private TextView mTextView = null;
        public boolean isPublic = false;

        public SelectFontDialog(Context context, FontDownAdapter adapter, TextView textView) {
            super(context);
            // Assigns the fragment's fontDownAdapter field, since the dialog declares no adapter
            // field of its own.
            fontDownAdapter = adapter;
            mTextView = textView;

            setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (downloadTask != null) {
                        downloadTask.cancel(true);
                    }
                    dismiss();
                }
            });
            // Download buttons inside rows report to the fragment's itemClick, which starts the
            // download for that row.
            fontDownAdapter.setOnInnerItemOnClickListener(SettingFragment.this);
            setItems(fontDownAdapter, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    dismiss();
                    // The label text comes from lists, so the adapter must be built on that same
                    // list, as notifyDialog does.
                    mTextView.setText(lists.get(i).getFontName());
                    onSelectItem(i, lists.get(i).getFontName());
                }

            });
        }

        public void onSelectItem(int index, String value) {
        }
    }


    /**
     * Generic picker over an OptionItem's labels that preselects the entry matching the target
     * TextView's current text.
     */
    private class SelectItemDialog extends CommonDialog {
        private CharSequence[] mItems = null;
        private TextView mTextView = null;
        public boolean isPublic = false;

        public SelectItemDialog(Context context, OptionItem items, TextView textView) {
            super(context);
            mItems = items.mText;
            mTextView = textView;

            setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();

                    // Arrays are compared by reference, so this matches only the certificate
                    // picker. If its label still shows the unpicked default text, cancelling
                    // switches public mode off again.
                    if (mItems.equals(mItemsPublicCertAndPwd.mText) && "证书：J.Doe".equals(mTvCertAndPwd.getText().toString())) {
                        mView.findViewById(R.id.rl_setting_public_content).setVisibility(View.GONE);
                        mBtnPublicEnable.setToggleOff();
                        mConfig.setPublicEquipment(false);
                    }

                }
            });


            // -1 when the current text matches no label, so nothing is preselected.
            int index = items.getIndexByText(textView.getText().toString());
            setItems(mItems, index, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // For the certificate list the label is also the unique used to look the
                    // certificate up.
                    String certUnique = mItems[i].toString();

                    if (isPublic) {
                        // Logs out first so the password dialog performs a fresh login. A returned
                        // "0" is treated as a failed login and shows an alert.
                        PDFCert cert = PDFApplication.getCert(certUnique);
                        try {
                            cert.logout();
                            String pwd = cert.showLoginDialogForPublic(getActivity(), "登录证书验证密码", true, true);
                            Log.e("gif+++++++++", "++++++++" + cert.isLogin());
                            if (!"0".equals(pwd)) {
                                // After a successful check the certificate is logged out again,
                                // and only the unique and password are kept in config. The dialog
                                // closes only on this path.
                                cert.logout();
                                mTextView.setText("证书：" + certUnique);
                                mConfig.setPublicCertUnique(certUnique);
                                mConfig.setPublicPassword(pwd);
                                dismiss();
                            } else {
                                showAlertDialog("设置失败", "证书登录异常");
                            }

                        } catch (CertDateVerifyException e) {
                            // Date verification failures show their message in a toast; any other
                            // exception is only logged. In both cases the dialog stays open.
                            e.printStackTrace();
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Other lists close first, then call the hook, then write the label, so
                        // the hook sees the old label text.
                        dismiss();
                        onSelectItem(i, certUnique);
                        mTextView.setText(certUnique);
                    }
                }

            });
        }

        public void onSelectItem(int index, String value) {

        }

    }


    /**
     * One-line text dialog prefilled from a TextView. With mustNumber set it accepts only whole
     * numbers from 1 to 9, the rule used for fingerprint capture counts.
     */
    private class AddrEditDialog extends CommonDialog {
        private EditText mEditText = null;
        private TextView mText = null;


        public AddrEditDialog(Context context, TextView text, final boolean mustNumber) {
            super(context);
            mText = text;
            mEditText = new EditText(getActivity());
            mEditText.setTextColor(Color.DKGRAY);
            setContent(mEditText);
            mEditText.setText(mText.getText().toString());

            // Places the cursor after the prefilled text.
            if (null != mText.getText())
                mEditText.setSelection(mText.getText().toString().length());
            setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String times = mEditText.getText().toString();

                    // Example: "5" is accepted; "12" is out of range and "abc" fails to parse, and
                    // both end in the catch, show a toast and leave the dialog open for another
                    // try.
                    if (mustNumber) {
                        try {
                            int q = Integer.parseInt(times);
                            if (1 <= q && 9 >= q) {
                                onClickOK(times);
                                mText.setText(mEditText.getText().toString());
                                dismiss();
                            } else {
                                throw new Exception();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), "输入的次数不合理,请重新输入", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Free text, including an empty string, is passed on unchanged and copied
                        // into the label.
                        onClickOK(times);
                        mText.setText(mEditText.getText().toString());
                        dismiss();
                    }


                }
            });

            setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The cancel hook runs before the dialog closes.
                    onClickCancle();
                    dismiss();
                }
            });
        }

        public void onClickOK(String edit) {
        }

        public void onClickCancle() {
        }
    }

    /**
     * Adapts the dialog's hooks to OnClickOKListener, forwarding both OK and cancel.
     */
    private void showFingerTimesDialog(final OnClickOKListener onClickOKListener) {
        AddrEditDialog dialog = new AddrEditDialog(getActivity(), mTvFingerprintTimes, true) {
            @Override
            public void onClickOK(String edit) {
                onClickOKListener.onClickOK(edit);
            }

            @Override
            public void onClickCancle() {
                onClickOKListener.onClickCancle();
            }
        };
        dialog.setTitle("指纹采集次数");
        dialog.show();
    }

    /**
     * Only OK is forwarded; cancel falls back to the empty base hook. The title follows seal
     * edition, as the row title does in loadConfig.
     */
    private void showAddressDialog(final OnClickOKListener onClickOKListener) {
        AddrEditDialog dialog = new AddrEditDialog(getActivity(), mTvSealServer, false) {
            @Override
            public void onClickOK(String edit) {
                onClickOKListener.onClickOK(edit);
            }

        };

        if (2 == mConfig.getSealEdition()) {
            dialog.setTitle("签章服务器地址");
        } else {
            dialog.setTitle("远程注册服务器地址");
        }
        dialog.show();
    }

    @Override
    public void itemClick(View v) {
        // The clicked view's tag must hold the row position as an Integer; the cast unboxes it.
        int position = (int) v.getTag();
        switch (v.getId()) {
            case R.id.pb_dialog:
                DownloadTask(v, position);
                Log.e("内部item----->", position + "");
                break;
        }
    }

    /**
     * Downloads the font of the given row, deriving both the remote URL and the local file from
     * the same relative font path.
     */
    private void DownloadTask(View v, int position) {
        File file3 = new File(Environment.getExternalStorageDirectory() + File.separator + "fonts");
        if (!file3.exists()) {
            // Creates only the single "fonts" level; mkdir does not create missing parent
            // directories.
            file3.mkdir();
        }
        // String.replace removes every occurrence of "interface" from the server URL; a URL ending
        // in "/interface" becomes its prefix ending with "/", to which the font's relative path is
        // appended.
        String downurl = sealServerUrl.replace("interface", "");

        downloadTask = new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... sUrl) {
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                File file2 = null;
                try {
                    // The row position indexes the supported font labels, which is the order
                    // notifyDialog used to build lists.
                    URL url = new URL(downurl + TimeShowUtil.getFontPathByName(getTimeShowFontNameText()[position]));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }
                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();

                    // download the file
                    input = connection.getInputStream();
                    // Same relative path as isFontExits uses, so a finished download marks the row
                    // as downloaded the next time notifyDialog runs.
                    file2 = new File(Environment.getExternalStorageDirectory() + File.separator + TimeShowUtil.getFontPathByName(getTimeShowFontNameText()[position]));

                    output = new FileOutputStream(file2);

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // stop when the task was cancelled, dropping an incomplete file
                        if (isCancelled()) {
                            Log.e("finished!!!!", isCancelled() + "");
                            input.close();
                            // The loop has not reached the end, so the file is incomplete.
                            file2.delete();
                            return null;
                        }
                        // total is a long, so total * 100 cannot overflow an int; e.g. 8192 of
                        // 32768 bytes gives 25 percent.
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                            publishProgress((int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                    }
                } catch (Exception e) {
                    // Any failure deletes the partial file and returns the error text, which
                    // onPostExecute shows.
                    Log.e("finished!!!!", e + "");
                    if (file2 != null) {
                        file2.delete();
                    }
                    return e.toString();
                } finally {

                    Log.e("finished!!!!", "1111111");
                    // Streams are closed on every path, and errors from close are ignored.
                    try {
                        if (output != null)
                            output.close();

                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }

                    if (connection != null)
                        connection.disconnect();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                // Runs after success and after returned error text alike, and s is shown when set.
                // After cancel, onCancelled runs instead.
                super.onPostExecute(s);
                if (s != null && getActivity() != null) {
                    Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                }
                Log.e("finished!!!!", "2222222222");
                // Rebuilds the rows so a newly saved font shows as downloaded, then reloads
                // typefaces so it can be used.
                notifyDialog();
                PDFApplication.loadFontTypeface(getApplication());
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // v is the clicked pb_dialog view, cast to ProgressButton to show the percentage.
                super.onProgressUpdate(values);
                ((ProgressButton) v).setProgress(values[0]);

            }

            @Override
            protected void onCancelled() {
                // On cancel the rows are not rebuilt; when the cancel is seen inside the read loop
                // the partial file has already been deleted.
                super.onCancelled();
                Log.e("finished!!!!", "00000000");
            }
        };
        downloadTask.execute();
    }
}
