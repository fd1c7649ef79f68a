/*
 * Process-wide singleton that watches screen and unlock broadcasts on behalf of a ProviderManager.
 * getInstance builds it once with the first context and manager. startScreenBroadcastReceiver
 * registers the receiver only when listDevice reports a DevicePkcs11 device. When the user
 * unlocks, the receiver checks getDevices and, if none is DevicePkcs11, calls reset, finalize and
 * initialize on the manager. stopScreenStateUpdate unregisters only if the flag set at
 * registration is true.
 */
package com.tellafen.crypto.util;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.imp.pkcs11.DevicePkcs11;

import java.lang.reflect.Method;
import java.util.List;

/** 设备后台监测服务
 1.	监测手机的解锁
 2.	启动服务
 3.	关闭服务
 */
public class ProviderCheckServer {

      private Context mContext;
      /**
       * The instance is static so the static nested receiver can reach the manager through it.
       */
      private static ProviderCheckServer providerCheckServer=null;
      private ScreenBroadcastReceiver receiver;
      private boolean mReceiverRegistered = false;
      private static Method mReflectScreenState;
      private ProviderManager mProviderManager;
      private ProviderCheckServer(){

      }
      public static ProviderCheckServer getInstance(Context context, ProviderManager providerManager){
            if(providerCheckServer==null) {
                  providerCheckServer = new ProviderCheckServer();
                  providerCheckServer.mContext=context;
                  providerCheckServer.mProviderManager=providerManager;
                  providerCheckServer.receiver=new ScreenBroadcastReceiver();

                  try {
                        // isScreenOn is looked up by reflection; if the lookup fails, that is
                        // logged and mReflectScreenState stays null.
                        mReflectScreenState = PowerManager.class.getMethod("isScreenOn");
                  } catch (Exception nsme) {
                        Log.d("", "API < 7," + nsme);
                  }

            }else {
                  // Later calls change only the context; mProviderManager keeps the manager from
                  // the first call.
                  providerCheckServer.mContext=context;
            }

            return providerCheckServer;
      }



      /**
       * 监听锁屏亮屏 开锁等操作
       */
      private static class ScreenBroadcastReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                  // Screen-on and screen-off broadcasts are received but do nothing; only unlock
                  // acts.
                  if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                        // 亮屏
                  } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                        // 灭屏
                  } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                        // 手机解锁
                        List<Device> devices= providerCheckServer.mProviderManager.getDevices();//枚举所有已连接的设备
                        // Reinitialising is skipped as soon as any connected device is
                        // DevicePkcs11.
                        boolean isNeedInitialize=true;
                        for(Device device:devices){
                              if(device instanceof DevicePkcs11){
                                    isNeedInitialize=false;
                              }
                        }
                        if(isNeedInitialize){
                              // The manager is reset, finalized and initialized, in that order.
                              providerCheckServer.mProviderManager.reset();
                              providerCheckServer.mProviderManager.finalize();
                              providerCheckServer.mProviderManager.initialize();
                        }

                  }
            }
      }

      /**
       * 存在PKCS11设备时注册屏幕状态监听
       */
      public  void startScreenBroadcastReceiver() {

            // Uses listDevice here, while the receiver uses getDevices.
            List<Device> devices= providerCheckServer.mProviderManager.listDevice();//枚举所有设备
                  boolean isRegisterReceiver=false;
            for(Device device:devices){
                  if(device instanceof DevicePkcs11){
                       isRegisterReceiver=true;
                  }
            }

            if(isRegisterReceiver) {
                  final IntentFilter filter = new IntentFilter();
                  filter.addAction(Intent.ACTION_SCREEN_ON);
                  filter.addAction(Intent.ACTION_SCREEN_OFF);
                  filter.addAction(Intent.ACTION_USER_PRESENT);
                  //注册广播
                  mContext.registerReceiver(receiver, filter);
                  // This flag lets stopScreenStateUpdate skip unregistering a receiver that was
                  // never registered.
                  mReceiverRegistered = true;
            }
      }

      /**
       * 停止屏幕状态监听
       */
      public  void stopScreenStateUpdate() {
            if (mReceiverRegistered) {
                  mContext.unregisterReceiver(receiver);//反注册监听对象
                  mReceiverRegistered = false;
            }
      }

      /**
       * Returns false if mReflectScreenState is null or the invoke throws, since the exception is
       * swallowed.
       */
      private static boolean isScreenOn(PowerManager pm) {
            boolean screenState = false;
            try {
                  screenState = (Boolean) mReflectScreenState.invoke(pm);
            } catch (Exception ignored) {
            }
            return screenState;
      }

      /**
       * True while the keyguard is in restricted input mode.
       */
      public static final boolean isScreenLocked(Context c) {
            android.app.KeyguardManager mKeyguardManager = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
            return mKeyguardManager.inKeyguardRestrictedInputMode();
      }



}
