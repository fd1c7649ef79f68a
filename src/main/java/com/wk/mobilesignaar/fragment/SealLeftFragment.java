/*
 * Lets the user pick a seal tied to a signing certificate and then runs a server-driven sealing
 * round with it. On each resume the fragment reads its arguments, finds the signing certificate
 * whose subject item matches commonCert, and loads that certificate's seals on a background task
 * into a grid whose extra last cell opens NewSealActivity. Confirming with a seal selected uploads
 * the seal, then polls the server every two seconds until a hash appears. That hash is signed by
 * the certificate directly (server opType 9), page by page when it is comma-separated, or once,
 * and the signature is sent back with qrCodeSeal. A successful send is logged through
 * saveSealAuthLog, and most paths after signing finish the hosting activity.
 */
package com.wk.mobilesignaar.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.quasadex.base.SealManager;
import com.quasadex.seseal.ISealParser;
import com.pelverix.pdf.reader.interf.ISealResultListener;
import com.pelverix.pdf.reader.util.GetSealResult;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.activity.SignatureManage.NewSealActivity;
import com.wk.mobilesignaar.adapter.SealLeftAdapter;
import com.wk.mobilesignaar.baseUI.BaseFragment;
import com.wk.mobilesignaar.bean.GetSealHashBean;
import com.wk.mobilesignaar.bean.MainBean;
import com.wk.mobilesignaar.bean.SignatureBean;
import com.wk.mobilesignaar.http.MOkCallBack;
import com.wk.mobilesignaar.http.SendRequest;
import com.wk.mobilesignaar.utils.CertUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class SealLeftFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Bound in initView; onPostExecute switches their visibility depending on how many seals were
     * loaded.
     */
    private TextView tvNoData;
    private GridView gridView;
    private TextView tvConfirm;
    private String passCode = "";
    /**
     * Compared against subject item (7, 0) of every signing certificate to choose cert, so it must
     * be present in the arguments or displaySealLeft throws.
     */
    private String commonCert = "";
    private String serviceNo = "";//服务流水号
    private String pdfJson = "";//要上传的文件列表 做签章用
    private Set<String> authSealSNSet;
    private String userId = "";//当前的用户id
    private int opType = -1;//业务类型
    private String userType = "0";//0:APP用的二维码 1：PC用的二维码
    /**
     * Base64 of the matched certificate's DER encoding without line breaks, sent along with the
     * seal in saveSealHash.
     */
    private String certB64 = "";
    /**
     * Only displaySealLeft assigns this and nothing resets it to null, so a match from an earlier
     * resume stays in place. While it is null, seals are never loaded and signHash is never
     * reached.
     */
    private Cert cert = null;
    /**
     * Replaced wholesale by the background task's result rather than filled in place.
     */
    private List<ISealParser> iSealParserList = new ArrayList<>();
    private SealLeftAdapter sealLeftAdapter;
    /**
     * One bean per loaded seal, in the order returned. Grid positions index this list directly,
     * and a click at position equal to its size is treated as the add cell.
     */
    private ArrayList<SignatureBean> signatureBeanArrayList = new ArrayList<>();
    /**
     * sealSN and sealB64 are set only by a grid item click, and confirming does nothing while
     * sealB64 is empty.
     */
    private String sealSN = "";
    private String sealB64 = "";
    /**
     * Assigned only by getSealHash, so it is still empty when the first saveSealHash of a fragment
     * instance uploads it.
     */
    private String sealhash = "";


    /**
     * Used only for the two-second retry in getSealHash; onDestroy empties its queue so a pending
     * retry cannot run after teardown.
     */
    private Handler handler = new Handler();
    /**
     * Built once per fragment instance from the current milliseconds, so every signing request and
     * the auth log from this instance share the same file name.
     */
    private String fileName = "文档" + System.currentTimeMillis() + ".pdf";

    @Override
    protected int createViewLayoutId() {
        return R.layout.fragment_seal_left;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        // The click handler below treats position == signatureBeanArrayList.size() as the add
        // cell. Any other position is a single-choice pick: every bean is unchecked, then only the
        // tapped one is checked and its seal's serial number and Base64 image are kept for
        // confirming.
        tvNoData = rootView.findViewById(R.id.tv_seal_left_no_data);
        gridView = rootView.findViewById(R.id.gv_seal_left);
        tvConfirm = rootView.findViewById(R.id.tv_seal_left_confirm);
        tvConfirm.setOnClickListener(this);
        //gridView的点击事件（设置签名图章是否被选中）
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            //判断是不是点击了最后一个 添加签名按钮
            if (position == signatureBeanArrayList.size()) {
                // A null userType (argument missing) also falls to the else branch and sends 0.
                if ("1".equals(userType)){
                    Log.e("wk","点击了添加按钮1");
                    startActivity(new Intent(getActivity(), NewSealActivity.class).putExtra("userType", 1));
                }else {
                    Log.e("wk","点击了添加按钮0");
                    startActivity(new Intent(getActivity(), NewSealActivity.class).putExtra("userType", 0));
                }
            } else {
                for (SignatureBean signatureBean : signatureBeanArrayList) {
                    signatureBean.setChecked(false);
                }
                // Unchecking all beans first keeps exactly one seal marked, so sealSN and sealB64
                // always describe the highlighted cell.
                signatureBeanArrayList.get(position).setChecked(true);
                sealLeftAdapter.notifyDataSetChanged();
                sealSN = signatureBeanArrayList.get(position).getiSealParser().getSerialNumber();
                Log.e("wk", "sealSN==" + sealSN);
                //至此拿到选中签章的sealSN之后，就可以上传签章了
                sealB64 = signatureBeanArrayList.get(position).getiSealParser().getSealBase64();
                Log.e("wk", "sealB64==" + sealB64);
            }
        });
    }

    /**
     * Per-page hashes from splitting sealhash on commas; seals reads them by index, and
     * sealHashCount holds their number.
     */
    private String[] sealHashArray;

    @Override
    protected void initData() {
    }

    @Override
    public void onResume() {
        // Reloading on every resume makes a seal created in NewSealActivity appear after
        // returning. Both lists are cleared first so the reload does not append duplicates to the
        // list the adapter shows.
        super.onResume();
        Bundle bundle = getArguments();
        if (bundle != null) {
            passCode = bundle.getString("passCode");
            commonCert = bundle.getString("commonCert");
            serviceNo = bundle.getString("serviceNo");
            pdfJson = bundle.getString("pdfJson");
            authSealSNSet = (Set<String>) bundle.getSerializable("authSealSNSet");
            userId = bundle.getString("userId");
            // Defaults to -1 when the argument is absent. It only picks the dialog text in
            // onClick; branching after the hash arrives uses the opType in the server response
            // instead.
            opType = bundle.getInt("opType", -1);
            userType = bundle.getString("userType");
        }
        iSealParserList.clear();
        signatureBeanArrayList.clear();
        //显示签章列表
        displaySealLeft();
    }

    /**
     * Collects every signing certificate from the provider manager and keeps the one whose subject
     * item matches commonCert. Because the loop never breaks, the last match in the list wins. Any
     * exception, including a null commonCert, ends in the "获取证书失败" toast with no seals loaded.
     */
    private void displaySealLeft() {
        try {
            List<Cert> allSignCertList = new ArrayList<>();
            int certCount = CertUtil.getProviderManager(getActivity()).getSignCertCount();
            for (int i = 0; i < certCount; i++) {
                allSignCertList.add(CertUtil.getProviderManager(getActivity()).getSignCert(i));
            }
            for (int j = 0; j < allSignCertList.size(); j++) {
                if (commonCert.equals(allSignCertList.get(j).getSubjectItem(7, 0))) {
                    cert = allSignCertList.get(j);
                    // Computed together with the match so that certB64 always encodes the same
                    // certificate that is later used for seal lookup and signHash.
                    certB64 = Base64.encodeToString(cert.getX509Certificate().getEncoded(), Base64.NO_WRAP);
                }
            }
            if (cert != null) {
                getSealParserListByCert();
            } else {
                Toast.makeText(getActivity(), "证书不存在", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("wkException", e.toString());
            Toast.makeText(getActivity(), "获取证书失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the seals bound to cert from the seal service off the main thread and builds the
     * grid when done. A null result means the lookup threw, so only a network toast is shown and
     * the grid keeps whatever it had.
     */
    @SuppressLint("StaticFieldLeak")
    private void getSealParserListByCert() {
        new AsyncTask<Void, List<ISealParser>, List<ISealParser>>() {
            @Override
            protected List<ISealParser> doInBackground(Void... voids) {
                try {
                    SealManager sealManager = new SealManager(getActivity());
                    Log.e("wk", cert.getSubjectItem(7, 0));
                    // The list from this background call also overwrites the iSealParserList
                    // field, so the later size logs read the same list as the result.
                    iSealParserList = sealManager.getSealParserListByCert(cert, getString(R.string.BaseSEALURL));
                } catch (Exception e) {
                    Log.e("wkException", e.toString());
                    return null;
                }
                return iSealParserList;
            }

            @Override
            protected void onPostExecute(List<ISealParser> list) {
                super.onPostExecute(list);
                if (list == null) {
                    Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                    return;
                }
                // With seals present the confirm button is shown. With an empty list the grid is
                // still shown, so its add cell stays reachable, but confirm is hidden since there
                // is nothing to pick.
                if (list.size() > 0) {
                    tvNoData.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                    tvConfirm.setVisibility(View.VISIBLE);
                    for (ISealParser iSealParser : list) {
                        SignatureBean signatureBean = new SignatureBean();
                        signatureBean.setiSealParser(iSealParser);
                        signatureBean.setChecked(false);
                        signatureBeanArrayList.add(signatureBean);
                    }
                    Log.e("wk", "Left个数==" + iSealParserList.size());
                    // The adapter is handed the shared bean list itself, so the item click's
                    // checked flags and notifyDataSetChanged act on exactly what it displays.
                    sealLeftAdapter = new SealLeftAdapter(getActivity(), signatureBeanArrayList, userType);
                    gridView.setAdapter(sealLeftAdapter);
                    sealLeftAdapter.notifyDataSetChanged();
                } else {
                    tvNoData.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                    tvConfirm.setVisibility(View.GONE);
                    Log.e("wk", "Left个数==" + iSealParserList.size());
                    sealLeftAdapter = new SealLeftAdapter(getActivity(), signatureBeanArrayList, userType);
                    gridView.setAdapter(sealLeftAdapter);
                    sealLeftAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }


    @Override
    public void onClick(View view) {
        // Confirm only acts once a seal has been picked. Both branches show the same waiting
        // dialog with different text, and the whole chain that follows hides it or finishes the
        // activity.
        if (view.getId() == R.id.tv_seal_left_confirm && !TextUtils.isEmpty(sealB64)) {
            if (opType == 9) {
                createMyDialog("请到PC端继续盖章···");
            } else {
                createMyDialog("请稍候···");
            }
            showMyDialog();
            saveSealHash();
        }
    }


    /**
     * First step after confirming: sends serviceNo, the chosen seal image, the current sealhash
     * and certB64. A response containing "<html>" is treated as an error page rather than JSON.
     * Status 0 starts hash polling; anything else shows the server message and stops.
     */
    private void saveSealHash() {
        SendRequest.saveSealHash(getContext(), serviceNo, sealB64, sealhash, certB64, new MOkCallBack() {
            @Override
            public void onSuccess(String s) {
                Log.e("wkSuccess", s);
                if (s.contains("<html>")) {
                    hideMyDialog();
                    Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                MainBean mBean = JSON.parseObject(s, MainBean.class);
                if (mBean.getStatus() == 0) {
                    getSealHash();
                } else {
                    hideMyDialog();
                    Toast.makeText(getActivity(), "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                hideMyDialog();
                Log.e("wkFailure", throwable.toString());
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }


    private int sealHashCount = 0;


    //pc端进来获取摘要后，调用盖章
    private void getSealHash() {
        SendRequest.getSealHash(getContext(), serviceNo, new MOkCallBack() {
            @Override
            public void onSuccess(String s) {
                Log.e("wkSuccess", s);
                if (s.contains("<html>")) {
                    hideMyDialog();
                    Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                    return;
                }
                GetSealHashBean mBean = JSON.parseObject(s, GetSealHashBean.class);
                if (mBean.getStatus() == 0) {
                    sealhash = mBean.getData().getSealhash();
                    if (TextUtils.isEmpty(sealhash)) {
                        //摘要尚未生成，2秒后重新获取
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getSealHash();
                            }
                        }, 2000);
                    } else {
                        //判断是否是二维码做印章功能
                        if (mBean.getData().getOpType() == 9) {
                            signHash();
                        } else if (sealhash.contains(",")) {
                            //在这里按批次处理页面的hash
                            sealHashArray = sealhash.split(",");
                            sealHashCount = sealHashArray.length;
                            // Cleared before the first page so signatures from an earlier round
                            // are not carried into this one.
                            signB64s = "";
                            seals(sealHashArray[0], 0);
                        } else {
                            seal();
                        }
                    }
                } else {
                    hideMyDialog();
                    Toast.makeText(getActivity(), "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                hideMyDialog();
                Log.e("wkFailure", throwable.toString());
                Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }


    private String signB64s = "";
    /**
     * Signs one page hash with the chosen seal, then calls itself for the next index from the
     * success callback. Pages are therefore signed strictly in order, one at a time, and each
     * signature is appended to signB64s followed by a comma.
     */
    private void seals(String sealhashPage, int hashPage) {
        try {
            JSONObject object = new JSONObject();
            object.put("fileName", fileName);
            // The page hash arrives as Base64 text and is decoded to raw bytes for the digest
            // field.
            object.put("digest", org2.bouncycastle.util.encoders.Base64.decode(sealhashPage));
            object.put("sealSN", sealSN);
            GetSealResult getSealResult = new GetSealResult(getActivity());
            getSealResult.SignResult(object, new ISealResultListener() {
                @Override
                public void onSealResultSuccess(JSONObject jsonObject) {
                    try {
                        byte[] signature = (byte[]) jsonObject.get("signature");
                        String signB64 = Base64.encodeToString(signature, Base64.NO_WRAP) + ",";
                        signB64s = signB64s + signB64;
                        // For three pages, indexes 0 and 1 recurse, and index 2 falls through to
                        // upload. At that point signB64s is "s0,s1,s2," and trimming at the last
                        // comma leaves "s0,s1,s2", in the same order as the page hashes.
                        if (hashPage + 1 < sealHashCount){
                            seals(sealHashArray[hashPage + 1], hashPage + 1);
                        }else {
                            signB64s = signB64s.substring(0, signB64s.lastIndexOf(","));
                            SendRequest.qrCodeSeal(getContext(), serviceNo, passCode, commonCert, signB64s, new MOkCallBack() {
                                @Override
                                public void onSuccess(String s) {
                                    Log.e("wkSuccess", s);
                                    if (s.contains("<html>")) {
                                        hideMyDialog();
                                        Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    MainBean mBean = JSON.parseObject(s, MainBean.class);
                                    if (mBean.getStatus() == 0) {
                                        Toast.makeText(getActivity(), "数据发送成功", Toast.LENGTH_SHORT).show();
                                        // Only a status-0 reply goes on to log the seal use; every
                                        // other reply or failure closes the activity, except the
                                        // "<html>" case, which only hides the dialog.
                                        saveSealAuthLog();
                                    } else {
                                        Toast.makeText(getActivity(), "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                                        getActivity().finish();
                                    }
                                }

                                @Override
                                public void onFailure(Throwable throwable) {
                                    Log.e("wkFailure", throwable.toString());
                                    Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                                    getActivity().finish();
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e("wkException", e.toString());
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        // An exception while reading the signature or preparing the next request
                        // closes the activity, abandoning any pages not yet signed.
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

    //使用印章盖章
    private void seal() {
        try {
            JSONObject object = new JSONObject();
            object.put("fileName", fileName);
            object.put("digest", org2.bouncycastle.util.encoders.Base64.decode(sealhash));
            object.put("sealSN", sealSN);
            GetSealResult getSealResult = new GetSealResult(getActivity());
            getSealResult.SignResult(object, new ISealResultListener() {
                @Override
                public void onSealResultSuccess(JSONObject jsonObject) {
                    try {
                        byte[] signature = (byte[]) jsonObject.get("signature");
                        String signB64 = Base64.encodeToString(signature, Base64.NO_WRAP);
                        Log.e("wkSignB64", signB64);
                        SendRequest.qrCodeSeal(getContext(), serviceNo, passCode, commonCert, signB64, new MOkCallBack() {
                            @Override
                            public void onSuccess(String s) {
                                Log.e("wkSuccess", s);
                                if (s.contains("<html>")) {
                                    hideMyDialog();
                                    Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                MainBean mBean = JSON.parseObject(s, MainBean.class);
                                if (mBean.getStatus() == 0) {
                                    Toast.makeText(getActivity(), "数据发送成功", Toast.LENGTH_SHORT).show();
                                    saveSealAuthLog();
                                } else {
                                    Toast.makeText(getActivity(), "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                                    getActivity().finish();
                                }
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                Log.e("wkFailure", throwable.toString());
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

    //使用签名做签章
    private void signHash() {
        // Signs the decoded hash bytes with the matched certificate instead of a seal, with no
        // seal signing service involved. cert is non-null here because the seal grid, and so
        // confirm, only loads after a match.
        try {
            byte[] hashBytes = org2.bouncycastle.util.encoders.Base64.decode(sealhash);
            cert.getContainer().getDevice().open();
            cert.getContainer().getDevice().login("123456");
            byte[] signBytes = cert.sign(hashBytes);
            String signB64 = Base64.encodeToString(signBytes, Base64.NO_WRAP);
            Log.e("wkSignB64", signB64);
            SendRequest.qrCodeSeal(getContext(), serviceNo, passCode, commonCert, signB64, new MOkCallBack() {
                @Override
                public void onSuccess(String s) {
                    Log.e("wkSuccess", s);
                    if (s.contains("<html>")) {
                        hideMyDialog();
                        Toast.makeText(getActivity(), "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    MainBean mBean = JSON.parseObject(s, MainBean.class);
                    if (mBean.getStatus() == 0) {
                        Toast.makeText(getActivity(), "数据发送成功", Toast.LENGTH_SHORT).show();
                        saveSealAuthLog();
                    } else {
                        Toast.makeText(getActivity(), "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.e("wkFailure", throwable.toString());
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
     * 记录本次签章
     */
    private void saveSealAuthLog() {
        // Records that sealSN was used on fileName for this passCode and user. The activity
        // finishes whether or not the record succeeds, so a failed log does not undo the seal
        // already sent.
        SendRequest.saveSealAuthLog(getContext(), passCode, userId, sealSN, fileName, new MOkCallBack() {
            @Override
            public void onSuccess(String s) {
                Log.e("wkSuccess", s);
                getActivity().finish();
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e("wkFailure", throwable.toString());
                getActivity().finish();
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending two-second getSealHash retry, if any, so polling stops with the
        // fragment.
        handler.removeCallbacksAndMessages(null);
    }
}
