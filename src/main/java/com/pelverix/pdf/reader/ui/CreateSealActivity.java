/*
 * Collects a handwritten signature in landscape on a SignaturePad and hands a JSON result back to
 * the caller through setResult(102) and finish(). Pen colour and width-list index are saved in
 * SharedPreferences, and an eraser mode is available. When the "json" extra carries seal
 * parameters, Save validates the input and can check the handwriting against verifyName. It then
 * writes a PNG, base64-encodes it and runs a chain across threads: getRandom, then handler message
 * 5, then interLogin, then message 6, then addSeal, which posts the seal and copies the parsed
 * reply into the result. Any failure along the chain goes through handler codes 1 to 4 and ends
 * the screen with code "1". For recognition, stroke points collect in sbuilder, and wlineThread
 * submits them after a pause and appends the candidates into Vresult.
 */
package com.pelverix.pdf.reader.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.gardanex.HWCloudManager;
import com.quasadex.pdf.seal.IPDFConfig;
import com.quasadex.pdf.seal.PDFApplication;
import com.quasadex.pdf.seal.written.views.ColorButton;
import com.quasadex.seseal.AesUtils;
import com.quasadex.seseal.SealInfo;
import com.quasadex.seseal.tx.seal.TXSealUtil;
import com.pelverix.pdf.reader.AppContext;
import com.pelverix.pdf.reader.R;
import com.pelverix.pdf.reader.adapter.LineSelAdapter;
import com.pelverix.pdf.reader.base.BaseActivity;
import com.pelverix.pdf.reader.beans.LineSelBean;
import com.pelverix.pdf.reader.beans.SealRandomBean;
import com.pelverix.pdf.reader.http.HttpPostCookieUtil;
import com.pelverix.pdf.reader.util.BaseUtils;
import com.pelverix.pdf.reader.util.MyToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateSealActivity extends BaseActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{

    /**
     * Raw JSON string from the "json" extra. It stays "" when the extra is empty, and onClick then
     * runs the save-only path instead of the seal-server path.
     */
    String addseal = "";
    private String verifyName = "";
    /**
     * When this equals "1", Save requires at least one Vresult buffer to contain verifyName before
     * any image is built.
     */
    private String isVerify = "";
    private String certB64 = "";
    private String userName = "";
    private int userType = 0;
    private String sealName = "";
    private String sealOwner = "";
    /**
     * Base64 of the saved Signature.png. onClick sets it before getRandom starts, and addSeal
     * later reads it on a worker thread.
     */
    private String sealB64 = "";
    //宽度
    private String width;
    //高度
    private String height;
    //有效期
    private long sealStart, sealExprie;
    private CheckBox cbera, cbpan;
    private ListView listView;
    private List<LineSelBean> list = new ArrayList<>();
    private LineSelAdapter madapter;
    /**
     * linename, linepic and linewidth are parallel arrays indexed 0 to 3, one entry per row of the
     * width list built in initView.
     */
    private String[] linename = {"极细", "细", "中", "粗"
    };
    private int[] linepic = {
            R.mipmap.tiny_line, R.mipmap.small_line,
            R.mipmap.big_line, R.mipmap.huge_line
    };
    private String[] linewidth = {"0.1mm", "0.3mm", "0.8mm", "1.5mm"
    };
    /**
     * Stroke widths for the same indices. For example, a saved width index of 2 makes initView
     * call setWidth(7).
     */
    private int[] linePen = {1, 3, 7, 11};
    /**
     * Tracks whether mWrittenMenuConfig is visible, so the pen checkbox and iv_pen_sel only change
     * visibility when the state really differs.
     */
    private boolean mIsWrittenMenuShowing = false;
    //签名签章比对
    private HWCloudManager hwCloudManagerHandSingle;
    /**
     * Flat comma-separated list of points "x,y,x,y,..." with "-1,0," between strokes. wlineThread
     * terminates it with "-1,0", submits it and replaces it with a new builder.
     */
    private StringBuilder sbuilder = new StringBuilder();
    /**
     * Loop flag for wlineThread. Clearing it makes the loop exit on its next 80 ms check.
     */
    private boolean isRunning = true;// 识别线程是否继续运行
    /**
     * Set on each pen-down. It is cleared after a batch is submitted, so each pause produces only
     * one recognition request.
     */
    private boolean start = false;// 当前用户是否签名
    /**
     * onStartSigning moves the previous start time into init before it stamps now, so now - init
     * is the gap between the starts of two consecutive strokes. wlineThread measures its
     * one-second pause from now.
     */
    private long init, now;// 上一笔和当前笔的起始时间
    private int bottom, top;
    /**
     * Number of Vresult buffers, and also how many recognition candidates showLineResult appends
     * per result.
     */
    int buffersize = 8;
    /**
     * Buffer t collects candidate t across successive recognitions, so a name written in several
     * pauses can build up in one buffer. The buffers are allocated in onCreate and reset by the
     * pad's onClear.
     */
    private StringBuffer Vresult[] = new StringBuffer[buffersize];

    /**
     * Created on the main thread, so the worker threads use it to finish, chain the next request
     * or set results from the UI thread. Codes 1 to 4 are failures, 5 means the random value was
     * fetched, and 6 means login succeeded.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes map as follows: 1 is an exception in getRandom, 3 is a non-200 response from
            // getRandom, 2 is an exception in interLogin, and 4 is a login that was rejected or
            // not 200. These results carry "code" and "msg" extras directly instead of a "json"
            // extra.
            if (msg.what == 1) {
                hideWaitDialog();
                Intent intent = new Intent();
                intent.putExtra("code", "1");
                intent.putExtra("msg", "获取随机数异常");
                setResult(102,intent);
                finish();
            } else if (msg.what == 2) {
                hideWaitDialog();
                Intent intent = new Intent();
                intent.putExtra("code", "1");
                intent.putExtra("msg", "登录签章服务器异常");
                setResult(102,intent);
                finish();
            } else if (msg.what == 3) {
                hideWaitDialog();
                Intent intent = new Intent();
                intent.putExtra("code", "1");
                intent.putExtra("msg", "获取随机数失败");
                setResult(102,intent);
                finish();
            } else if (msg.what == 4) {
                hideWaitDialog();
                Intent intent = new Intent();
                intent.putExtra("code", "1");
                intent.putExtra("msg", "登录签章服务器失败");
                setResult(102,intent);
                finish();
            } else if (msg.what == 5) {
                // Message 5 carries the encrypted ticket and the session cookie from getRandom.
                // interLogin starts its own thread, so this handler returns at once.
                Bundle bundle = msg.getData();
                String encryptedLoginTicket = bundle.getString("encryptedLoginTicket");
                String cookie = bundle.getString("cookie");
                interLogin(encryptedLoginTicket, cookie);
            } else if (msg.what == 6) {
                // Message 6 holds the cookie that the login response set in msg.obj. That cookie
                // authenticates the addSeal post.
                final String cookie = (String) msg.obj;
                // addSeal posts to the seal server, so it runs off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            addSeal(cookie);
                        } catch (JSONException e) {
                            // A JSON failure while building the result still ends the screen, here
                            // with a "json" extra holding code "1".
                            e.printStackTrace();
                            Intent intent = new Intent();
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("code", "1");
                                obj.put("msg", "JSON解析错误");
                                intent.putExtra("json",obj.toString());
                                setResult(102,intent);
                                finish();
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }).start();
            }
        }
    };

    /**
     * Brings the recognizer's reply from wlineThread back to the main thread, so showLineResult
     * can show Toasts.
     */
    Handler writeLineHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String content = bundle.getString("content");
            showLineResult(content);
        }
    };
    /**
     * Polls every 80 ms. When a stroke has started and more than 1000 ms have passed since the
     * latest pen-down, it appends the "-1,0" terminator and calls handLineLanguage synchronously
     * on this thread. It then posts the reply to writeLineHandler. For example, a pen-down at
     * t=5000 is submitted at the first check after t=6000.
     */
    Runnable wlineThread = new Runnable() {
        @Override
        public void run() {
            while (isRunning) {
                if (start) {
                    if (System.currentTimeMillis() - now > 1000) {
                        sbuilder.append("-1").append(",").append("0");
                        String content = hwCloudManagerHandSingle.handLineLanguage("chns", sbuilder.toString());
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("content", content);
                        message.setData(bundle);
                        writeLineHandler.sendMessage(message);
                        // Clearing start and swapping in a new builder keeps the next strokes from
                        // being mixed into the batch just sent.
                        start = false;
                        sbuilder = new StringBuilder();
                    }
                }
                try {
                    Thread.sleep(80);// 每80ms检查一次是否停笔
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Expects a JSON reply with "code" and "result". The result is groups of decimal character
     * codes, one group per candidate, with ",0," between groups. Each code is cast to a char and
     * the chars are joined. For example, "65,66,0,67" gives the candidates "AB" and "C". Any
     * exception while parsing or appending is only printed.
     */
    private void showLineResult(String content) {
        org.json.JSONObject obj;
        String words[];
        String wordsChar[];
        int i = 0;
        try {
            System.out.println(content);
            obj = new org.json.JSONObject(content);
            // A non-"0" code shows the whole reply as a Toast and leaves Vresult unchanged.
            if ("0".equals(obj.getString("code"))) {
                String result = obj.getString("result");
                if (result == null) {
                    Toast.makeText(CreateSealActivity.this, "请重新输入", Toast.LENGTH_SHORT).show();
                } else {
                    wordsChar = result.split(",0,");
                    words = new String[wordsChar.length];
                    for (String s : wordsChar) {
                        String sHead[] = s.split(",");
                        for (int j = 0; j < sHead.length; j++) {
                            if (j == 0) {
                                words[i] = String.valueOf((char) Integer.parseInt(sHead[j]));
                            } else {
                                words[i] = words[i] + String.valueOf((char) Integer.parseInt(sHead[j]));
                            }
                        }
                        i++;
                    }
                    // Appends candidate t to buffer t, so the verification in onClick can match a
                    // name whose characters came back in separate recognitions.
                    for (int t = 0; t < buffersize; t++) {
                        Vresult[t].append(words[t]);
                        Log.e("gtempssssss",""+Vresult[t].toString());
                    }
                }
            } else {
                Toast.makeText(CreateSealActivity.this, obj.toString(), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * The back key stops the recognition loop before the default back handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isRunning = false;
        }
        return super.onKeyDown(keyCode, event);
    }
    public static final String PEN_COlOR = "Pen_color";
    public static final String PEN_WIDTH = "Pen_width";

    /**
     * Ends the recognition loop so the thread stops with the activity.
     */
    @Override
    public void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }

    /**
     * Sets isRunning again and drops any pending stroke flag. No batch is submitted until a new
     * pen-down, and only the thread started in initData runs the loop.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
        start = false;
    }

    /**
     * Builds the handwriting recognizer from a string resource and allocates the eight Vresult
     * buffers. showLineResult and onClick dereference those buffers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hwCloudManagerHandSingle = new HWCloudManager(this, getString(R.string.gardanexLis));
        for (int j = 0; j < buffersize; j++) {
            Vresult[j] = new StringBuffer("");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_collect_signature;
    }

    LinearLayout ll_sign_back;
    private EditText etSealName;
    private ImageView Save;

    /**
     * Inflates the custom action bar that holds the back area, the seal-name field and the save
     * icon. All three route their clicks to onClick.
     */
    private void setActionBar() {
        View mAction = mInflater.inflate(R.layout.layout_createsign_actionbar, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ll_sign_back = (LinearLayout) mAction.findViewById(R.id.ll_sign_back);
        etSealName = (EditText) mAction.findViewById(R.id.et_sign_name);
        Save = (ImageView) mAction.findViewById(R.id.iv_sign_build);
        ll_sign_back.setOnClickListener(this);
        etSealName.setOnClickListener(this);
        //横屏时输入法不全屏显示
        etSealName.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        //键盘确定键为完成
        etSealName.setImeOptions(EditorInfo.IME_ACTION_DONE);
        Save.setOnClickListener(this);
        etSealName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.e("TAAGGGGGG",actionId+","+event);
                return false;
            }
        });
        // mActionBar is read in initView, which calls this method as its last step. The custom
        // view is only applied when a support action bar exists.
        if (mActionBar != null) {
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionBar.setCustomView(mAction, lp);
        }

    }



    /**
     * Forces landscape and loads the saved pen colour and width index, both defaulting to 0.
     * initView reads colorInt and widthInt to set up the pad and the list.
     */
    @Override
    protected void onBeforeSetContentLayout() {
        super.onBeforeSetContentLayout();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        SharedPreferences share = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        colorInt = share.getInt(PEN_COlOR, 0);
        // This index selects an entry of linePen and the pre-selected row of the width list, so it
        // stays within 0 to 3.
        widthInt = share.getInt(PEN_WIDTH, 0);
    }

    private IPDFConfig mGlobalConfig;
    private SignaturePad mSignaturePad;
    private TextView tvClear;
    ActionBar mActionBar;
    LinearLayout mWrittenMenuConfig;
    LinearLayout mLayoutColors;
    private ColorButton mColorSelected;
    String SP_NAME = "MobileSign_APP";
    private int colorInt;
    private int widthInt;
    ImageView iv_pen_sel;//画笔，橡皮
    /**
     * First reads the seal parameters from the extra, then applies the saved pen to the pad. It
     * then builds the colour buttons and the width list, attaches the stroke listeners that feed
     * recognition, and finally sets up the action bar.
     */
    @Override
    public void initView() {
        if (getIntent() != null) {
            addseal = getIntent().getExtras().getString("json");
        }
        if (!addseal.equals("")) {
            // fastjson's getString returns null for a missing key. Without sealWidth and
            // sealHeight, width and height stay null, which picks the scaled-bitmap path in
            // onClick and leaves the size out of the addSeal request.
            try {
                JSONObject obj = JSON.parseObject(addseal);
                verifyName = obj.getString("verifyName");
                isVerify = obj.getString("isVerify");
                certB64 = obj.getString("certB64");
                sealName = obj.getString("sealName");
                userType = obj.getInteger("userType");
                userName = obj.getString("userName");
                //签章拥有者名称
                sealOwner = obj.getString("sealOwner");
                sealStart = obj.getLong("sealStart");
                sealExprie = obj.getLong("sealExprie");
                height = obj.getString("sealHeight");
                width = obj.getString("sealWidth");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mGlobalConfig = PDFApplication.getConfig();
        mActionBar = getSupportActionBar();
        mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        tvClear = (TextView) findViewById(R.id.tv_collect_signature_clear);
        cbpan = (CheckBox) findViewById(R.id.cb_pen_sel);
        cbera = (CheckBox) findViewById(R.id.cb_pen_eraser);
        mWrittenMenuConfig = (LinearLayout) findViewById(R.id.written_menu_setting);
        mLayoutColors = (LinearLayout) findViewById(R.id.written_menu_layout_color);
        //set current writting color
        mGlobalConfig.setSignColor(colorInt | 0xFF000000);
        //set current writting Width
        mGlobalConfig.setSignWidth(widthInt);
        // The stored colour is forced opaque by OR-ing 0xFF000000. A default of 0 becomes opaque
        // black, and 0x00FF0000 becomes 0xFFFF0000.
        mSignaturePad.setPenColor(mGlobalConfig.getSignColor());
        mSignaturePad.setWidth(linePen[mGlobalConfig.getSignWidth()]);
        listView = (ListView) findViewById(R.id.lv_line_width);
        //添加画笔，橡皮监听
        cbpan.setOnCheckedChangeListener(this);
        cbera.setOnCheckedChangeListener(this);
        tvClear.setOnClickListener(this);

        // Adds one ColorButton of size 25 per usable colour. The button whose opaque colour equals
        // the current sign colour is pressed, and its colour is written back to the config.
        int[] colours = mGlobalConfig.getSignUseableColor();
        for (int i = 0; i < colours.length; i++) {
            ColorButton b = new ColorButton(this, colours[i], 25);
            b.setListener(mColorListener);
            mLayoutColors.addView(b);
            if ((colours[i] | 0xFF000000) == mGlobalConfig.getSignColor()) {
                //set current clor
                mColorSelected = b;
            }
        }
        if (null != mColorSelected) {
            mColorSelected.prass(true);
        }
        if (null != mColorSelected)
            mGlobalConfig.setSignColor(mColorSelected.getColor());
        // Builds the four width rows from the parallel arrays. Index i here is the same index that
        // is later saved as PEN_WIDTH.
        for (int i = 0; i < 4; i++) {
            LineSelBean temp = new LineSelBean();
            temp.setName(linename[i]);
            temp.setBitmap(BitmapCreate(linepic[i]));
            temp.setWidth(linewidth[i]);
            list.add(temp);
        }
        Log.e("istview!!!!!!!", list.size() + "++" + list.toString());
        madapter = new LineSelAdapter(this, list);
        listView.setAdapter(madapter);
        madapter.setSelectedPosition(widthInt);

        // Applies the chosen width, marks the row and hides the menu. Unchecking the pen checkbox
        // also goes through onCheckedChanged. The index is then saved to both the preferences and
        // the config.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSignaturePad.setWidth(linePen[position]);
                madapter.setSelectedPosition(position);
                madapter.notifyDataSetInvalidated();
                mWrittenMenuConfig.setVisibility(View.GONE);
                cbpan.setChecked(false);
                SharedPreferences share = getSharedPreferences(SP_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = share.edit();//生成编辑器
                editor.putInt(PEN_WIDTH, position);
                mGlobalConfig.setSignWidth(position);
                editor.commit();
            }
        });
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {

            @Override
            public void onStartSigning(float x, float y) {
                start = true;
                init = now;
                now = System.currentTimeMillis();
                // A gap of 100 to 1000 ms between stroke starts inserts a stroke separator. For
                // example, starts at 2000 and 2400 give a gap of 400, so "-1,0," is added. Gaps
                // under 100 ms add none. The first stroke after launch, with now still 0, also
                // adds none.
                if (now - init >= 100 && now - init <= 1000) {
                    sbuilder.append("-1,").append("0,");
                }
                // Coordinates are truncated to int because the recognizer gets integer points.
                sbuilder.append((int) x).append(",").append((int) y).append(",");
            }

            @Override
            public void onSigning(float x, float y) {
                sbuilder.append((int) x).append(",").append((int) y).append(",");
            }

            @Override
            public void onSigned() {
                // Clear and Save are enabled only after something has been drawn.
                tvClear.setEnabled(true);
                Save.setEnabled(true);
            }

            @Override
            public void onClear() {
                // Clearing the pad also discards the accumulated candidates, so verification
                // starts over with the next writing.
                for (int i = 0; i < buffersize; i++) {
                    Vresult[i] = new StringBuffer("");
                }
                tvClear.setEnabled(false);
                Save.setEnabled(false);
            }
        });
        setActionBar();
    }

    /**
     * Records the pad's top and bottom in screen coordinates and starts the single recognition
     * thread that serves this activity.
     */
    @Override
    public void initData() {
        int[] location = new int[2];
        mSignaturePad.getLocationOnScreen(location);
        top = location[1];
        bottom = top + mSignaturePad.getHeight();
        new Thread(wlineThread).start();
    }

    //当签名选后，根据画笔，橡皮选择处理逻辑
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == cbpan) {
            cbera.setChecked(false);
            if (isChecked) {
                if (!mIsWrittenMenuShowing) {
                    mWrittenMenuConfig.setVisibility(View.VISIBLE);
                    mIsWrittenMenuShowing = true;
                }
            } else {
                if (mIsWrittenMenuShowing) {
                    mWrittenMenuConfig.setVisibility(View.GONE);
                    mIsWrittenMenuShowing = false;
                }
            }
        } else if (buttonView == cbera) {
            cbpan.setChecked(false);
            if (!isChecked) {
                mSignaturePad.setPenColor(mGlobalConfig.getSignColor());
                mSignaturePad.setWidth(linePen[mGlobalConfig.getSignWidth()]);
            } else {
                mSignaturePad.setEraColor(0);
                mSignaturePad.setWidth(100);
            }
        }
    }

    /**
     * Applies the opaque colour to the pad, hides the menu and unchecks the pen. It then presses
     * only the button whose colour matches. The raw colour goes to preferences, and the opaque
     * form goes to the config.
     */
    ColorButton.ClickListener mColorListener = new ColorButton.ClickListener() {

        @Override
        public void onClick(int color) {
            Log.e("colorInt~~~~!!!!!!!", color + "");
            mSignaturePad.setPenColor(color | 0xFF000000);
            mWrittenMenuConfig.setVisibility(View.GONE);
            cbpan.setChecked(false);

            for (int i = 0; i < mLayoutColors.getChildCount(); i++) {
                View v = mLayoutColors.getChildAt(i);
                if (v instanceof ColorButton) {
                    ColorButton button = (ColorButton) v;
                    if (button.getColor() == color) {
                        button.prass(true);

                        //保存画笔信息
                        SharedPreferences share = getSharedPreferences(SP_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor editor = share.edit();//生成编辑器
                        editor.putInt(PEN_COlOR, color);
                        mGlobalConfig.setSignColor(color | 0xFF000000);
                        editor.commit();

                        mColorSelected = button;
                    } else {
                        button.prass(false);
                    }
                }
            }
        }
    };

    //选择不同画笔的资源图片Bitmap
    public Bitmap BitmapCreate(int rId) {
        // Decodes a drawable resource for the width-list preview images.
        InputStream is = getResources().openRawResource(rId);
        Bitmap mBitmap = BitmapFactory.decodeStream(is);
        return mBitmap;
    }


    //在登录签名服务器时所需cookie
    private static String getCookies(HttpURLConnection conn) {
        // Header index 0 is the status line in HttpURLConnection, so the scan starts at 1 and runs
        // until getHeaderFieldKey returns null. It keeps the name=value part before the first ';'
        // of the last Set-Cookie header. With no Set-Cookie header it returns "".
        String key;
        String cookieVal = "";
        int i = 1;
        while ((key = conn.getHeaderFieldKey(i)) != null) {
            if (key.equalsIgnoreCase("set-cookie")) {
                cookieVal = conn.getHeaderField(i);
                cookieVal = cookieVal.substring(0, cookieVal.indexOf(";"));
            }
            i++;
        }
        return cookieVal;
    }

    //获取随机数
    private void getRandom() {
        // Fetches a random value with a GET on a worker thread. It keeps the session cookie and
        // builds the login ticket from the certG resource, "_" and the random string, then
        // AES-encrypts it. The ticket and cookie go to the handler as message 5, so interLogin
        // runs next.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    String mBaseSEALURL = getString(R.string.BaseSEALURL) + "getRandom.do";
                    URL urlObj = new URL(mBaseSEALURL);
                    connection = (HttpURLConnection) urlObj.openConnection();
                    if (connection.getResponseCode() == 200) {
                        String cookie = getCookies(connection);
                        StringBuffer buffer = new StringBuffer();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            buffer.append(line);
                        }
                        Log.e("wkBuffer", buffer.toString());
                        reader.close();
                        connection.disconnect();
                        SealRandomBean mBean = JSON.parseObject(buffer.toString(), SealRandomBean.class);
                        String LoginTicket = getString(R.string.certG) + "_" + mBean.getRandomString();
                        // The ticket must be encrypted the same way the seal server decrypts it in
                        // interLogin.do.
                        String encryptedLoginTicket = AesUtils.encrypttoStr(LoginTicket, "YOUR_AES_KEY");
                        Message msg = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putString("encryptedLoginTicket", encryptedLoginTicket);
                        bundle.putString("cookie", cookie);
                        msg.what = 5;
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    } else {
                        MyToast.shortToast(CreateSealActivity.this, "获取随机数失败");
                        handler.sendEmptyMessage(3);
                    }
                } catch (Exception e) {
                    Log.e("wkGetRandomException", e.toString());
                    handler.sendEmptyMessage(1);
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        }).start();
    }

    //登录签名服务
    private void interLogin(final String encryptedLoginTicket, final String cookie) {
        // Sends the encrypted ticket as a query parameter together with the cookie from getRandom.
        // Success needs HTTP 200 and a Result-Code header of "0". The cookie this response sets is
        // passed on in message 6 to authenticate addSeal.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    String mBaseSEALURL = getString(R.string.BaseSEALURL) + "interLogin.do?encryptedLoginTicket=" + encryptedLoginTicket;
                    URL urlObj = new URL(mBaseSEALURL);
                    connection = (HttpURLConnection) urlObj.openConnection();
                    connection.setRequestProperty("Cookie", cookie);
                    if (connection.getResponseCode() == 200) {
                        String cookie1 = getCookies(connection);
                        String resultCode = connection.getHeaderField("Result-Code");
                        Log.e("wkResultCode", "==" + resultCode);
                        if (resultCode.equals("0")) {
                            Message msg = Message.obtain();
                            msg.what = 6;
                            msg.obj = cookie1;
                            handler.sendMessage(msg);
                        } else {
                            // On a rejected login the body is read only for the log, and message 4
                            // ends the screen.
                            StringBuffer buffer = new StringBuffer();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                buffer.append(line);
                            }
                            Log.e("wkBuffer", buffer.toString());
                            reader.close();
                            handler.sendEmptyMessage(4);
                        }
                        connection.disconnect();
                    } else {
                        handler.sendEmptyMessage(4);
                    }
                } catch (Exception e) {
                    Log.e("wkInterLoginException", e.toString());
                    handler.sendEmptyMessage(2);
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Round-trips the string through UTF-8 bytes. It returns null only when the encoding raises
     * UnsupportedEncodingException.
     */
    public static String toUtf8(String str) {
        String result = null;
        try {
            result = new String(str.getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    //签名制作
    private void addSeal(String cookie) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("certB64", certB64);
        map.put("userName", userName);
        map.put("userType", "" + userType);
        //注意：签章名称需要进行UTF-8转码
        map.put("sealName", toUtf8(sealName));
        //签章拥有者
        map.put("sealOwner", sealOwner);
        //起有效日期
        map.put("sealStart", sealStart + "");
        //止有效日期
        map.put("sealExprie", sealExprie + "");
        map.put("sealB64", sealB64);
        if (width != null && height != null) {
            map.put("sealWidth", width);
            map.put("sealHeight", height);
        }
        String resp = HttpPostCookieUtil.getHttp().postRequset((getString(R.string.BaseSEALURL) + "addSeal.do"), map, cookie);
        Log.e("wkresp", resp);
        hideWaitDialog();
        Intent intent = new Intent();
        JSONObject obj = new JSONObject();
        if (resp.contains("sealB64")) {
            SealInfo sealInfo = new TXSealUtil().parseSeal(JSON.parseObject(resp).getString("sealB64"));
            obj.put("code", "0");
            obj.put("msg", "新办成功");
            //Version
            obj.put("version", sealInfo.getVersion());
            obj.put("sealSerialNumber", "" + sealInfo.getSealSerialNumber());
            obj.put("algorithmIdentifier", "" + sealInfo.getAlgorithmIdentifier());
            obj.put("sealVersion", "" + sealInfo.getSealVersion());
            obj.put("sealType", sealInfo.getSealType());
            obj.put("sealIdentifier", sealInfo.getSealIdentifier());
            obj.put("sealName", "" + sealInfo.getSealName());
            obj.put("sealIssuer", "" + sealInfo.getSealIssuer());
            obj.put("sealUser", "" + sealInfo.getSealUser());
            obj.put("sealHolder", "" + sealInfo.getSealHolder());
            obj.put("sealHolderPhone", "" + sealInfo.getSealHolderPhone());
            obj.put("sealHolderId", "" + sealInfo.getSealHolderId());
            obj.put("certBindingType", sealInfo.getCertBindingType());
            obj.put("certBindingName", "" + sealInfo.getCertBindingName());
            obj.put("certBindingValue", "" + sealInfo.getCertBindingValue());
            // Date fields are sent back as epoch milliseconds in string form.
            obj.put("issuerTime", "" + sealInfo.getIssuerTime().getTime());
            //Picture
            obj.put("width", sealInfo.getWidth());
            obj.put("height", sealInfo.getHeight());
            obj.put("pictureType", "" + sealInfo.getPictureType());
            obj.put("picture", "" + sealInfo.getPicture());
            //Validity
            obj.put("beginDate", "" + sealInfo.getBeginDate().getTime());
            obj.put("endDate", "" + sealInfo.getEndDate().getTime());
            //SealIssuerCertInfo
            obj.put("sealIssuerCertInfoDN", sealInfo.getSealIssuerCertInfoDN());
            obj.put("sealIssuerCertInfoSN", "" + sealInfo.getSealIssuerCertInfoSN());
            obj.put("sealIssuerCertInfoNotAfter", "" + sealInfo.getSealIssuerCertInfoNotAfter().getTime());
            //Cert
            obj.put("cert", "" + sealInfo.getCert());
            //SealMakerCert
            obj.put("sealMakerCert", "" + sealInfo.getSealMakerCert());
            //Sign
            obj.put("tbSign", sealInfo.getTbSign());
            obj.put("signedData", sealInfo.getSignedData());
            obj.put("sealBase64", sealInfo.getSealBase64() + "");
            intent.putExtra("json",obj.toString());
            setResult(102,intent);
            finish();
        } else {
            obj.put("code", "1");
            obj.put("msg", "新办失败");
            intent.putExtra("json",obj.toString());
            setResult(102,intent);
            finish();
        }
    }
    //以下是保存成.PNG数字签名功能

    //创建数字签名文件的目录
    public File creatFolder(String folderName) throws IOException {
        // When mkdirs returns false, for example because the path already exists, createNewFile is
        // tried. If the path already exists, that call does nothing.
        File file = new File(Environment.getExternalStorageDirectory(), folderName);
        if (!file.mkdirs()) {
            file.createNewFile();
        }
        return file;
    }

    //保存压缩后的PNG图片到磁盘
    public void saveBitmapToPNG(Bitmap bitmap, String filename) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = 1;

        while (i < 5) {

            baos.reset();
            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * (10 - i * 2) / 10, bitmap.getHeight() * (10 - i * 2) / 10, false); //压缩图片
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawColor(0);
            canvas.drawBitmap(newBitmap, 0, 0, null);
            newBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            long length = baos.toByteArray().length;
            Log.e("baos!!!!!!!", length / 1024 + "");
            if (length / 1024 < 20) {  //最大20 kb
                break;
            }
            i++;

        }

        File file = null;
        File filefold = new File(getFilesDir(), "/yizhengqian");
        Log.e("eeeeeeeeeeeeeeeee", "+" + filefold);

        // The directory lives in app-internal storage, and onClick reads the same path back when
        // it encodes sealB64.
        if (!filefold.mkdirs()) {
            filefold.createNewFile();
        }
        if (filefold.exists()) {
            file = new File(filefold, filename);
        }
        Log.e("cccccccccccccccc", "+" + file);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                Log.e("baos1111111", baos.toByteArray().length + "");
                fos.write(baos.toByteArray());
                fos.flush();
                fos.close();
            } catch (IOException e) {
                Log.e("ccc", e.getMessage());
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            Log.e("ccc", e.getMessage());

            e.printStackTrace();
        }

        // The caller's bitmap is recycled here, so it must not be drawn or reused after this call.
        recycleBitmap(bitmap);

    }

    //Bmp贴图加载完内容后，释放内存
    public void recycleBitmap(Bitmap... bitmaps) {
        // Skips null entries and bitmaps already recycled, because recycling twice is not needed.
        if (bitmaps == null) {
            return;
        }
        for (Bitmap bm : bitmaps) {
            if (null != bm && !bm.isRecycled()) {
                bm.recycle();
            }
        }
    }

    //保存Bitmap到指定磁盘目录
    public boolean addPNGSignatureToFolder(Bitmap signature) {
        // Returns true when saveBitmapToPNG completes. Write errors it catches internally do not
        // reach this method.
        boolean result = false;
        try {
            saveBitmapToPNG(signature, "Signature.png");
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return result;

    }

    //判断特殊字符
    public static boolean isSpecialChar(String str) {

        // Matches a space, an underscore, ASCII punctuation, common full-width punctuation, or a
        // newline, carriage return or tab. For example, "a b" is rejected and "AB" passes.
        String regEx = "[ _`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t";

        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.find();
    }

    @Override
    public void onClick(View v) {
        // Single click handler for the clear text, the name field, the save icon, the back area
        // and the pen icon.
        if (v == tvClear) {
            mSignaturePad.clear();
        } else if (v == etSealName) {
            etSealName.findFocus();
        } else if (v == Save) {
            // Seal mode checks things in order: the pad is not empty, the trimmed name is not
            // empty, the name has no special characters, and the optional handwriting check
            // passes. Only then does it show the wait dialog and build the image.
            if (!addseal.equals("")) {
                if (mSignaturePad.isEmpty()) {
                    return;
                }
                if (this.etSealName.getText().toString().trim().equals("")) {
                    AppContext.showToast("请输入签章名称");
                    return;
                }
                if (isSpecialChar(this.etSealName.getText().toString().trim())) {
                    AppContext.showToast("签章名称不能有特殊字符");
                    return;
                }
                if (isVerify != null && isVerify.equals("1")) {
                    int j = 0;
                    // Stops at the first buffer that contains verifyName. If j reaches buffersize,
                    // none matched, and clearing the pad also resets the buffers through onClear.
                    while (j < buffersize && !Vresult[j].toString().contains(verifyName)) {
                        j++;
                    }
                    if (j == buffersize) {
                        AppContext.showToast("签名与实际不符，请重新书写");
                        mSignaturePad.clear();
                        return;
                    }
                }
                showWaitDialog("正在生成签章");
                this.sealName = this.etSealName.getText().toString().trim();
                // With a size from the caller, the pad-sized thumbnail is saved unscaled and the
                // server receives the size. Otherwise the image is scaled by 1/sealWidthScale and
                // 1/sealHeightScale. For example, a factor of 2 turns 1000x500 into 500x250.
                if (width != null && height != null) {
                    Bitmap signatureBitmap = ThumbnailUtils.extractThumbnail(mSignaturePad.getTransparentSignatureBitmap(), mSignaturePad.getWidth(), mSignaturePad.getHeight());
                    if (signatureBitmap == null) {
                        hideWaitDialog();
                        Toast.makeText(CreateSealActivity.this, "签章图片为空，请确认输入", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (addPNGSignatureToFolder(signatureBitmap)) {
                        try {
                            // sealB64 is read back from the file just written. If encoding throws,
                            // the old value stays and getRandom still runs.
                            sealB64 = BaseUtils.encodeBase64File(getFilesDir() + "/yizhengqian/Signature.png");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Starts the asynchronous server chain. The wait dialog stays up until a
                        // handler failure or addSeal hides it.
                        getRandom();
                    } else {
                        hideWaitDialog();
                        Toast.makeText(CreateSealActivity.this, "保存图片失败", Toast.LENGTH_SHORT).show();
                        Log.e("wk", "保存失败");
                    }
                } else {
                    Bitmap signatureBitmap = ThumbnailUtils.extractThumbnail(mSignaturePad.getTransparentSignatureBitmap(), mSignaturePad.getWidth(), mSignaturePad.getHeight());
                    signatureBitmap = mSignaturePad.getTransparentSignatureBitmap(signatureBitmap);
                    Matrix matrix = new Matrix();
                    // The scale factors are string resources parsed as integers.
                    matrix.setScale(1F / Integer.valueOf(getString(R.string.sealWidthScale)), 1F / Integer.valueOf(getString(R.string.sealHeightScale)));
                    signatureBitmap = Bitmap.createBitmap(signatureBitmap, 0, 0, signatureBitmap.getWidth(), signatureBitmap.getHeight(), matrix, false);
                    if (signatureBitmap == null) {
                        hideWaitDialog();
                        Toast.makeText(CreateSealActivity.this, "签章图片为空，请确认输入", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (addPNGSignatureToFolder(signatureBitmap)) {
                        try {
                            sealB64 = BaseUtils.encodeBase64File(getFilesDir() + "/yizhengqian/Signature.png");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        getRandom();
                    } else {
                        hideWaitDialog();
                        Toast.makeText(CreateSealActivity.this, "保存图片失败", Toast.LENGTH_SHORT).show();
                        Log.e("wk", "保存失败");
                    }
                }
            } else {
                // Save-only mode (empty "json" extra): there is no validation and no server call.
                // The drawing is saved and encoded, and handed back as the result.
                Bitmap signatureBitmap = ThumbnailUtils.extractThumbnail(mSignaturePad.getTransparentSignatureBitmap(), mSignaturePad.getWidth(), mSignaturePad.getHeight());
                signatureBitmap = mSignaturePad.getTransparentSignatureBitmap(signatureBitmap);
                // The encoded picture is returned under "sealpic" with code "0". If encoding
                // fails, the exception message is returned under code "1".
                if (addPNGSignatureToFolder(signatureBitmap)) {
                    try {
                        sealB64 = BaseUtils.encodeBase64File(getFilesDir() + "/yizhengqian/Signature.png");
                        JSONObject obj = new JSONObject();
                        obj.put("code", "0");
                        obj.put("msg", "生成图片成功");
                        obj.put("sealpic", sealB64);
                        setResult(102, new Intent().putExtra("json", obj.toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("code", "1");
                            obj.put("msg", e.getMessage());
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        setResult(102, new Intent().putExtra("json", obj.toString()));
                    }
                } else {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("code", "1");
                        obj.put("msg", "生成图片失败");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    setResult(102, new Intent().putExtra("json", obj.toString()));
                    Log.e("wk", "保存失败");
                }
                // Save-only mode always closes the screen, whether or not the image was written.
                finish();
            }
        } else if (v == ll_sign_back) {
            finish();
        } else if (v == iv_pen_sel) {
            // Shows or hides the pen settings menu and keeps mIsWrittenMenuShowing in step with
            // it.
            if (!mIsWrittenMenuShowing) {
                mWrittenMenuConfig.setVisibility(View.VISIBLE);
                mIsWrittenMenuShowing = true;
            } else {
                mWrittenMenuConfig.setVisibility(View.GONE);
                mIsWrittenMenuShowing = false;
            }
        }
    }
}
