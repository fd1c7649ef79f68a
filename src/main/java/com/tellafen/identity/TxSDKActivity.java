/*
 * Captures the front of an ID card, reads its fields through one of two OCR paths, checks them
 * against an expected name and number, and passes them on to OCRMessageActivity. onCreate reads
 * the launch extras, starts the TRECAPIImpl engine and wires a spinner and a button. The spinner
 * sets tengineID and isScanMode, and the button uses them with bd to pick CameraActivity,
 * CaptureActivity or TRCardScan. onActivityResult either sends a CameraActivity photo to
 * recIDCard, which recognizes it asynchronously, or parses engine output by result code. When
 * hideConfirm is "1", capture starts by itself once the engine accepts tengineID.
 */
package com.tellafen.identity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;
import com.baidu.ocr.sdk.model.Word;
import com.baidu.ocr.ui.camera.CameraActivity;
import com.tellafen.identity.model.CorpInfoModel;
import com.tellafen.identity.ocr.OCRFORBITMAP;
import com.tellafen.identity.ocr.OCRFORPATH;
import com.tellafen.identity.util.BitmapManager;
import com.idcard.CardInfo;
import com.idcard.TRECAPIImpl;
import com.idcard.TStatus;
import com.idcard.TengineID;
import com.turui.bank.ocr.CaptureActivity;
import com.ui.card.TRCardScan;

import java.io.File;
import java.io.FileOutputStream;

/**
 *	身份证识别界面
 */
public class TxSDKActivity extends BaseActivity{
    String TimeKey="";
    private static final int REQUEST_CODE_CAMERA = 1999;
    /**
     * Spinner labels in display order; onItemSelected indexes this array by position, so a label's
     * text must match one of the strings compared there to change tengineID.
     */
    private static final String[] m_Countries = {"身份证拍照", "身份证扫描", "社保卡"};
    private TRECAPIImpl engineDemo;
    ArrayAdapter adapter;
    Spinner spinnerCardNumber;
    /**
     * Only the value 2 matters in this class: it is what makes corpInfoModel get read from the
     * launch intent and forwarded to OCRMessageActivity.
     */
    private int type;           //（2： 企业端）
    private CorpInfoModel corpInfoModel;
    /**
     * Starts as TUNCERTAIN and is replaced only when the spinner reports a selection, so an
     * auto-start in onCreate uses whatever value it holds at that moment.
     */
    private TengineID tengineID = TengineID.TUNCERTAIN;
    /**
     * Used only together with TIDCARD2: with it the button opens CaptureActivity, otherwise
     * TRCardScan.
     */
    private Boolean isScanMode = false;//是否是扫描模式
    private ProgressDialog mProgressDialog;
    OCRFORBITMAP ocrforbitmap=new OCRFORBITMAP();
    OCRFORPATH ocrforpath=new OCRFORPATH();
    /**
     * Set by startBaiduOCR before the camera opens and read back in recIDCard, so both must refer
     * to the same capture.
     */
    private String takeimgurl;          //识别后的照片的路径
    private String idcardPic;

    /**
     * Expected name; empty or null means recognized names are not compared.
     */
    private String realName="";
    private String realIdcard="";

    /**
     * Joins the external storage root and fileName with a slash; for example "a.jpg" gives
     * "<root>/a.jpg". No check is made that the file exists.
     */
    public String getImageFromSDcard(String fileName) {
        String SDCARD_ROOT_PATH = Environment.getExternalStorageDirectory().getPath();// 获取 SDCARD 目录
        String path = SDCARD_ROOT_PATH + "/" + fileName;
        return path;
    }

    /**
     * When true, every capture goes through startBaiduOCR. It is true if the launch extra "bd" is
     * true or the identity_ocr_type string resource is "1", and the resource can only switch it
     * on.
     */
    private boolean bd=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.identity_start_activity);

        this.engineDemo = new TRECAPIImpl();

        layout_2 = (LinearLayout) findViewById(R.id.buju);

        Intent intent = getIntent();
        type = intent.getIntExtra("ITT_TYPE", 0);

        if (type == 2) {
            corpInfoModel = (CorpInfoModel) intent.getSerializableExtra("ITT_MODEL");
        }

        bd=intent.getBooleanExtra("bd",false);
        String bdStr=getString(R.string.identity_ocr_type);
        if("1".equals(bdStr)){
            bd=true;
        }

        /**
         * intent参数用来允许使用者自定义传输必要的参数
         */
        rzleixing = intent.getStringExtra("type");
        telno = intent.getStringExtra("telno");
        // The static app ID and key are filled only while they are empty, so a value kept from an
        // earlier launch wins over the intent. The string resources are the last fallback.
        if (TextUtils.isEmpty(interface_appMacKey)) {
            interface_appMacKey = intent.getStringExtra("interface_appMacKey");
        }
        if (TextUtils.isEmpty(interface_appID)) {
            interface_appID = intent.getStringExtra("interface_appID");
        }
        if(TextUtils.isEmpty(interface_appMacKey)){
            interface_appMacKey=getString(R.string.interface_appMacKey);
        }
        if(TextUtils.isEmpty(interface_appID)){
            interface_appID=getString(R.string.interface_appID);
        }

        // Either extra may be absent and leave null here; later checks use TextUtils.isEmpty,
        // which treats null like "".
        realName=intent.getStringExtra("realName");
        realIdcard=intent.getStringExtra("realIdcard");


        layout_2.setVisibility(View.VISIBLE);
        // Android 6.0 动态权限问题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // requestPermissions requires a request Code.
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
        this.engineDemo.TR_GetEngineTimeKey();

        // A TR_TIME_OUT or TR_FAIL status only shows a toast. onCreate still goes on to set up the
        // spinner and button.
        TStatus tStatus=this.engineDemo.TR_StartUP(this, this.engineDemo.TR_GetEngineTimeKey());
        //校验程序启动后是否可以继续使用
        if(tStatus == TStatus.TR_TIME_OUT){//引擎过期
            Toast.makeText(getBaseContext(), "引擎过期", Toast.LENGTH_SHORT).show();
        }else if(tStatus == TStatus.TR_FAIL){
            Toast.makeText(getBaseContext(), "引擎初始化失败", Toast.LENGTH_SHORT).show();
        }
        //初始化完毕
        TextView textView = (TextView) findViewById(R.id.textViewResult);

        textView.setText(this.engineDemo.TR_GetVersion() + "\n" + this.engineDemo.TR_GetUseTimeString());

        final Button btcard = (Button) findViewById(R.id.BtIDCARD);
        // Stays disabled until capture can begin: it is enabled below when there is no auto-start,
        // by startOCRNow's engine branch, or when startOCRDelay runs out of tries.
        btcard.setEnabled(false);
        btcard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Routing order: bd wins over everything; otherwise a bank card, or an ID card in
                // scan mode, goes to CaptureActivity and all else goes to TRCardScan. Both engine
                // screens use request code 0, so onActivityResult tells them apart by result code.
                if(bd){
                    startBaiduOCR();
                }else {
                    if(tengineID == TengineID.TIDBANK  || (tengineID == TengineID.TIDCARD2 && isScanMode )){
                        // Static field, read again in onActivityResult to decide whether the small
                        // bank-card bitmap is shown.
                        CaptureActivity.tengineID = tengineID;
                        CaptureActivity.ShowCopyRightTxt = "";//业务在这里可以加一些提示文字

                        final Intent intent = new Intent(TxSDKActivity.this, CaptureActivity.class);

                        intent.putExtra("engine", engineDemo);

                        TxSDKActivity.this.startActivityForResult(intent, 0);
                        return;
                    }
                    TRCardScan.SetEngineType(tengineID);//设置引擎类型
                    TRCardScan.isOpenProgress = true;
                    TRCardScan.ShowCopyRightTxt = "";//业务在这里可以加一些提示文字

                    final Intent intent = new Intent(TxSDKActivity.this, TRCardScan.class);
                    intent.putExtra("engine", engineDemo);

                    TxSDKActivity.this.startActivityForResult(intent, 0);
                }
            }
        });

        spinnerCardNumber = (Spinner) findViewById(R.id.SpinnerEngineType);
        //将可选内容与ArrayAdapter连接起来
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, m_Countries);

        spinnerCardNumber.setAdapter(adapter);

        spinnerCardNumber.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                String cardNumber = m_Countries[arg2];
                arg0.setVisibility(View.VISIBLE);

                // Reset on every selection so that only the scan entry leaves scan mode on.
                isScanMode = false;
                if (cardNumber.equals("身份证拍照")) {
                    tengineID = com.idcard.TengineID.TIDCARD2;
                } else if(cardNumber.equals("身份证扫描")){
                    tengineID = com.idcard.TengineID.TIDCARD2;
                    isScanMode = true;
                }else if (cardNumber.equals("银行卡")) {
                    tengineID = com.idcard.TengineID.TIDBANK;
                } else if (cardNumber.equals("车牌")) {
                    tengineID = com.idcard.TengineID.TIDLPR;
                } else if (cardNumber.equals("驾驶证")) {
                    tengineID = com.idcard.TengineID.TIDJSZCARD;
                } else if (cardNumber.equals("行驶证")) {
                    tengineID = com.idcard.TengineID.TIDXSZCARD;
                } else if (cardNumber.equals("营业执照")) {
                    tengineID = com.idcard.TengineID.TIDBIZLIC;
                } else if (cardNumber.equals("火车票")) {
                    tengineID = com.idcard.TengineID.TIDTICKET;
                } else if (cardNumber.equals("社保卡")) {
                    tengineID = com.idcard.TengineID.TIDSSCCARD;
                } else if (cardNumber.equals("护照")) {
                    tengineID = com.idcard.TengineID.TIDPASSPORT;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        idcardPic=intent.getStringExtra("idcardPic");
        hideConfirm = intent.getStringExtra("hideConfirm");

        // Auto-start applies only when hideConfirm is exactly "1"; any other non-empty value or a
        // missing extra just enables the button.
        if(!TextUtils.isEmpty(hideConfirm)){
            if("1".equals(hideConfirm)){
                //启动时等待OCR引擎启动完成
                showProgress("", "OCR引擎启动中...", -1);
                // If the engine refuses tengineID now, startOCRDelay polls it again. The progress
                // dialog stays up until one of those calls succeeds or the tries run out.
                TStatus ret=this.engineDemo.TR_SetSupportEngine(tengineID);
                if(ret!=TStatus.TR_OK){
                    startOCRDelay();
                }else{
                    startOCRNow();
                }
            }else{
                btcard.setEnabled(true);
            }
        }else{
            btcard.setEnabled(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void startBaiduOCR(){
        // Creates a fixed folder under external storage if it is missing. The file name is the
        // current time in milliseconds followed by idcardHead.jpg, for example
        // "<millis>idcardHead.jpg", so each capture gets a new file.
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/quasadex" + "/identity";
        File dirFirstFolder = new File(dir);
        if (!dirFirstFolder.exists()) {
            dirFirstFolder.mkdirs();
        }
        takeimgurl = dir + "/" + System.currentTimeMillis() + "idcardHead.jpg";
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("outputFilePath",
                takeimgurl);
        intent.putExtra("nativeEnable",
                true);
        boolean nativeManual = false;
        // Manual mode is on only when the identity_ocr_auto string resource is "1".
        String manualStr=getString(R.string.identity_ocr_auto);
        if("1".equals(manualStr)){
            nativeManual = true;
        }
        intent.putExtra("nativeEnableManual",
                nativeManual);
        // CameraActivity returns this value in its result, and onActivityResult checks it before
        // calling recIDCard.
        intent.putExtra("contentType",
                "IDCardFront");
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    /** Tries of the engine at auto-start, 100 ms apart: about 5 s, then the user starts by hand. */
    private int ocrTries = 0;

    /**
     * Every 100 ms it asks the engine again to accept tengineID. Each failure raises ocrTries, and
     * the run that brings it to 50 stops polling, so at most 50 delayed attempts follow the first
     * one in onCreate. It then hides the dialog and enables the button so the user can start by
     * hand.
     */
    private void startOCRDelay(){
        Log.e("12122","!!!!!!!!!");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                //启动OCR引擎
                TStatus ret=engineDemo.TR_SetSupportEngine(tengineID);
                if(ret==TStatus.TR_OK){
                    startOCRNow();
                }else if(++ocrTries < 50){
                    startOCRDelay();
                }else{
                    hideProgress();
                    findViewById(R.id.BtIDCARD).setEnabled(true);
                }
            }
        }, 100);
    }

    /**
     * With bd set it opens the camera and leaves the button as it was. Otherwise it enables the
     * button and opens TRCardScan directly, the same screen the button opens when scan mode is
     * off.
     */
    private void startOCRNow(){
        //自动进入OCR
        hideProgress();
        if(bd){
            startBaiduOCR();
        }else{
            final Button btcard = (Button) findViewById(R.id.BtIDCARD);

            btcard.setEnabled(true);

            TRCardScan.SetEngineType(tengineID);//设置引擎类型
            TRCardScan.isOpenProgress = true;
            TRCardScan.ShowCopyRightTxt = "";//业务在这里可以加一些提示文字

            final Intent intent = new Intent(TxSDKActivity.this, TRCardScan.class);
            intent.putExtra("engine", engineDemo);
            startActivityForResult(intent, 0);
        }
    }

    // 进行图片识别
    private void recIDCard(String idCardSide, String filePath) {
        ImageView imageView = (ImageView) findViewById(R.id.imageViewHead);
        TextView textView = (TextView) findViewById(R.id.textViewResult);
        final TextView tishi= (TextView) findViewById(R.id.tishi);
        IDCardParams param = new IDCardParams();
        // The photo at filePath is sent as the front side, with direction detection and image
        // quality 20 as the parameters.
        param.setImageFile(new File(filePath));
        // 设置身份证正反面
        param.setIdCardSide(idCardSide);
        // 设置方向检测
        param.setDetectDirection(true);
        // 设置图像压缩质量
        param.setImageQuality(20);
        showProgress("", "OCR识别中...", -1);
        // The listener runs when recognition ends, and each outcome first dismisses the dialog
        // shown above. The prompt in tishi tells the user what went wrong, and OCRMessageActivity
        // opens only when all checks pass.
        OCR.getInstance(this).recognizeIDCard(param, new OnResultListener<IDCardResult>() {
            @Override
            public void onResult(IDCardResult result) {
                hideProgress();
                if (result != null) {
                    Intent intent = new Intent(TxSDKActivity.this, OCRMessageActivity.class);
                    String name=getWord(result.getName());//姓名
                    String num=getWord(result.getIdNumber());//身份证号
                    String address=getWord(result.getAddress());//地址
                    String sex=getWord(result.getGender());//性别
                    String nation=getWord(result.getEthnic());//民族
                    String birth=getWord(result.getBirthday());//出生

                    // Both name and number must contain something other than spaces, or the user
                    // is asked to photograph the front again.
                    if(!name.replace(" ","").equals("") && !num.replace(" ","").equals("")){
                        // Names are compared after toUpperCase, so a change of letter case alone
                        // does not count as a mismatch. A reference that is empty skips its check,
                        // and the number is checked only when the name passes.
                        if(!TextUtils.isEmpty(name)&& !TextUtils.isEmpty(realName) && !TextUtils.equals(realName.toUpperCase(),name.toUpperCase())){
                            tishi.setText("识别出的姓名验证不一致，可能识别有误，请重新拍摄身份证正面（识别结果：姓名 "+name+" 身份证号 "+num+"）");
                        }else if(!TextUtils.isEmpty(num)&& !TextUtils.isEmpty(realIdcard) && !TextUtils.equals(realIdcard.toUpperCase(),num.toUpperCase())){
                            tishi.setText("识别出的身份证号验证不一致，可能识别有误，请重新拍摄身份证正面（识别结果：姓名 "+name+" 身份证号 "+num+"）");
                        }else{
                            // The cardhead extra is a thumbnail of the whole photo at takeimgurl
                            // encoded as Base64, not a cropped face.
                            Bitmap bitmap= BitmapManager.createImageThumbnail(takeimgurl);
                            intent.putExtra("name", name);//姓名
                            intent.putExtra("num", num);//身份证号
                            intent.putExtra("cardhead", BitmapManager.bitmapToBase64(bitmap));//人像照片   bitmap转字符串
                            intent.putExtra("address", address);//地址
                            intent.putExtra("sex", sex);//性别
                            intent.putExtra("nation", nation);//民族
                            intent.putExtra("birth", birth);//出生
                            intent.putExtra("takeimg", takeimgurl);//拍摄的照片的路径
                            intent.putExtra("idcardPic",idcardPic);
                            intent.putExtra("bd",bd);
                            intent.putExtra("ITT_TYPE", type);
                            if (type == 2) {
                                intent.putExtra("ITT_MODEL", corpInfoModel);
                            }
                            startActivity(intent);
                        }
                    }else{
                        tishi.setText("请重新拍摄身份证正面");
                    }
                } else {
                    tishi.setText("请拍摄身份证正面");
                }
            }
            @Override
            public void onError(OCRError error) {
                hideProgress();
                tishi.setText(  error.getMessage()+"\n"+"请拍摄身份证正面");
            }
        });
    }

    /**
     * Turns a missing OCR field into "" so the callers' checks can run on it.
     */
    private String getWord(Word word){
        if(word==null){
            return "";
        }
        return word.getWords();
    }

    /**
     * Builds one dialog lazily and reuses it: the theme and the spinner, no-title and
     * non-cancelable settings apply only on first creation. A theme of 0 or less uses the default
     * style, and an empty title leaves the old title in place.
     */
    private void showProgress(String title,String message,int theme){
        if (mProgressDialog == null) {
            if(theme>0){
                mProgressDialog = new ProgressDialog(this, theme);
            }else{
                mProgressDialog = new ProgressDialog(this);
            }
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
        }
        if (!TextUtils.isEmpty(title)) {
            mProgressDialog.setTitle(title);
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    private void hideProgress(){
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
    private String hideConfirm;

    private LinearLayout layout_2 = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A CameraActivity result goes to recIDCard only when it is RESULT_OK, has data and
        // reports "IDCardFront". Any other result falls through to the result-code dispatch below.
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String contentType = data.getStringExtra("contentType");
                if (!TextUtils.isEmpty(contentType)) {
                    if ("IDCardFront".equals(contentType)) {
                        recIDCard("front", takeimgurl);
                        return;
                    }
                }
            }
        }



        ImageView imageView=(ImageView)findViewById(R.id.imageViewHead);
        TextView textView=(TextView)findViewById(R.id.textViewResult);
        final TextView tishi= (TextView) findViewById(R.id.tishi);

        // Engine results must carry data, since cardInfo is read from its "cardinfo" extra in
        // every branch below.
        if(data == null){
            return;
        }

        CardInfo cardInfo = (CardInfo)data.getSerializableExtra("cardinfo");

        Log.i("resultCode",""+resultCode);

        // Branches are chosen by resultCode alone. A code that matches no engine constant ends in
        // the final else, which asks for the front of the card.
        if (resultCode == CaptureActivity.RESULT_SCAN_BANK_OK) {
            if (CaptureActivity.tengineID == com.idcard.TengineID.TIDBANK) {
                Bitmap headimg = CaptureActivity.SmallBitmap;//银行卡小图
                Bitmap Takeimg = CaptureActivity.TakeBitmap;//银行卡大图
                imageView.setImageBitmap(headimg);
            }

            // getAllinfo gives the raw text; any error from GetError is added to it before it is
            // shown.
            String string = cardInfo.getAllinfo();
            if(cardInfo.GetError() != null)
            {
                string += "error=" + cardInfo.GetError();
            }

            textView.setText("银行卡扫描结果" + "\n" + string);
        }
        else if (resultCode == CaptureActivity.RESULT_SCAN_IDCAD_OK) {
            Bitmap headimg = CaptureActivity.SmallBitmap;//小图
            Bitmap Takeimg = CaptureActivity.TakeBitmap;//大图
            imageView.setImageBitmap(headimg);

            String string = cardInfo.getAllinfo();
            if(cardInfo.GetError() != null)
            {
                string += "error=" + cardInfo.GetError();
            }

            textView.setText("身份证扫描结果" + "\n" + string);
        }
        else if (resultCode == CaptureActivity.RESULT_SCAN_CANCLE) {
            textView.setText("扫描点击返回或者引擎过期" + "\n");
            imageView.setImageBitmap(null);
        }
        else if (resultCode == TRCardScan.RESULT_GET_CARD_OK) {
            // This local variable hides the field of the same name, so the takeimg extra sent
            // below is the path of the file saved here.
            String takeimgurl = "";
            Bitmap headimg = TRCardScan.HeadImgBitmap;//身份证头像
            Bitmap Takeimg = TRCardScan.TakeBitmap;//身份证照片
            imageView.setImageBitmap(headimg);

            // If external storage is not mounted, nothing is saved or parsed, and the head image
            // set above stays on screen.
            if(!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)){
                Toast.makeText(getBaseContext(), "请开启读写SD卡权限", Toast.LENGTH_SHORT).show();
                return;
            }
            String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/quasadex" + "/identity";
            File dirFirstFolder = new File(dir);
            if (!dirFirstFolder.exists()) {
                dirFirstFolder.mkdirs();
            }
            try {
                // 图像保存到SDcard
                takeimgurl = dir + "/" + System.currentTimeMillis() + "idcardHead.jpg";
                Log.i("dizhi",takeimgurl);
                File file = new File(takeimgurl);
                FileOutputStream out = new FileOutputStream(file);
                // Writes the full card bitmap as JPEG at quality 100. Any exception while opening
                // or writing shows a toast and ends the handling before parsing.
                Takeimg.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), "照片保存失败，请重新拍摄", Toast.LENGTH_SHORT).show();
                return;
            }

            String string = "拍照识别结果" + "\n" + cardInfo.getAllinfo();
            Log.i("resultCode",string);
            if(cardInfo.GetError() != null)
            {
                string += "error=" + cardInfo.GetError();
            }
            try {
                Intent intent = new Intent(TxSDKActivity.this, OCRMessageActivity.class);
                // Each field is the text between two labels, for example between the name and sex
                // labels. Spaces are removed, then the text is cut after the first ':' and "\r\n"
                // is removed, so " : X \r\n" becomes "X". If a label is missing, indexOf gives -1
                // and substring may throw; the catch below only logs it, and no prompt is shown.
                String name=string.substring(string.indexOf("姓名")+2,string.indexOf("性别")).replace(" ", "");//姓名
                name=name.substring(name.indexOf(":")+1).replaceAll("\\r\\n","");
                String num=string.substring(string.indexOf("号码")+2,string.indexOf("签发")).replace(" ", "");//身份证号
                num=num.substring(num.indexOf(":")+1).replaceAll("\\r\\n","");
                String address=string.substring(string.indexOf("地址")+2,string.indexOf("号码")).replace(" ", "");//地址
                address=address.substring(address.indexOf(":")+1).replaceAll("\\r\\n","");
                String sex=string.substring(string.indexOf("性别")+2,string.indexOf("民族")).replace(" ", "");//性别
                sex=sex.substring(sex.indexOf(":")+1).replaceAll("\\r\\n","");
                String nation=string.substring(string.indexOf("民族")+2,string.indexOf("出生")).replace(" ", "");//民族
                nation=nation.substring(nation.indexOf(":")+1).replaceAll("\\r\\n","");
                String birth=string.substring(string.indexOf("出生")+2,string.indexOf("地址")).replace(" ", "");//出生
                birth=birth.substring(birth.indexOf(":")+1).replaceAll("\\r\\n","");
                // Same checks as in recIDCard: both fields non-blank, then name and number
                // compared with the references without regard to case. Here the cardhead extra is
                // the engine's head bitmap, not a thumbnail.
                if(!name.replace(" ","").equals("") && !num.replace(" ","").equals("")){
                    if(!TextUtils.isEmpty(name)&& !TextUtils.isEmpty(realName) && !TextUtils.equals(realName.toUpperCase(),name.toUpperCase())){
                        tishi.setText("识别出的姓名验证不一致，可能识别有误，请重新拍摄身份证正面（识别结果：姓名 "+name+" 身份证号 "+num+"）");
                    }else if(!TextUtils.isEmpty(num)&& !TextUtils.isEmpty(realIdcard) && !TextUtils.equals(realIdcard.toUpperCase(),num.toUpperCase())){
                        tishi.setText("识别出的身份证号验证不一致，可能识别有误，请重新拍摄身份证正面（识别结果：姓名 "+name+" 身份证号 "+num+"）");
                    }else{
                        intent.putExtra("name", name);//姓名
                        intent.putExtra("num", num);//身份证号
                        intent.putExtra("cardhead", BitmapManager.bitmapToBase64(headimg));//人像照片   bitmap转字符串
                        intent.putExtra("address", address);//地址
                        intent.putExtra("sex", sex);//性别
                        intent.putExtra("nation", nation);//民族
                        intent.putExtra("birth", birth);//出生
                        intent.putExtra("takeimg", takeimgurl);//拍摄的照片的路径
                        intent.putExtra("idcardPic",idcardPic);
                        intent.putExtra("bd",bd);
                        intent.putExtra("ITT_TYPE", type);
                        if (type == 2) {
                            intent.putExtra("ITT_MODEL", corpInfoModel);
                        }
                        startActivity(intent);
                    }
                }else{
                    tishi.setText("请重新拍摄身份证正面");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Runs whether parsing succeeded or not, so the raw text with any error suffix is
            // always shown.
            textView.setText(string);
        }
        else if (resultCode == TRCardScan.RESULT_GET_CARD_CANCLE) {
            textView.setText("拍照点击返回或者引擎过期" + "\n");
            imageView.setImageBitmap(null);
        }else{
            Log.i("resultCode1","请拍摄身份证正面");
            tishi.setText("请拍摄身份证正面");
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with TR_StartUP in onCreate and is called before the superclass teardown.
        this.engineDemo.TR_ClearUP();
        super.onDestroy();

    }

    /**
     * These four are static, so they are shared by every instance and keep their values after this
     * activity is destroyed. rzleixing and telno are overwritten on each onCreate.
     */
    public static String rzleixing = "";
    public static String telno = "";
    public static String interface_appID = "";
    public static String interface_appMacKey = "";
}
