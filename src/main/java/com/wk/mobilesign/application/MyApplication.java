/*
 * Sets up process-wide services once when the app starts: multidex, the parent AppContext, a
 * shared preferences file, speech, push, the crypto license and the WeChat API. Other classes
 * reach these through the static fields set here.
 */
package com.wk.mobilesign.application;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.LICENSE;
import com.tellafen.identity.SpeechApp;
import com.pelverix.pdf.reader.AppContext;
import com.pelverix.pdf.reader.util.StaticData;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.wk.mobilesign.utils.PublicStaticData;

public class MyApplication extends AppContext {
    /**
     * Login state is held only in memory; it starts false on every process start.
     */
    private boolean login = false;
    public static IWXAPI iwxapi;
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached, so classes outside the main dex can
        // load before onCreate runs.
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        try {
            // A failure in the parent setup is printed and shown as a short toast, and startup
            // continues with the remaining steps.
            super.onCreate();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "签章异常", Toast.LENGTH_SHORT).show();
        }
        // Three static holders get the private "MobileSign_APP" preferences, so the app and the
        // aar module read and write the same file.
        PublicStaticData.mySharedPreferences = getSharedPreferences("MobileSign_APP", Context.MODE_PRIVATE);
        com.wk.mobilesignaar.utils.PublicStaticData.mySharedPreferences = PublicStaticData.mySharedPreferences;
        StaticData.mySharedPreferences = getSharedPreferences("MobileSign_APP", Context.MODE_PRIVATE);
        SpeechApp.initSpeechApp(getApplicationContext());
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        String license = "YOUR_TELLAFEN_LICENSE";
        // The context is given to LICENSE before setLicense; a CryptoConfigException is only
        // printed and startup goes on.
        LICENSE.getInstance().setContext(this);
        try {
            LICENSE.getInstance().setLicense(license);
        } catch (CryptoConfigException e) {
            e.printStackTrace();
        }
        // The WeChat API is created, registered and kept in the static iwxapi for the rest of the
        // app.
        iwxapi= WXAPIFactory.createWXAPI(getApplicationContext(),"YOUR_WECHAT_APP_ID",true);
        iwxapi.registerApp("YOUR_WECHAT_APP_ID");
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }
}
