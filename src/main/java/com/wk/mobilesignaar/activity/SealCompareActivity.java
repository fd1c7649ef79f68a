/*
 * Lets the user turn a prepared seal image into a seal backed by a signing certificate on the
 * device, then register that seal with the server. initData loads the stored user values and shows
 * a sample seal next to the image at the operatedPath extra. Submit checks the image, re-saves it
 * as a PNG and picks the local signing certificate whose subject item 7 equals the stored
 * commonCert. It then has GetSealByCert build the seal and reloads seals through PDFApplication
 * before saveSeal posts the result. onActivityResult leads into the same reload-and-save path, and
 * saveSeal reads the picPath, sealSN, sealBase64 and certCN fields, which must be set before it
 * runs.
 */
package com.wk.mobilesignaar.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.tellafen.crypto.Cert;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFException;
import com.pelverix.pdf.reader.interf.ISealCreateListener;
import com.pelverix.pdf.reader.util.GetSealByCert;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.baseUI.BaseActivity;
import com.wk.mobilesignaar.bean.MainBean;
import com.wk.mobilesignaar.http.MOkCallBack;
import com.wk.mobilesignaar.http.SendRequest;
import com.wk.mobilesignaar.utils.BitmapManager;
import com.wk.mobilesignaar.utils.CertUtil;
import com.wk.mobilesignaar.utils.SPUtils;
import com.wk.mobilesignaar.utils.WKUtils;
import com.wk.mobilesignaar.utils.check.SyncUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class SealCompareActivity extends BaseActivity implements View.OnClickListener {

    private ImageView seal_compare_orgin_im,seal_compare_operated_im,ms_seal_compare_back_im;
    private TextView seal_compare_submit_tv,seal_compare_collect_tv;
    private EditText seal_compare_name_et;

    /**
     * Comes from the "operatedPath" intent extra; the submit handler reads it as Base64 and as raw
     * bytes for the PNG check.
     */
    private String operatedPath = "";
    private String passCode = "";
    /**
     * Set in newSeal only when a sign certificate's subject item 7 equals commonCert; left null,
     * it ends that flow with a "certificate missing" toast.
     */
    private Cert cert = null;
    /**
     * Holds the Base64 of the chosen image at first; newSeal replaces it with the Base64 of the
     * re-saved PNG, which is what gets sent.
     */
    private String certB64 = "";
    private String sealB64 = "";
    private String sealName = "";
    /**
     * Stays -1 unless the stored isCompany value is exactly "0" or "1"; it is sent to the seal
     * creator and passed on to SealConvertActivity.
     */
    private int userType = -1;
    private String picPath = "";
    /**
     * Nothing in this class assigns it, so saveSeal sends it as an empty string.
     */
    private String sealTypeId = "";
    /**
     * sealSN and sealBase64, like picPath, are filled from a seal creation result JSON before
     * saveSeal reads them.
     */
    private String sealSN = "";
    private String sealBase64 = "";
    private String deviceSN = "";
    private String commonCert = "";
    private String certCN = "";
    /**
     * Chooses which screen the collect button reopens: 1 for SealConvertActivity, 2 for
     * SealCropActivity; any other value just closes this screen.
     */
    private int type = -1;

    @Override
    public int intiLayout() {
        return R.layout.activity_seal_compare;
    }

    @Override
    public void initView() {
        seal_compare_orgin_im = findViewById(R.id.seal_compare_orgin_im);
        seal_compare_operated_im = findViewById(R.id.seal_compare_operated_im);
        seal_compare_submit_tv = findViewById(R.id.seal_compare_submit_tv);
        seal_compare_collect_tv = findViewById(R.id.seal_compare_collect_tv);
        seal_compare_name_et = findViewById(R.id.seal_compare_name_et);
        ms_seal_compare_back_im = findViewById(R.id.ms_seal_compare_back_im);

        seal_compare_submit_tv.setOnClickListener(this);
        seal_compare_collect_tv.setOnClickListener(this);
        ms_seal_compare_back_im.setOnClickListener(this);

        // Prepares the waiting dialog that later showMyDialog and hideMyDialog calls open and
        // close.
        createMyDialog("请稍候···");
    }

    @Override
    public void initData() {
        passCode = SPUtils.getString("passCode","");
        deviceSN = SPUtils.getString("deviceId","");
        commonCert = SPUtils.getString("commonCert","");
        type = getIntent().getIntExtra("type",-1);
        String isCompany = SPUtils.getString("isCompany","");
        if ("0".equals(isCompany)) {
            userType = 0;
        } else if ("1".equals(isCompany)) {
            userType = 1;
        }
        // The caller must supply this extra, because the File constructor below does not accept a
        // null path.
        operatedPath = getIntent().getStringExtra("operatedPath");
        File operatedFile = new File(operatedPath);
        // Without the image file the screen shows a toast and closes before any view is filled.
        if (!operatedFile.exists()) {
            SyncUtils.showShortToast(getApplicationContext(),"未获取到图片");
            finish();
            return;
        }
        seal_compare_orgin_im.setImageResource(R.mipmap.ms_seal_eg);
        seal_compare_operated_im.setImageURI(Uri.fromFile(operatedFile));
        // A userType of 1 reads companyName; 0 or -1 both fall back to idCardName.
        String userName = SPUtils.getString(userType==1 ? "companyName":"idCardName","");
        // The default name always ends in the seal suffix, so it is never empty even when no user
        // name is stored; the field is then hidden, so users never edit it here.
        seal_compare_name_et.setText(userName+"的印章");
        seal_compare_name_et.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.seal_compare_submit_tv) {
            // Reads the hidden name field, so the emptiness check below only fails if that text
            // was cleared.
            String seal_compare_name = seal_compare_name_et.getText().toString();
            if (TextUtils.isEmpty(seal_compare_name)) {
                SyncUtils.showShortToast(getApplicationContext(),"请输入印章名称");
                return;
            }
            sealName = seal_compare_name;
            try {
                sealB64 = WKUtils.encodeBase64File(operatedPath);
                Bitmap bitmap ;
                // Before Lollipop it decodes the bounds only, so BitmapManager.computeSampleSize
                // can pick inSampleSize from the real size before the second, full decode.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(Base64.decode(sealB64,0),0,Base64.decode(sealB64,0).length,opts);

                    opts.inSampleSize = BitmapManager.computeSampleSize(opts,-1,128*128);
                    opts.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeByteArray(Base64.decode(sealB64,0),0,Base64.decode(sealB64,0).length,opts);
                } else {
                    // From Lollipop on, the image is decoded at full size with no sampling.
                    bitmap = BitmapFactory.decodeByteArray(Base64.decode(sealB64, 0), 0, Base64.decode(sealB64, 0).length);
                }
                // An undecodable image gives a null bitmap, and the resulting exception goes to
                // the catch below, which closes the screen; an opaque image is rejected with a
                // toast.
                if (!bitmap.hasAlpha()) {
                    Toast.makeText(this,"请选择带有透明度的图片",Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // The ".png" test is a substring match anywhere in the path. If image2byte
                    // returns null or the file is shorter than 26 bytes, indexing throws and the
                    // catch closes the screen.
                    if (operatedPath.contains(".png") && image2byte(operatedPath)[25] == 3) {
                        // PNG 文件第 25 字节为色彩类型，值为 3（索引色）的图片不予使用
                        Toast.makeText(this,"所选图片格式不符合要求，请更换其它图片",Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // Height and width come from string resources and are passed in newSeal's
                        // parameter order: height first.
                        newSeal(bitmap,getString(R.string.ms_seal_height_server),getString(R.string.ms_seal_width_server));
                    }
                }
            } catch (Exception e) {
                Log.e("wkException", e.toString());
                finish();
            }
        } else if (v.getId() == R.id.seal_compare_collect_tv) {
            if (type == 1) {
                startActivity(new Intent(this,SealConvertActivity.class).putExtra("userType",userType));
            } else if (type == 2) {
                startActivity(new Intent(this,SealCropActivity.class));
            }
            // Closes this screen after launching the next one, so it does not stay on the back
            // stack.
            finish();
        } else if (v.getId() == R.id.ms_seal_compare_back_im) {
            finish();
        }
    }

    /**
     * 用本地签名证书生成印章
     * @param sealBitmap
     * @param sealHeight
     * @param sealWidth
     */
    private void newSeal(final Bitmap sealBitmap, String sealHeight, String sealWidth) {
        // The dialog stays up until an error branch here hides it or one of the asynchronous
        // callbacks does.
        showMyDialog();
        try {
            // The bitmap is only null-checked; the PNG is decoded again from sealB64 at full size,
            // so a sampled bitmap from the caller never reaches the file.
            if (sealBitmap != null) {
                // The timestamp runs down to the second, so two saves within the same second build
                // the same path.
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date1 = new Date();
                String imageName1 = simpleDateFormat1.format(date1);
                String imagePath1 = Environment.getExternalStorageDirectory().getPath() + "/yizhengqian/" + imageName1 + "seal0.png";
                File seal_file1 = SyncUtils.saveBitmapToPNG(getApplicationContext(), BitmapFactory.decodeByteArray(Base64.decode(sealB64, 0), 0, Base64.decode(sealB64, 0).length,null), imagePath1);
                sealB64 = WKUtils.encodeBase64File(seal_file1.getPath());
            }

            // Resets the provider manager, then fetches each sign certificate from index 0 to
            // count minus 1 into one list.
            List<Cert> allSignCertList = new ArrayList<>();
            CertUtil.getProviderManager(this).reset();
            int certCount = CertUtil.getProviderManager(this).getSignCertCount();
            for (int i = 0; i < certCount; i++) {
                allSignCertList.add(CertUtil.getProviderManager(this).getSignCert(i));
            }
            // The loop does not stop at the first match, so the last matching certificate wins;
            // with no match, cert keeps its earlier value.
            for (int j = 0; j < allSignCertList.size(); j++) {
                if (commonCert.equals(allSignCertList.get(j).getSubjectItem(7, 0))) {
                    cert = allSignCertList.get(j);
                }
            }

            if (cert != null) {
                // The DER-encoded certificate is Base64-encoded with NO_WRAP, so it stays one line
                // inside the JSON.
                certB64 = android.util.Base64.encodeToString(cert.getX509Certificate().getEncoded(), android.util.Base64.NO_WRAP);
                certCN = cert.getSubjectItem(7, 0);
                Log.e("wkNewSeal", certB64 + "||||" + sealName + "||||" + certCN);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("certB64", certB64);
                jsonObject.put("sealB64", sealB64);
                jsonObject.put("sealName", sealName);
                jsonObject.put("userType", userType);
                jsonObject.put("userName", certCN);
                jsonObject.put("sealOwner", cert.getSubjectItem(0, 0));
                // sealStart and sealExprie are milliseconds since the epoch, taken from the
                // certificate's validity dates.
                jsonObject.put("sealStart", cert.getNotBefore().getTime());
                jsonObject.put("sealExprie", cert.getNotAfter().getTime());
                jsonObject.put("sealHeight", sealHeight);
                jsonObject.put("sealWidth", sealWidth);

                GetSealByCert getSealByCert = new GetSealByCert(SealCompareActivity.this);
                // On success the callback moves the seal reload onto the UI thread; on failure it
                // shows the message and closes the screen.
                getSealByCert.CreateSeal(jsonObject.toString(), new ISealCreateListener() {
                    @Override
                    public void onSealCreateSuccess(String json) {
                        Log.e("wk", "onSealCreateSuccessJson==" + json);
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            Log.e("wk", "pictureType==" + jsonObject.getString("pictureType"));

                            picPath = jsonObject.getString("picture");
                            // The picture value is URL-encoded as UTF-8 before saveSeal sends it.
                            picPath = URLEncoder.encode(picPath,"UTF-8");
                            sealSN = jsonObject.getString("sealSerialNumber");
                            sealBase64 = jsonObject.getString("sealBase64");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The online flag is set before loading and cleared only in
                                    // onExecuteSuccess, so a failed load leaves it true.
                                    PDFApplication.isRequestOnline = true;
                                    PDFApplication.asyncLoadSeals(new PDFApplication.AsyncTaskListener() {
                                        @Override
                                        public void onExecutePre() {
                                            isRunning = true;
                                            showMyDialog();
                                        }

                                        @Override
                                        public void onExecuteSuccess() {
                                            PDFApplication.isRequestOnline = false;
                                            hideMyDialog();
                                            // The success and failure handlers both go on to
                                            // saveSeal, so the server save does not depend on the
                                            // local seal reload succeeding.
                                            saveSeal();
                                        }

                                        @Override
                                        public void onExecuteFail(PDFException exception) {
                                            SyncUtils.showShortToast(getApplicationContext(), exception.getMessage());
                                            hideMyDialog();
                                            saveSeal();
                                        }
                                    });
                                }
                            });
                        } catch (Exception e) {
                            Log.e("wkException", e.toString());
                            finish();
                        }
                    }

                    @Override
                    public void onSealCreateFailed(String message) {
                        Log.e("wk", "onSealCreateFailed==" + message);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                // Reached when no sign certificate matched commonCert.
                hideMyDialog();
                Toast.makeText(getApplicationContext(), "证书不存在", Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
            hideMyDialog();
            Log.e("wkException", e.toString());
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 0, RESULT_CANCELED, is ignored with nothing shown.
        if (resultCode == 0) {
            return;
        }
        // Only request 101 with result 102 is handled, reading the "json" extra; code "0" means
        // the seal was created.
        if (requestCode==101 && resultCode==102) {
            String json = data.getStringExtra("json");
            Log.e("wk", "onActivityResultJson==" + json);
            try {
                JSONObject jsonObject = new JSONObject(json);
                String code = jsonObject.getString("code");
                if(code.equals("0")){
                    picPath = jsonObject.getString("picture");
                    picPath = URLEncoder.encode(picPath,"UTF-8");
                    sealSN = jsonObject.getString("sealSerialNumber");
                    sealBase64 = jsonObject.getString("sealBase64");
                    PDFApplication.isRequestOnline = true;
                    // Same reload-then-save sequence as in newSeal's success callback; no
                    // runOnUiThread is needed because onActivityResult already runs on the UI
                    // thread.
                    PDFApplication.asyncLoadSeals(new PDFApplication.AsyncTaskListener() {
                        @Override
                        public void onExecutePre() {
                            isRunning = true;
                            showMyDialog();
                        }

                        @Override
                        public void onExecuteSuccess() {
                            PDFApplication.isRequestOnline = false;
                            hideMyDialog();
                            saveSeal();
                        }

                        @Override
                        public void onExecuteFail(PDFException exception) {
                            SyncUtils.showShortToast(getApplicationContext(),exception.getMessage());
                            hideMyDialog();
                            saveSeal();
                        }
                    });
                }else{
                    // Any code other than "0" shows the returned msg and closes the screen.
                    String msg = jsonObject.getString("msg");
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    finish();
                }
            } catch (Exception e) {
                Log.e("wkException", e.toString());
                finish();
            }
        }
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks; any I/O failure is printed and the
     * method returns null, so callers must expect null.
     */
    public byte[] image2byte(String path){
        byte[] data = null;
        FileInputStream input = null;
        try {
            input = new FileInputStream(new File(path));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int numBytesRead = 0;
            while ((numBytesRead = input.read(buf)) != -1) {
                output.write(buf, 0, numBytesRead);
            }
            data = output.toByteArray();
            output.close();
            input.close();
        }
        catch (FileNotFoundException ex1) {
            ex1.printStackTrace();
        }
        catch (IOException ex1) {
            ex1.printStackTrace();
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        return data;
    }

    /**
     * 服务器存印章
     */
    private void saveSeal() {
        // Sends the values gathered in initData and the creation callbacks, with an empty string
        // as the last argument.
        showMyDialog();
        SendRequest.saveSeal(getApplicationContext(), passCode, sealName, picPath, sealTypeId, sealSN, sealBase64, deviceSN, certCN, "", new MOkCallBack() {
            @Override
            public void onSuccess(String response) {
                hideMyDialog();
                Log.e("wkSuccess",response);
                // A response containing "<html>" is treated as an error page rather than JSON; the
                // screen stays open after the toast.
                if (response.contains("<html>")) {
                    Toast.makeText(getApplicationContext(),"无法从后台拿到数据，请尝试重新打开",Toast.LENGTH_SHORT).show();
                } else {
                    // Parses with fastjson into MainBean, shows its msg and closes the screen
                    // whatever the message says.
                    MainBean mBean = JSON.parseObject(response, MainBean.class);
                    Toast.makeText(getApplicationContext(), ""+ mBean.getMsg(), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // On a network failure the dialog is hidden and the screen stays open with a
                // network warning.
                hideMyDialog();
                Log.e("wkFailure",e.toString());
                Toast.makeText(getApplicationContext(),"请检查网络",Toast.LENGTH_SHORT).show();
            }
        });
    }
}
