/*
 * Lets the user pick one authorized seal and completes a seal-signing round trip with the server
 * for the service number passed in the fragment arguments. initData reads the arguments, finds the
 * signing certificate that matches commonCert and loads the seal list into the grid. Tapping a
 * grid item stores that seal's serial number and image, and the confirm button starts a chain of
 * callbacks: saveSealHash, then getSealHash (polled every two seconds until a hash arrives), then
 * signHash, seal or seals depending on the server's opType and whether the hash string holds
 * commas. Each signing path sends the Base64 signature through qrCodeSeal and, on status 0,
 * records the use with saveSealAuthLog before finishing the activity. The fields carry state
 * between these asynchronous steps, so each step relies on values set by the ones before it.
 */
package com.wk.mobilesignaar.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.tellafen.crypto.Cert;
import com.pelverix.pdf.reader.interf.ISealResultListener;
import com.pelverix.pdf.reader.util.GetSealResult;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.adapter.SealRightAdapter;
import com.wk.mobilesignaar.baseUI.BaseFragment;
import com.wk.mobilesignaar.bean.GetSealAuthListBean;
import com.wk.mobilesignaar.bean.GetSealHashBean;
import com.wk.mobilesignaar.bean.MainBean;
import com.wk.mobilesignaar.bean.PDFSealModel;
import com.wk.mobilesignaar.http.MOkCallBack;
import com.wk.mobilesignaar.http.MyUrl;
import com.wk.mobilesignaar.http.SendRequest;
import com.wk.mobilesignaar.utils.CertUtil;
import com.wk.mobilesignaar.utils.SyncUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class SealRightFragment extends BaseFragment implements View.OnClickListener {
    private TextView tvNoData;
    private GridView gridView;
    private TextView tvConfirm;
    /**
     * Signing certificate whose subject item at (7, 0) equals commonCert. It stays null when none
     * matches, and only signHash uses it.
     */
    private Cert cert = null;
    private String passCode = "";
    private String commonCert = "";
    private String serviceNo = "";
    private String pdfJson = "";
    private String userId = "";
    private int opType = -1;
    /**
     * Base64 DER encoding of cert without line breaks, sent to saveSealHash. It stays empty when
     * no certificate matched.
     */
    private String certB64 = "";
    /**
     * Seals shown in the grid. The adapter holds this same list, so checked flags changed here
     * appear after notifyDataSetChanged.
     */
    private List<PDFSealModel> pdfSealModelList = new ArrayList<PDFSealModel>();
    /**
     * Serial number and Base64 image of the seal last tapped in the grid. sealB64 stays empty
     * until a tap, and while it is empty the confirm button does nothing.
     */
    private String sealSN = "";
    private String sealB64 = "";
    /**
     * Hash string from the server, in Base64, possibly several hashes joined by commas. It is
     * empty until getSealHash fills it, so the first saveSealHash call sends it empty.
     */
    private String sealhash = "";
    private Handler handler = new Handler();
    /**
     * Set once per fragment instance from the current time in milliseconds. Every signing request
     * and the usage log use it, so they all carry the same name.
     */
    private String fileName = "文档" + System.currentTimeMillis() + ".pdf";
    /**
     * State for the multi-hash chain in seals: the split hashes, their count, and the signatures
     * gathered so far, each followed by a comma.
     */
    private String[] sealHashArray;
    private int sealHashCount = 0;
    private String signB64s = "";
    /**
     * Only page 1 with up to 100 seals is requested, so any seals past that are not loaded.
     */
    private int pageNum = 1;
    private int pageSize = 100;
    private Set<String> authSealSNSet;
    private SealRightAdapter sealRightAdapter;

    @Override
    protected int createViewLayoutId() {
        return R.layout.fragment_seal_right;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        tvNoData = view.findViewById(R.id.tv_seal_right_no_data);
        gridView = view.findViewById(R.id.gv_seal_right);
        tvConfirm = view.findViewById(R.id.tv_seal_right_confirm);
        tvConfirm.setOnClickListener(this);
        // Makes the selection single: clears every checked flag, marks only the tapped position,
        // then redraws. It also records that seal's serial number and image for the later
        // requests.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (PDFSealModel model : pdfSealModelList) {
                    model.setChecked(false);
                }
                pdfSealModelList.get(position).setChecked(true);
                sealRightAdapter.notifyDataSetChanged();
                sealSN = pdfSealModelList.get(position).getIpdfSeal().getSerialNumber();
                Log.e("wk", "sealSN==" + sealSN);
                sealB64 = pdfSealModelList.get(position).getIpdfSeal().getSealBase64();
                Log.e("wk", "sealB64==" + sealB64);
            }
        });
    }

    @Override
    protected void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            passCode = bundle.getString("passCode");
            commonCert = bundle.getString("commonCert");
            serviceNo = bundle.getString("serviceNo");
            pdfJson = bundle.getString("pdfJson");
            // Unchecked cast. The set is handed to SyncUtils.filterSealList, whose result decides
            // which seals are shown.
            authSealSNSet = (Set<String>) bundle.getSerializable("authSealSNSet");
            userId = bundle.getString("userId");
            opType = bundle.getInt("opType", -1);
            // Collects every signing certificate from the provider manager, then scans for the
            // ones whose subject item matches commonCert; with several matches the last one wins.
            // Any exception is only logged, which leaves cert null and certB64 empty while the
            // seal list still loads.
            try {
                List<Cert> allSignCertList = new ArrayList<>();
                int certCount = CertUtil.getProviderManager(getActivity()).getSignCertCount();
                for (int i = 0; i < certCount; i++) {
                    allSignCertList.add(CertUtil.getProviderManager(getActivity()).getSignCert(i));
                }
                for (int j = 0; j < allSignCertList.size(); j++) {
                    if (commonCert.equals(allSignCertList.get(j).getSubjectItem(7, 0))) {
                        cert = allSignCertList.get(j);
                        certB64 = Base64.encodeToString(cert.getX509Certificate().getEncoded(), Base64.NO_WRAP);
                    }
                }
            } catch (Exception e) {
                Log.e("wkException", e.toString());
            }
            // Runs only when arguments exist. Without a bundle nothing is loaded.
            displaySealRight();
        }
    }

    private void displaySealRight() {
        // The device id goes into the query string along with passCode and the paging values.
        TelephonyManager tm = (TelephonyManager) getActivity().getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        String deviceSN = tm.getDeviceId();
        String url = MyUrl.getInstance(getContext()).getSealAuth1() + "?passCode=" + passCode + "&deviceSN=" + deviceSN + "&pageNum=" + pageNum + "&pageSize=" + pageSize;
        SendRequest.getSealUseRecord(url, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccess", response);
                // A body containing <html> is treated as a server error page, so JSON parsing is
                // skipped and only a toast is shown. Every request callback below applies the same
                // check.
                if (response.contains("<html>")) {
                    Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                } else {
                    GetSealAuthListBean mBean = JSON.parseObject(response, GetSealAuthListBean.class);
                    if (mBean.getStatus() == 0) {
                        // Appends rather than replaces. This request is made once, from initData,
                        // so the list starts empty.
                        pdfSealModelList.addAll(SyncUtils.filterSealList(mBean, authSealSNSet));
                        Log.e("wk", "Right个数==" + pdfSealModelList.size());
                        // A non-empty result shows the grid and the confirm button with a new
                        // adapter. An empty one shows the no-data text instead.
                        if (pdfSealModelList.size() > 0) {
                            tvNoData.setVisibility(View.GONE);
                            gridView.setVisibility(View.VISIBLE);
                            tvConfirm.setVisibility(View.VISIBLE);
                            sealRightAdapter = new SealRightAdapter(getActivity(), pdfSealModelList);
                            gridView.setAdapter(sealRightAdapter);
                            sealRightAdapter.notifyDataSetChanged();
                        } else {
                            tvNoData.setVisibility(View.VISIBLE);
                            tvNoData.setText("暂无");
                            gridView.setVisibility(View.GONE);
                            tvConfirm.setVisibility(View.GONE);
                        }
                    } else {
                        Toast.makeText(getActivity(), "获取授权章失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.e("wkFailure", e.toString());
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Acts only for the confirm button and only after a seal has been tapped. The opType from
        // the arguments picks just the dialog text; the signing branch later follows the opType
        // the server returns.
        if (v.getId() == R.id.tv_seal_right_confirm && !TextUtils.isEmpty(sealB64)) {
            if (opType == 9) {
                createMyDialog("请到PC端继续盖章···");
            } else {
                createMyDialog("请稍候···");
            }
            showMyDialog();
            // Starts the chain: saveSealHash, then getSealHash, then one signing path.
            saveSealHash();
        }
    }

    private void saveSealHash() {
        // Sends the chosen seal image, the current sealhash and certB64 under serviceNo. Status 0
        // moves on to getSealHash; any other status, or a network failure, hides the dialog and
        // stops the chain.
        SendRequest.saveSealHash(getContext(), serviceNo, sealB64, sealhash, certB64, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccess", response);
                if (response.contains("<html>")) {
                    hideMyDialog();
                    Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                } else {
                    MainBean mBean = JSON.parseObject(response, MainBean.class);
                    if (mBean.getStatus() == 0) {
                        getSealHash();
                    } else {
                        hideMyDialog();
                        Toast.makeText(getActivity(), "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                hideMyDialog();
                Log.e("wkFailure", e.toString());
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks the server for the hash tied to serviceNo and routes to a signing path. It is also the
     * target of the delayed retry below.
     */
    private void getSealHash() {
        SendRequest.getSealHash(getContext(), serviceNo, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccess", response);
                if (response.contains("<html>")) {
                    hideMyDialog();
                    Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                } else {
                    GetSealHashBean mBean = JSON.parseObject(response, GetSealHashBean.class);
                    if (mBean.getStatus() == 0) {
                        sealhash = mBean.getData().getSealhash();
                        // An empty hash is retried by posting getSealHash on handler after 2000
                        // ms, with no limit on attempts. Polling continues until a hash arrives,
                        // an error stops it, or onDestroy clears the handler.
                        if (TextUtils.isEmpty(sealhash)) {
                            // Hash not ready yet, poll again
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getSealHash();
                                }
                            }, 2000);
                        } else {
                            // Server opType 9 signs with the local certificate in signHash.
                            // Otherwise a comma in the hash selects the per-hash chain in seals,
                            // and a single hash goes to seal. Example: "h1,h2" gives sealHashArray
                            // {h1, h2} and a count of 2, and starts seals(h1, 0).
                            if (mBean.getData().getOpType() == 9) {
                                signHash();
                            } else {
                                if (sealhash.contains(",")) {
                                    sealHashArray = sealhash.split(",");
                                    sealHashCount = sealHashArray.length;
                                    // Reset so that signatures from an earlier run are not carried
                                    // into this one.
                                    signB64s = "";
                                    seals(sealHashArray[0], 0);
                                } else {
                                    seal();
                                }
                            }
                        }
                    } else {
                        hideMyDialog();
                        Toast.makeText(getActivity(), "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                hideMyDialog();
                Log.e("wkFailure", e.toString());
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Signs the hashes one after another, then sends all signatures comma-separated
    private void seals(String sealHash, int sealHashCounter) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fileName", fileName);
            // The hash is Base64-decoded into raw bytes for the digest field. A decode error lands
            // in the outer catch and finishes the activity.
            jsonObject.put("digest", org2.bouncycastle.util.encoders.Base64.decode(sealHash));
            jsonObject.put("sealSN", sealSN);
            // SignResult reports through the listener. The next hash is signed only from
            // onSealResultSuccess, so the hashes are signed strictly in order, one at a time.
            GetSealResult getSealResult = new GetSealResult(getActivity());
            getSealResult.SignResult(jsonObject, new ISealResultListener() {
                @Override
                public void onSealResultSuccess(JSONObject jsonObject) {
                    try {
                        byte[] signatureByte = (byte[]) jsonObject.get("signature");
                        String signB64 = Base64.encodeToString(signatureByte, Base64.NO_WRAP) + ",";
                        signB64s = signB64s + signB64;
                        // Recursion walks the array by index. For hashes {a, b, c}, signB64s
                        // becomes "sa," then "sa,sb," then "sa,sb,sc,"; at index 2 the test 3 < 3
                        // fails, so the else branch runs.
                        if (sealHashCounter + 1 < sealHashCount) {
                            seals(sealHashArray[sealHashCounter + 1], sealHashCounter + 1);
                        } else {
                            // Drops the trailing comma, giving "sa,sb,sc" in the example. The
                            // server gets one comma-separated list in the same order as the
                            // hashes.
                            signB64s = signB64s.substring(0, signB64s.lastIndexOf(","));
                            SendRequest.qrCodeSeal(getContext(), serviceNo, passCode, commonCert, signB64s, new MOkCallBack() {
                                @Override
                                public void onSuccess(String response) {
                                    Log.e("wkSuccess", response);
                                    // An HTML reply here hides the dialog but leaves the activity
                                    // open, unlike the other failure branches, which call finish.
                                    if (response.contains("<html>")) {
                                        hideMyDialog();
                                        Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                                    } else {
                                        MainBean mBean = JSON.parseObject(response, MainBean.class);
                                        if (mBean.getStatus() == 0) {
                                            Toast.makeText(getActivity(), "数据发送成功", Toast.LENGTH_SHORT).show();
                                            // The usage log is written only after the server
                                            // accepts the signatures. saveSealAuthLog finishes the
                                            // activity whether the log call succeeds or fails.
                                            saveSealAuthLog();
                                        } else {
                                            Toast.makeText(getActivity(), "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                                            getActivity().finish();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Throwable e) {
                                    Log.e("wkFailure", e.toString());
                                    Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                                    getActivity().finish();
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e("wkException", e.toString());
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                }

                @Override
                public void onSealResultFailed(String s) {
                    // A signing failure shows the listener's message and closes the activity
                    // without contacting the server.
                    Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            });
        } catch (Exception e) {
            Log.e("wkException", e.toString());
            getActivity().finish();
        }
    }

    /**
     * Single-hash path: the same request as one step of seals, but the signature goes to
     * qrCodeSeal as is, with no comma handling.
     */
    private void seal() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fileName", fileName);
            jsonObject.put("digest", org2.bouncycastle.util.encoders.Base64.decode(sealhash));
            jsonObject.put("sealSN", sealSN);
            GetSealResult getSealResult = new GetSealResult(getActivity());
            getSealResult.SignResult(jsonObject, new ISealResultListener() {
                @Override
                public void onSealResultSuccess(final JSONObject jsonObject) {
                    try {
                        byte[] signatureByte = (byte[]) jsonObject.get("signature");
                        String signB64 = Base64.encodeToString(signatureByte, Base64.NO_WRAP);
                        Log.e("wkSignB64", signB64);
                        SendRequest.qrCodeSeal(getContext(), serviceNo, passCode, commonCert, signB64, new MOkCallBack() {
                            @Override
                            public void onSuccess(String response) {
                                Log.e("wkSuccess", response);
                                if (response.contains("<html>")) {
                                    hideMyDialog();
                                    Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                                } else {
                                    MainBean mBean = JSON.parseObject(response, MainBean.class);
                                    if (mBean.getStatus() == 0) {
                                        Toast.makeText(getActivity(), "数据发送成功", Toast.LENGTH_SHORT).show();
                                        saveSealAuthLog();
                                    } else {
                                        Toast.makeText(getActivity(), "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                                        getActivity().finish();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                Log.e("wkFailure", e.toString());
                                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                                getActivity().finish();
                            }
                        });
                    } catch (Exception e) {
                        Log.e("wkException", e.toString());
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                }

                @Override
                public void onSealResultFailed(String s) {
                    Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            });
        } catch (Exception e) {
            Log.e("wkException", e.toString());
            getActivity().finish();
        }
    }

    /**
     * Used when the server's opType is 9. It signs the decoded hash with cert directly instead of
     * going through GetSealResult.
     */
    private void signHash() {
        try {
            //调取KEY，sealhash：原文Base64
            byte[] sealhashByte = org2.bouncycastle.util.encoders.Base64.decode(sealhash);
            // Opens and logs in to the certificate's device before cert.sign. If cert is null
            // because no certificate matched commonCert, the exception is caught below and the
            // activity finishes.
            cert.getContainer().getDevice().open();
            cert.getContainer().getDevice().login("123456");
            byte[] signature = cert.sign(sealhashByte);
            String signB64 = Base64.encodeToString(signature, Base64.NO_WRAP);
            Log.e("wkSignB64", signB64);
            SendRequest.qrCodeSeal(getContext(), serviceNo, passCode, commonCert, signB64, new MOkCallBack() {
                @Override
                public void onSuccess(String response) {
                    Log.e("wkSuccess", response);
                    if (response.contains("<html>")) {
                        hideMyDialog();
                        Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    } else {
                        MainBean mBean = JSON.parseObject(response, MainBean.class);
                        if (mBean.getStatus() == 0) {
                            Toast.makeText(getActivity(), "数据发送成功", Toast.LENGTH_SHORT).show();
                            saveSealAuthLog();
                        } else {
                            Toast.makeText(getActivity(), "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    Log.e("wkFailure", e.toString());
                    Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            });
        } catch (Exception e) {
            Log.e("wkException", e.toString());
            getActivity().finish();
        }
    }

    /**
     * Final step of every successful signing path. Both outcomes close the activity, so the log
     * result never changes what the user sees.
     */
    private void saveSealAuthLog() {
        SendRequest.saveSealAuthLog(getContext(), passCode, userId, sealSN, fileName, new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                Log.e("wkSuccess", response);
                getActivity().finish();
            }

            @Override
            public void onFailure(Throwable e) {
                Log.e("wkFailure", e.toString());
                getActivity().finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending getSealHash poll so it cannot run after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
