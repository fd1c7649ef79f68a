/*
 * Creates a new seal for the current user and uploads it to the server. initData branches on the
 * userType and type extras: it opens a conversion screen, sends the user to a gallery pick that
 * leads either to a transparency check or to a crop screen, or builds the seal straight from the
 * signing certificate. newSeal picks the device signing certificate whose subject item 7 equals
 * the stored commonCert and sends its data, plus any chosen picture, to the seal creator. On
 * success the returned picture, serial number and seal data are kept in fields. saveSeal reads
 * those fields after the seal library has reloaded its seals, whether that reload succeeded or
 * failed.
 */
package com.wk.mobilesignaar.activity.SignatureManage;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.tellafen.crypto.Cert;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.PDFException;
import com.pelverix.pdf.reader.interf.ISealCreateListener;
import com.pelverix.pdf.reader.util.GetSealByCert;
import com.wk.mobilesignaar.R;
import com.wk.mobilesignaar.activity.SealConvertActivity;
import com.wk.mobilesignaar.activity.SealCropActivity;
import com.wk.mobilesignaar.baseUI.BaseActivity;
import com.wk.mobilesignaar.bean.MainBean;
import com.wk.mobilesignaar.http.MOkCallBack;
import com.wk.mobilesignaar.http.SendRequest;
import com.wk.mobilesignaar.settings.Setting;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NewSealActivity extends BaseActivity {
    /**
     * Request codes for the two gallery picks: 103 runs the transparency check and then newSeal,
     * 104 forwards the picture to the crop screen.
     */
    private static int SELECT_PHOTO = 103;
    private static int SELECT_PHOTO1 = 104;
    /**
     * passCode, deviceSN and commonCert are read from SPUtils once in initData and reused by
     * newSeal and saveSeal.
     */
    private String passCode = "";
    /**
     * The matching signing certificate chosen by newSeal; it stays null when none matches, and
     * then the activity ends with a notice.
     */
    private Cert cert = null;
    private String certB64 = "";
    /**
     * Base64 of the picture chosen under SELECT_PHOTO; when newSeal runs without a pick, as in the
     * userType 0 branch, it keeps its initial value.
     */
    private String sealB64 = "";
    /**
     * Starts as the certificate owner's name plus "的签章" and is replaced by a non-empty "sealName"
     * returned with the created seal.
     */
    private String sealName = "";
    private int userType = -1;
    /**
     * URL-encoded picture value returned after seal creation; together with sealSN and sealBase64
     * it is what saveSeal uploads.
     */
    private String picPath = "";
    private String sealTypeId = "";
    private String sealSN = "";
    private String sealBase64 = "";
    private String deviceSN = "";
    private String commonCert = "";
    private String certCN = "";

    @Override
    public int intiLayout() {
        return R.layout.activity_new_seal;
    }

    @Override
    public void initView() {
        createMyDialog("请稍候···");
    }

    @Override
    public void initData() {
        passCode = SPUtils.getString("passCode", "");
        deviceSN = SPUtils.getString("deviceId", "");
        commonCert = SPUtils.getString("commonCert", "");
        userType = getIntent().getIntExtra("userType", -1);
        // userType 0 or 1 with type 1 opens the convert screen under 9901. userType 0 with any
        // other type builds the seal straight from the certificate. userType 1 with type 2 goes to
        // the crop flow, and with any other type to the transparency-checked flow. Any other
        // userType does nothing here.
        if (userType == 0) {
            int type = getIntent().getIntExtra("type", -1);
            if (type == 1) {
                startActivityForResult(new Intent(NewSealActivity.this, SealConvertActivity.class).putExtra("userType", userType), 9901);
            } else {
                newSeal();
            }
        } else if (userType == 1) {
            int type = getIntent().getIntExtra("type", -1);
            if (type == 1) {
                startActivityForResult(new Intent(NewSealActivity.this, SealConvertActivity.class).putExtra("userType", userType), 9901);
            } else if (type == 2) {
                selectImg1();
            } else {
                selectImg();
            }
        }
    }

    public void selectImg() {
        // ACTION_PICK with an image MIME type opens a gallery picker; the chosen image's URI comes
        // back in onActivityResult under SELECT_PHOTO.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, SELECT_PHOTO);
    }

    public void selectImg1() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, SELECT_PHOTO1);
    }

    private void newSeal() {
        //生成印章
        try {
            List<Cert> allSignCertList = new ArrayList<>();
            // The provider manager is reset first, then every signing certificate from index 0 to
            // count - 1 is collected before matching.
            CertUtil.getProviderManager(NewSealActivity.this).reset();
            int certCount = CertUtil.getProviderManager(NewSealActivity.this).getSignCertCount();
            for (int i = 0; i < certCount; i++) {
                allSignCertList.add(CertUtil.getProviderManager(NewSealActivity.this).getSignCert(i));
            }
            // The loop has no break, so if several certificates match commonCert the last one
            // wins; if none match, cert stays null.
            for (int i = 0; i < allSignCertList.size(); i++) {
                if (commonCert.equals(allSignCertList.get(i).getSubjectItem(7, 0))) {
                    cert = allSignCertList.get(i);
                }
            }
            if (cert != null) {
                // DER encoding of the certificate, Base64-encoded with NO_WRAP so it stays a
                // single line inside the JSON string.
                certB64 = Base64.encodeToString(cert.getX509Certificate().getEncoded(), Base64.NO_WRAP);
                sealName = cert.getSubjectItem(0, 0) + "的签章";
                certCN = cert.getSubjectItem(7, 0);
                Log.e("wkNewSeal", certB64 + "||||"+sealName + "||||"+certCN);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("certB64", certB64);
                jsonObject.put("sealB64", sealB64);
                jsonObject.put("sealName", sealName);
                jsonObject.put("userType", userType);
                jsonObject.put("userName", certCN);
                jsonObject.put("sealOwner", cert.getSubjectItem(0, 0));
                // The validity bounds are sent as milliseconds since the epoch, taken from
                // getTime().
                jsonObject.put("sealStart", cert.getNotBefore().getTime());
                jsonObject.put("sealExprie", cert.getNotAfter().getTime());
                // For userType 0 only, a verification flag from the writingRec setting and the
                // owner's name as verify name are added.
                if (userType == 0) {
                    String writingRec = Setting.getSetting(NewSealActivity.this, "writingRec");
                    jsonObject.put("isVerify", writingRec);
                    jsonObject.put("verifyName", cert.getSubjectItem(0, 0));
                }
                // The seal creator reports back through this listener: success parses the returned
                // JSON, while failure shows its message and finishes.
                new GetSealByCert(NewSealActivity.this).CreateSeal(jsonObject.toString(), new ISealCreateListener() {
                    @Override
                    public void onSealCreateSuccess(String json) {
                        Log.e("wk", "onSealCreateSuccessJson==" + json);
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            Log.e("wk", "pictureType==" + jsonObject.getString("pictureType"));
                            picPath = jsonObject.getString("picture");
                            // The picture value is URL-encoded as UTF-8 before it is stored,
                            // because it is later sent in the save request.
                            picPath = URLEncoder.encode(picPath, "UTF-8");
                            // The name lookup has its own try, so a missing "sealName" key keeps
                            // the certificate-based name instead of aborting creation.
                            try {
                                String sealName = jsonObject.getString("sealName");
                                if(!TextUtils.isEmpty(sealName)){
                                    NewSealActivity.this.sealName = sealName;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Unlike sealName, a missing "sealSerialNumber" or "sealBase64" key
                            // throws to the outer catch, which finishes without saving.
                            sealSN = jsonObject.getString("sealSerialNumber");
                            sealBase64 = jsonObject.getString("sealBase64");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // isRequestOnline is set before the reload and cleared only on
                                    // success; saveSeal runs after either outcome, so a failed
                                    // reload still uploads the seal after a toast.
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
                                            saveSeal();
                                        }

                                        @Override
                                        public void onExecuteFail(PDFException e) {
                                            SyncUtils.showShortToast(getApplicationContext(), e.getMessage());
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
                    public void onSealCreateFailed(String s) {
                        Log.e("wk", "onSealCreateFailed==" + s);
                        Toast.makeText(NewSealActivity.this, s, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                Toast.makeText(this, "证书不存在", Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
            Log.e("wkException", e.toString());
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 0 is Activity.RESULT_CANCELED, so backing out of any screen started
        // from here, whether picker, convert or crop, closes this activity.
        if (resultCode == 0) {
            // 已取消
            finish();
        } else {
            // Reads the same fields as onSealCreateSuccess, but from the "json" extra; "code"
            // equal to "0" means success, otherwise "msg" is shown and the activity ends.
            if (requestCode == 101 && resultCode == 102) {
                String json = data.getStringExtra("json");
                Log.e("wk", "onActivityResultJson==" + json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getString("code").equals("0")) {
                        picPath = jsonObject.getString("picture");
                        picPath = URLEncoder.encode(picPath, "UTF-8");
                        sealSN = jsonObject.getString("sealSerialNumber");
                        sealBase64 = jsonObject .getString("sealBase64");
                        try {
                            String sealName = jsonObject.getString("sealName");
                            if(!TextUtils.isEmpty(sealName)){
                                NewSealActivity.this.sealName = sealName;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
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
                                saveSeal();
                            }

                            @Override
                            public void onExecuteFail(PDFException e) {
                                SyncUtils.showShortToast(getApplicationContext(), e.getMessage());
                                hideMyDialog();
                                saveSeal();
                            }
                        });
                    } else {
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(this, "" + msg, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } catch (Exception e) {
                    Log.e("wkException", e.toString());
                    finish();
                }
            } else if (requestCode == SELECT_PHOTO) {
                //判断图片的格式
                try {
                    Uri selectedImage = data.getData();
                    // The MediaStore DATA column turns the picked URI into a file path; a null
                    // cursor makes moveToFirst throw into the catch, which finishes.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String photoPath = cursor.getString(columnIndex);
                    cursor.close();
                    // The Base64 form is decoded for the checks below and is also what newSeal
                    // sends as the picture.
                    sealB64 = WKUtils.encodeBase64File(photoPath);//图片转base64
                    Bitmap bitmap;
                    // Below API 21 the image is decoded twice: first for its bounds only, then at
                    // a sample size computed from a budget of 128 * 128 = 16384 pixels. From API
                    // 21 up it is decoded once at full size.
                    if (Build.VERSION.SDK_INT < 21) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(Base64.decode(sealB64, Base64.DEFAULT), 0, Base64.decode(sealB64, Base64.DEFAULT).length, options);
                        options.inSampleSize = BitmapManager.computeSampleSize(options, -1, 128 * 128);
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeByteArray(Base64.decode(sealB64, Base64.DEFAULT), 0, Base64.decode(sealB64, Base64.DEFAULT).length, options);
                    } else {
                        //解析成bitmap
                        bitmap = BitmapFactory.decodeByteArray(Base64.decode(sealB64, Base64.DEFAULT), 0, Base64.decode(sealB64, Base64.DEFAULT).length);
                    }
                    //检测是否有透明度===
                    if (bitmap.hasAlpha()) {
                        //有透明度-然后再检测一下.png格式的颜色类型
                        if (photoPath.contains(".png")) {
                            //png图片
                            byte[] bytes = image2byte(photoPath);
                            //[25]为PNG颜色类型，值为3时（索引色）不符合要求
                            if (bytes[25] == 3) {
                                // The colour-type byte checked above sits at offset 25: 8
                                // signature bytes, plus IHDR length, type, width and height at 4
                                // bytes each, plus 1 bit-depth byte. If image2byte returned null,
                                // the index throws into the catch below.
                                Toast.makeText(NewSealActivity.this, "所选图片格式不符合要求，请更换其它图片", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                // Only images with an alpha channel get here, and for paths
                                // containing ".png" only those whose colour type is not 3; images
                                // without alpha are rejected below.
                                newSeal();
                            }
                        } else {
                            //不是png图片
                            newSeal();
                        }
                    } else {
                        //没有透明度
                        Toast.makeText(NewSealActivity.this, "请选择带有透明度的图片", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } catch (Exception e) {
                    Log.e("wkException", e.toString());
                    finish();
                }
            } else if (requestCode == SELECT_PHOTO1) {
                try {
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String photoPath = cursor.getString(columnIndex);
                    cursor.close();
                    // An empty path is turned into an exception so it reaches the catch, which
                    // asks the user to pick from the gallery.
                    if (TextUtils.isEmpty(photoPath)) {
                        //取不到图片路径
                        throw new Exception();
                    }
                    // The crop screen receives a file URI built from the path, and its result
                    // comes back under 9902.
                    Uri imageUri = Uri.fromFile(new File(photoPath));
                    startActivityForResult(new Intent(NewSealActivity.this, SealCropActivity.class).putExtra("imgUri", imageUri), 9902);
                } catch (Exception e) {
                    Log.e("wkException", e.toString());
                    SyncUtils.showShortToast(getApplicationContext(), "请从相册选取图片");
                    finish();
                }
            } else if (requestCode == 9901 || requestCode == 9902) {
                // Results of the convert (9901) and crop (9902) screens, and any other request
                // code, only close this activity.
                finish();
            } else {
                finish();
            }
        }
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks and returns null if opening or reading
     * fails, after printing the trace. The finally block closes the input again, which also covers
     * a failure partway through.
     */
    public byte[] image2byte(String path) {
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
        } catch (FileNotFoundException ex1) {
            ex1.printStackTrace();
        } catch (IOException ex1) {
            ex1.printStackTrace();
        } finally {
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

    private void saveSeal() {
        // The dialog is shown again here because both reload callbacks call hideMyDialog just
        // before saveSeal.
        showMyDialog();
        SendRequest.saveSeal(getApplicationContext(), passCode, sealName, picPath, sealTypeId, sealSN, sealBase64,
                deviceSN, certCN, "", new MOkCallBack() {
                    @Override
                    public void onSuccess(String json) {
                        hideMyDialog();
                        Log.e("wkSuccess", json);
                        // Same "<html>" guard as the other requests: an error page is reported and
                        // the activity stays open.
                        if (json.contains("<html>")) {
                            Toast.makeText(NewSealActivity.this, "无法从后台拿到数据，请尝试重新打开", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Whatever the status, the server's msg is shown and the activity
                        // finishes; on a network failure it stays open after the toast.
                        MainBean mBean = JSON.parseObject(json, MainBean.class);
                        Toast.makeText(NewSealActivity.this, "" + mBean.getMsg(), Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        hideMyDialog();
                        Log.e("wkFailure", e.toString());
                        Toast.makeText(NewSealActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
