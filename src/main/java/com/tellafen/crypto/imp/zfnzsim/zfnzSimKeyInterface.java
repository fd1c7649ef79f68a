/*
 * Static helpers that find Bluetooth devices by name and drive a hardware key through the smartapi
 * call set: connecting, opening applications and containers, verifying PINs, managing files,
 * signing, encrypting, hashing and importing keys. initialize must run first; it saves the
 * Context, enables the adapter and registers one receiver whose ACTION_FOUND and
 * DISCOVERY_FINISHED callbacks feed addDevice and the shared scan flag that listDevices polls.
 * Device work passes long handles through one-element arrays: connectDevice yields the device
 * handle, openApplication the application handle and openContainer the container handle, and later
 * calls take whichever level they need. Many methods return the raw status and treat 0 as success,
 * while login, logout, ChangePin, genRandom and Sign throw exceptions instead. All state is static
 * and shared by every caller.
 */
package com.tellafen.crypto.imp.zfnzsim;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SignException;
import com.zf.algsoftimp.AlgSoftImp;
import com.zf.nzcmdapi.SimKeyCmd30;
import com.zf.nzsmart.SmartCTCAPI;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org2.bouncycastle.crypto.digests.SHA1Digest;
import org2.bouncycastle.util.encoders.Base64;

/**
 * SIM卡key的底层操作类
 */
public class zfnzSimKeyInterface
{
    public static final String LOG_TAG                 = "ZfSimKey";
    /**
     * Counts one-second sleeps in scanLeDevice, so a scan waits about ten seconds at most unless
     * the discovery-finished broadcast ends it sooner.
     */
    private static final long SCAN_PERIOD              = 10;

    /**
     * Set by initialize and used by every scan; it stays null if initialize was never called or
     * found no adapter.
     */
    private static BluetoothAdapter  mBluetoothAdapter ;

    /**
     * Saved by initialize and later used to register and unregister the receiver.
     */
    static Context                   context           = null;
    private static SmartCTCAPI       smartapi          = new SmartCTCAPI();
    private static SimKeyCmd30       cmdapi            = null;

    /**
     * Names gathered during the current scan; guarded by the class lock, which listDevices takes
     * explicitly and the static synchronized addDevice takes implicitly.
     */
    private static List<String>      deviceList        = new ArrayList<String>();
    private static String            connectedDevAddr  = null;
    /**
     * Holds 0 and is never reassigned in this class; the methods that compare against it use it as
     * the success status, the same value others test with a literal 0.
     */
    private static int               ret               = 0;
    /**
     * Written by the receiver callback, scanLeDevice and uninitialize, and read by the polling
     * loop in scanLeDevice; volatile makes each write visible to the polling thread.
     */
    private static volatile boolean  scanBluetoothFinished = false;

    /**
     * Algorithm identifier passed to SKF_DigestInit by SM3DigestInit.
     */
    private static long     SGD_SM3            = 0x00000001L;


    /**
     * 初始化方法，创建操作的Command类的实例
     */
    public static boolean initialize(Context context1)
    {
        // The command object is bound to the process-wide application Context rather than to the
        // component that was passed in.
        cmdapi = new SimKeyCmd30();
        cmdapi.initContext((Application) context1.getApplicationContext());
        // 保存当前的context，初始化蓝牙模块
        context = context1;
        // Returns false before any adapter or receiver work when Bluetooth LE is missing, so
        // uninitialize should not follow such a call: unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager =(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            return false;
        }
        // enable() is asynchronous and returns before the adapter is actually on.
        mBluetoothAdapter.enable();
        // Registration comes last, so a false return never leaves a receiver registered.
        registeBluetoothrBroadcastReceiver();
        return true;
    }
    /**
     * 对蓝牙设备操作的释放
     */
    public static void uninitialize(){
        Log.d(zfnzSimKeyInterface.LOG_TAG, "onDestory...");
        // Cancelling discovery and raising the flag lets a scan still waiting in scanLeDevice
        // leave its loop when it next wakes.
        if(mBluetoothAdapter != null){
            mBluetoothAdapter.cancelDiscovery();
            scanBluetoothFinished = true;
        }
        // One call removes the receiver for both of its filters; it needs the Context saved by a
        // successful initialize.
        unregisterBluetoothBroadcastReceiver();
    }


    /**
     * 搜索蓝牙设备，并返回设备名称
     *
     */
    public static List<String> listDevices(){
        // Clearing and copying happen under the class lock that addDevice also holds, but the scan
        // between them runs without it, so broadcast callbacks can add names in the meantime.
        synchronized (zfnzSimKeyInterface.class) {
            deviceList.clear();
        }
        // Blocks the calling thread for up to SCAN_PERIOD seconds.
        scanLeDevice(true);
        synchronized (zfnzSimKeyInterface.class) {
            // Returns a copy, so a later scan that clears deviceList does not change what the
            // caller holds.
            return new ArrayList<String>(deviceList);
        }
    }

    /**
     * 向list中添加搜索到的蓝牙设备名称
     *
     * @param device
     * @param rssi
     */

    private static synchronized void addDevice(BluetoothDevice device, int rssi){
        boolean deviceFound = false;
        try{

            // A name already in the list is skipped; the match is exact and case-sensitive against
            // the stored names, so each name appears once.
            for (String listDev : deviceList) {
                if (listDev.equals(device.getName())) {
                    deviceFound = true;
                    break;
                }
            }
            if (!deviceFound) {
                String devName =  device.getName();
                // Devices that report no name are dropped here; the loop above never matched them
                // because equals(null) is false.
                if (devName==null) {
                    return;
                }
                String temp = devName.toLowerCase();
                Log.d(LOG_TAG,String.format("找到设备:%s",devName));
                // Matches twelve characters after lowercasing: a 1, ten digits, then f. For
                // example "12345678901F" lowers to "12345678901f", matches, and is stored with its
                // original case; "1234567890F" has only nine digits after the 1 and is skipped.
                if(temp.matches("^[1][0-9]{10}[f]$")){
                    Log.d(LOG_TAG,String.format("添加设备:%s",devName));
                    deviceList.add(devName);
                }
            }
        }catch(Exception e){
            // Any exception while reading the device or the list is printed and that device is
            // skipped.
            e.printStackTrace();
        }
    }


    /**
     * Uses startDiscovery, whose results arrive as ACTION_FOUND broadcasts to mReceiver, and
     * blocks the caller until discovery finishes or the sleep count runs out.
     */
    private static void scanLeDevice(final boolean enable) {
        if (enable) {
            Log.d(zfnzSimKeyInterface.LOG_TAG, "start Le scanning ...");

            // A discovery that is still running is cancelled before the new one starts.
            if(mBluetoothAdapter.isDiscovering()){
                mBluetoothAdapter.cancelDiscovery();
                scanBluetoothFinished = true;
            }

            // The flag is reset right before starting, so only a finish signal after this point
            // ends the wait.
            scanBluetoothFinished = false;
            mBluetoothAdapter.startDiscovery();

            long cycletimes = SCAN_PERIOD;
            // Each pass sleeps one second; with SCAN_PERIOD 10 the counter goes 10, 9, ... 0 and
            // the loop ends after ten counted sleeps, or sooner once the flag turns true. An
            // interrupted sleep is printed and does not decrement the counter.
            while(!scanBluetoothFinished && cycletimes != 0){
                try {
                    Thread.sleep(1000);
                    cycletimes--;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Log.d(zfnzSimKeyInterface.LOG_TAG, "stop Le scanning after 10 seconds ...");
            // Discovery is cancelled even when it already finished on its own, and the flag is
            // left true.
            mBluetoothAdapter.cancelDiscovery();
            scanBluetoothFinished = true;
        } else {
            Log.d(zfnzSimKeyInterface.LOG_TAG, "stop Le scanning ...");
            mBluetoothAdapter.cancelDiscovery();

        }
    }

    /**
     * 连接蓝牙设备
     *
     * @param address
     * @param hHandle
     * @return
     */
    public static long connectDevice(String address,long[] hHandle) {
        // The address string is sent as bytes in the platform default charset; on return
        // hHandle[0] holds the device handle that openApplication, getDeviceInfo, genRandom and
        // disConnect take.
        byte[] adr = address.getBytes();
        long rv = smartapi.SKF_ConnectDev(adr, hHandle);

        Log.d("smart--SKF_ConnectDev", "ret="+Long.toHexString(rv));
        Log.d(LOG_TAG, String.format("连接设备:%d", hHandle[0]));
        return rv;
    }

    /**
     * Opens the named application on a connected device; hApplication[0] receives the handle that
     * the PIN, file and container methods take.
     */
    public static long openApplication(long hDev,String appName, long[] hApplication){
        long rv = smartapi.SKF_OpenApplication(hDev , appName.getBytes(),hApplication);
        Log.d("smart--SKF_OpenApplication", Long.toHexString(rv));
        return rv;
    }
    /**
     * Releases an application handle from openApplication; closApplication makes the same call
     * under a different log tag.
     */
    public static long closeApplication(long hApplication){
        long rv = smartapi.SKF_CloseApplication(hApplication);
        Log.d("smart--closeApplication", Long.toHexString(rv));
        return rv;
    }

    /**
     * 蓝牙设备操作的广播接收类
     */

    private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                device.getName();
                short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);

                addDevice(device,rssi);

            }else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                scanBluetoothFinished = true;
            }
        }
    };

    /**
     * 蓝牙的注册广播事件
     */

    private static void registeBluetoothrBroadcastReceiver(){

        // The same receiver is registered twice, once per action, so a single unregisterReceiver
        // removes both registrations.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(mReceiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mReceiver, filter);
    }


    /**
     * 去掉蓝牙广播事件
     */
    private static void unregisterBluetoothBroadcastReceiver(){
        context.unregisterReceiver(mReceiver);
    }

    /**
     * 获取设备信息
     *
     * @param dvinfo
     * @return
     */
    public static long getDeviceInfo(long hDev, Device.DeviceInfo dvinfo,long[] devAuthAlgId){
        SmartCTCAPI.DEVICEINFO devInfo = new SmartCTCAPI.DEVICEINFO();

        // On failure the status is returned, and both dvinfo and devAuthAlgId are left untouched.
        long rv = smartapi.SKF_GetDevInfo(hDev, devInfo);
        Log.d("smart--SKF_GetDevInfo", Long.toHexString(rv));
        if(rv != ret){
            return rv;
        }
        // SerialNumber is decoded with the default charset and trimmed; Label is decoded without
        // trimming.
        dvinfo.setSerialNumber(new String(devInfo.SerialNumber).trim());
        // Versions become "major.minor"; for example, major 2 and minor 1 give "2.1".
        dvinfo.setFirmwareVersion(devInfo.FirmwareVersion.major+"."+devInfo.FirmwareVersion.minor);
        dvinfo.setHardwareVersion(devInfo.HWVersion.major+"."+devInfo.HWVersion.minor);
        dvinfo.setLabel(new String(devInfo.Label));
        // The device-authentication algorithm id is handed back through the one-element array.
        devAuthAlgId[0] = devInfo.DevAuthAlgId;
        return rv;
    }

    public static long disConnect(long hDev) {
        Log.d(LOG_TAG, String.format("断开连接开始,handle=%d",hDev));
        long rtn = smartapi.SKF_DisConnectDev(hDev);
        Log.d(LOG_TAG, String.format("断开连接完成,ret=%d, handle=%d",rtn, hDev));
        return rtn;
    }


    public static long closApplication(long hApp) //关闭应用
    {
        long rtn = smartapi.SKF_CloseApplication(hApp);
        Log.d("smart--SKF_CloseApplication", Long.toHexString(rtn));
        return rtn;
    }
    public static String[] listContainers(long hApplication) {
        List<String> list = new ArrayList<String>();
        long[] pulSize = new long[2];
        pulSize[0] = 256;
        //枚举容器
        long rv = smartapi.SKF_EnumContainer(hApplication, null, pulSize);
        Log.d("smart--SKF_EnumContainer",Long.toHexString(rv));
        // Any failing call yields an empty array, not null.
        if(rv != 0){
            return new String[0];
        }
        Log.d("smart--SKF_EnumContainer len is ",Long.toHexString(pulSize[0]));
        byte[] szConName = new byte[64];
        // A reported length of 0 skips parsing, and an empty array is returned.
        if(pulSize[0] != 0) {
            byte[] szConNameList = new byte[(int) pulSize[0]];
            rv = smartapi.SKF_EnumContainer(hApplication,szConNameList, pulSize);
            Log.d("smart--SKF_EnumContainer",Long.toHexString(rv));
            if(rv != 0){
                return new String[0];
            }
            // The list is a run of NUL-terminated names closed by an extra NUL, so two leading
            // NULs mean there are no containers.
            if(szConNameList[0] == 0 && szConNameList[1] == 0)
            {
                return new String[0];
            }
            long nConNameListLen = pulSize[0];
            int nameCount = 0;
            // This first pass counts names up to the double NUL; it only decides whether there is
            // anything to copy.
            for (int m = 0; m < (int) pulSize[0]; m++) {
                if (szConNameList[m] == 0) {
                    nameCount++;
                    if(szConNameList[m+1] == 0)
                        break;
                }
            }
            if (nameCount == 0) {
                return new String[0];
            }
            int index = 0;
            int n = 0;
            // The second pass slices out each name between NULs. For the bytes a,b,0,c,0,0, the
            // NUL at index 2 gives "ab" and moves the start to 3, the NUL at 4 gives "c", and the
            // NUL at 5 stops the loop.
            for (int m = 0; m < (int) nConNameListLen; m++) {
                if (szConNameList[m] == 0) {
                    int len = m - n;
                    // Each name is copied through the 64-byte szConName, so no name may be longer
                    // than 64 bytes.
                    System.arraycopy(szConNameList, n, szConName, 0, len);
                    n = m + 1;
                    if (len != 0) {
                        list.add(new String(szConName, 0, len));
                        index++;
                    }
                    if(szConNameList[m+1] == 0)
                        break;
                }
            }
        }
        return list.toArray(new String[list.size()]);
    }
    public static long openContainer(long hApplication ,String containerName,long[] hContainer){
        // The handle returned in hContainer[0] is what getCert, Sign and the key generation and
        // import methods take.
        long rv = smartapi.SKF_OpenContainer(hApplication,containerName.getBytes(), hContainer);
        Log.d("smart--SKF_OpenContainer", Long.toHexString(rv));
        return rv;
    }
    public static long closeContainer(long hContainer){
        long rv = smartapi.SKF_CloseContainer(hContainer);
        Log.d("smart--SKF_CloseContainer", Long.toHexString(rv));
        return rv;
    }
    public static long getContainerInfo(long hContainer,String[] containerType){
        long[] conType = new long[2];
        long rv = smartapi.SKF_GetContainerType(hContainer, conType);
        Log.d("smart--SKF_GetContainerType", Long.toHexString(rv));
        if(rv!=0){
            return rv;
        }
        // Type 1 maps to "RSA" and type 2 to "SM2"; any other type returns -1 and leaves
        // containerType unset. These values are string literals, which matters because Sign and
        // the encrypt methods compare alg with ==.
        if(1 == conType[0]){
            containerType[0] = "RSA";
        } else if(2 == conType[0]){
            containerType[0] = "SM2";
        }else{
            return -1;
        }
        return rv;
    }

    public static byte[] getCert(long hContainer,int signFlag,int certLen){
        boolean bSignFlag = false;
        // signFlag 1 passes true to the export, and any other value passes false.
        if (signFlag == 1) {
            bSignFlag = true;
        }
        byte [] pbCert = new byte[4096];
        long [] pulCertLen  = new long[2];

        // The first call, with a null buffer, only reports the length. The second writes into a
        // fixed 4096-byte buffer, and exactly the reported number of bytes is copied out.
        long rv = smartapi.SKF_ExportCertificate(hContainer, bSignFlag, null, pulCertLen);
        Log.d("smart--SKF_ExportCertificate", Long.toHexString(rv));
        // Either failure returns null, not an empty array.
        if(rv != 0){
            return null;
        }
        Log.d("smart--SKF_ExportCertificate len is ",Long.toHexString(pulCertLen[0]));
        rv = smartapi.SKF_ExportCertificate(hContainer,bSignFlag,pbCert,pulCertLen);
        Log.d("smart--SKF_ExportCertificate", Long.toHexString(rv));
        if(rv != 0){
            return null;
        }
        byte[] temp = new byte[(int) pulCertLen[0]];
        System.arraycopy(pbCert, 0, temp, 0, (int) pulCertLen[0]);
        return temp;
    }
    public static void login(long hApplication,String pin) throws LoginException,DeviceException{
        long[] pulRetryCount = new long[1];
        // Verifies pin as PIN type 1; the pin bytes use the default charset.
        long rv = smartapi.SKF_VerifyPIN(hApplication,1,pin.getBytes(),pulRetryCount);
        Log.d("smart--SKF_VerifyPIN", Long.toHexString(rv));
        Log.d("smart--SKF_VerifyPIN pulRetryCount", Long.toHexString(pulRetryCount[0]));
        // Any nonzero status throws: the three recognised codes choose a message or the
        // retry-count exception, and every other code throws a plain LoginException.
        if(rv!=0){
            if(rv==0x0A000025L)//已经锁死
            {
                LoginException ex = new LoginException();
                ex.setDetailMessage("设备已锁定！");
                throw ex;
            }
            else if(rv==0x0A000023L)
            {
                LoginException ex = new LoginException();
                ex.setDetailMessage("设备已移除！");
                throw ex;
            }
            else if(rv==0x0A000024L)//剩余次数
            {
                PasswordWithRetryTimesException ex = new PasswordWithRetryTimesException((int) pulRetryCount[0]);
                throw ex;
            }else{
                LoginException ex=new LoginException();
                throw ex;
            }
        }
    }
    public static long logout(long hApplication) throws DeviceException{
        // A nonzero status becomes a DeviceException, so a normal return is always 0.
        long rv = smartapi.SKF_ClearSecureState(hApplication);
        if(rv!=0) {
            DeviceException ex = new DeviceException();
            throw ex;
        }
        return rv;
    }
    public static void ChangePin(long hApplication,String oldPin,String newPin)throws SetPasswordException,DeviceException{
        long[] pulRetryCount = new long[1];
        // Changes the type 1 PIN; the retry count comes back through the one-element array.
        long rv = smartapi.SKF_ChangePIN(hApplication,1,oldPin.getBytes(),newPin.getBytes(),pulRetryCount);
        if(rv!=0){
            SetPasswordException ex = new SetPasswordException();
            // The message depends only on the retry count. A count of 0 gives the locked message;
            // otherwise the text of a PasswordWithRetryTimesException built from the count is
            // copied into the SetPasswordException that is thrown.
            if(pulRetryCount[0]==0){
                ex.setDetailMessage("设备已锁定！");
                throw ex;
            }
            else{
                PasswordWithRetryTimesException p=new PasswordWithRetryTimesException((int) pulRetryCount[0]);
                ex.setDetailMessage(p.getDetailMessage());
                throw ex;
            }
        }
    }

    public static byte[] genRandom(long hDev,int length) throws DeviceException {
        // Fills a new array of exactly length bytes from the device; a nonzero status throws
        // instead of returning the array.
        byte[] ucRandom = new byte[length];
        long rv = smartapi.SKF_GenRandom(hDev, ucRandom, length);
        if(rv != 0){
            throw new DeviceException();
        }
        return ucRandom;
    }
    public static long DeleteFile(long hApplication,String fileName){
        long rv = smartapi.SKF_DeleteFile(hApplication,fileName.getBytes());
        Log.d("smart--SKF_DeleteFile", Long.toHexString(rv));
        return rv;
    }
    public static long WriteFile(long hApplication,String fileName ,  byte[] data,boolean needLogin) throws DeviceException{            long ulFileSize = data.length;
        // Rights default to 0xFF for both reading and writing; needLogin switches both to 0x10.
        // The file is created with a size of data.length.
        long ulReadRights = 0xFF;
        long ulWriteRights = 0xFF;
        if(needLogin){
            ulReadRights = 0x10;
            ulWriteRights = 0x10;
        }
        long rv = smartapi.SKF_CreateFile(hApplication,fileName.getBytes(),ulFileSize,ulReadRights,ulWriteRights);
        if(rv != 0){
            if(0x0A00002FL == rv){
                // 文件已存在时先删除再重新创建
                rv = smartapi.SKF_DeleteFile(hApplication,fileName.getBytes());
                Log.d("smart--SKF_DeleteFile",Long.toHexString(rv));
                if(rv != 0){
                    return rv;
                }
                rv = smartapi.SKF_CreateFile(hApplication,fileName.getBytes(),ulFileSize,ulReadRights,ulWriteRights);
                Log.d("smart--SKF_CreateFile",Long.toHexString(rv));

            }else{
                return rv;
            }
        }
        // Writes the whole array from offset 0 and returns the write status.
        rv = smartapi.SKF_WriteFile(hApplication,fileName.getBytes(),0,data,data.length);
        Log.d("smart--SKF_WriteFile",Long.toHexString(rv));
        if(rv != 0){
            return rv;
        }
        return rv;
    }

    public static long GetFileInfo(long hApplication,String fileName,long [] size,long [] readRight,long []writeRight)throws DeviceException{
        // The output arrays are filled only on success; on failure the status is returned and the
        // arrays keep their old contents.
        SmartCTCAPI.FILEATTRIBUTE pFileInfo = new SmartCTCAPI.FILEATTRIBUTE();
        long rv = smartapi.SKF_GetFileInfo(hApplication, fileName.getBytes(), pFileInfo);
        if(rv!=ret){
            return rv;
        }
        size[0] = pFileInfo.FileSize;
        readRight[0] = pFileInfo.ReadRights;
        writeRight[0] = pFileInfo.WriteRights;
        return ret;
    }
    public static long ReadFile(long hApplication,String fileName, long size,byte[] data)throws DeviceException{
        // Asks for size bytes from offset 0 into data, with ulOutdata carrying the length to the
        // call.
        long [] ulOutdata  = new long[]{size};
        long rv = smartapi.SKF_ReadFile(hApplication,fileName.getBytes(),0,size,data,ulOutdata);
        if(rv!=ret){
            return rv;
        }

        return rv;
    }
    /**
     * Parses the same NUL-separated, double-NUL-ended list as listContainers and appends each
     * non-empty name to data; an empty list returns 0 and adds nothing.
     */
    public static long EnumFile(long hApplication,List<String> data)throws DeviceException{
        // The second call fills a fixed 1024-byte buffer, whatever length the first call reported.
        byte[] szFileList = new byte[1024];
        long[] pulSize = new long[2];
        long rv = smartapi.SKF_EnumFiles(hApplication,null,pulSize);
        if(rv != ret){
            return rv;
        }
        rv = smartapi.SKF_EnumFiles(hApplication,szFileList, pulSize);
        if(szFileList[0] == 0 && szFileList[1] == 0)
        {
            return 0;
        }
        long nFileNameListLen = pulSize[0];
        int nameCount = 0;
        for (int m = 0; m < (int) pulSize[0]; m++) {
            if (szFileList[m] == 0) {
                nameCount++;
                if(szFileList[m+1] == 0)
                    break;
            }
        }
        if (nameCount == 0) {
            return 0L;
        }
        int index = 0;
        int n = 0;
        // Names pass through a 64-byte buffer, so each must be at most 64 bytes long.
        byte[] szFileName = new byte[64];
        for (int m = 0; m < (int) nFileNameListLen; m++) {
            if (szFileList[m] == 0) {
                int len = m - n;
                System.arraycopy(szFileList, n, szFileName, 0, len);
                n = m + 1;
                if (len != 0) {
                    data.add(new String(szFileName, 0, len));
                    index++;
                }
                if(szFileList[m+1] == 0)
                    break;
            }
        }
        return rv;
    }

    /**
     * Starts a device-side SM3 digest with a public key parsed from the 132-byte layout read by
     * Byte2ECCPublickeyBlob and a fixed 16-byte ID. hHash[0] then goes to SM3DigestUpdate any
     * number of times and finally to SM3DigestFinal.
     */
    public static long SM3DigestInit(long hDev,byte[] bBlob,long[] hHash){
        SmartCTCAPI.ECCPUBLICKEYBLOB blobKey = new SmartCTCAPI.ECCPUBLICKEYBLOB();
        Byte2ECCPublickeyBlob(bBlob,blobKey);

        long rtn = smartapi.SKF_DigestInit(hDev, SGD_SM3, blobKey, "1234567812345678".getBytes(), 16, hHash);
        return rtn;
    }
    public static long SM3DigestUpdate(long hHash, byte[] bData, long dataLen){
        long rtn = smartapi.SKF_DigestUpdate(hHash, bData, dataLen);
        return rtn;
    }
    public static long SM3DigestFinal(long hHash, byte[] bHash, long[] dataLen){
        long rtn = smartapi.SKF_DigestFinal(hHash, bHash, dataLen);
        return rtn;
    }
    //用于sign data、ECC加密、pin，分别判断各方法中参数类型
    public static byte[] Sign(long hContainer,byte[] inData,long inLen,String alg,int moduleLen)throws DeviceException,SignException{
        if("RSA"==alg){
            // The signature buffer and the length advertised to the device are both 256 bytes.
            byte[] output = new byte[256];
            long[] loutput = new long[2];
            loutput[0] = 256;
            byte[] derHash = new byte[128];
            for (int i = 0; i<128; i++) {
                derHash[i] = 0x0;
            }
            // A fixed 15-byte prefix is written at positions 0 to 14, and inData follows at
            // position 15.
            int pos = 0;
            derHash[pos++] = 0x30;
            derHash[pos++] = 0x21;
            derHash[pos++] = 0x30;
            derHash[pos++] = 0x09;

            derHash[pos++] = 0x06;
            derHash[pos++] = 0x05;
            derHash[pos++] = 0x2B;
            derHash[pos++] = 0x0E;
            derHash[pos++] = 0x03;
            derHash[pos++] = 0x02;
            derHash[pos++] = 0x1A;
            derHash[pos++] = 0x05;
            derHash[pos++] = 0x00;
            derHash[pos++] = 0x04;
            derHash[pos++] = 0x14;

            // The input goes after the prefix, so DerLength = 15 + inLen; a 20-byte input gives
            // 35. Because derHash is 128 bytes, inLen may be at most 113.
            System.arraycopy(inData, 0, derHash, pos, (int)inLen);
            int DerLength = pos + (int)inLen;

            long rv = smartapi.SKF_RSASignData(hContainer,derHash,DerLength,output,loutput);
            Log.e("smart--SKF_RSASignData", Long.toHexString(rv));
            if(rv!=0){
                SignException ex = new SignException();
                throw ex;
            }
            // Only the length the device reports is copied, so the result has the real signature
            // size.
            byte[] data = new byte[(int) loutput[0]];
            System.arraycopy(output,0,data,0,(int)loutput[0]);
            return data ;
        }else if("SM2"==alg){
            SmartCTCAPI.ECCSIGNATUREBLOB pEccSign = new SmartCTCAPI.ECCSIGNATUREBLOB();
            // On this branch inData is signed as given, with no prefix added.
            long rv = smartapi.SKF_ECCSignData(hContainer,inData,inLen,pEccSign);
            Log.e("smart--SKF_ECCSignData", Long.toHexString(rv));
            if(rv!=0){
                SignException ex = new SignException();
                throw ex;
            }
            // r and s are each taken as their last moduleLen bytes; if a field is 64 bytes and
            // moduleLen is 32, bytes 32 to 63 are used. moduleLen must not exceed the field
            // length.
            byte[] br = new byte[moduleLen];
            System.arraycopy(pEccSign.r, pEccSign.r.length - moduleLen , br, 0, moduleLen);
            byte[] bs = new byte[moduleLen];
            System.arraycopy(pEccSign.s, pEccSign.s.length - moduleLen , bs, 0, moduleLen);
            ASN1EncodableVector v = new ASN1EncodableVector();
            // Each half is read as an unsigned big-endian number, and the pair is returned
            // DER-encoded as a SEQUENCE of two INTEGERs.
            v.add(new DERInteger(new BigInteger(1, br)));
            v.add(new DERInteger(new BigInteger(1, bs)));
            DERSequence sign = new DERSequence(v);
            return sign.getDEREncoded();
        }
        return null;
    }
    //用于ExportPublickeyBlob
    public static long ExportPublicKeyBlob(long hContainer,String alg,boolean signFlag,byte[] bBlob,long[] lenBlob)throws DeviceException{
        // Passes straight to the device export; ImportRSAKeyPair shows the usual use, calling
        // first with a null buffer to learn the length in lenBlob[0] and then with a buffer of
        // that size.
        return smartapi.SKF_ExportPublicKey(hContainer, signFlag, bBlob, lenBlob);
    }
    /**
     * Reads the first four bytes as a little-endian int, so {0x00, 0x01, 0x00, 0x00} gives 256.
     * Bytes past index 3 are ignored, which lets whole blobs be passed in.
     */
    public static int byteToInt(byte[] b) {
        int i = b[0] & 0xFF;
        i += (b[1] & 0xFF) << 8;
        i += (b[2] & 0xFF) << 16;
        i += (b[3] & 0xFF) << 24;
        return i;
    }
    /**
     * Inverse of byteToInt: 256 becomes {0x00, 0x01, 0x00, 0x00}.
     */
    public static byte[] intToByte(int i) {
        byte[] result = new byte[4];
        result[0] = (byte) (i & 0xFF);
        result[1] = (byte) ((i & 0xFF00) >> 8);
        result[2] = (byte) ((i & 0xFF0000) >> 16);
        // For negative values >> copies the sign bit, but the cast to byte keeps only the low
        // eight bits, so the top byte still comes out right.
        result[3] = (byte) ((i & 0xFF000000)>> 24);
        return result;
    }
    public static long EccPublicEncrypt(long hDev,String alg,byte[] bBlob,long[] lenBlob,byte[] input,int inputLen,SmartCTCAPI.ECCCIPHERBLOB blobCipher)throws DeviceException{
        // Only the literal "SM2" passes the == check; anything else returns -1 without a device
        // call. bBlob must use the 132-byte layout, and the result lands in the caller's
        // blobCipher.
        if("SM2"==alg){
            SmartCTCAPI.ECCPUBLICKEYBLOB blobKey = new SmartCTCAPI.ECCPUBLICKEYBLOB();
            Byte2ECCPublickeyBlob(bBlob,blobKey);

            long rv = smartapi.SKF_ExtECCEncrypt(hDev, blobKey, input, inputLen,blobCipher);
            Log.d("smart--SKF_ExtECCEncrypt",Long.toHexString(rv));
            Log.d("ECCCIPHERBLOB.X",byte2hex(blobCipher.XCoordinate));
            Log.d("ECCCIPHERBLOB.Y",byte2hex(blobCipher.YCoordinate));
            Log.d("ECCCIPHERBLOB.HASH",byte2hex(blobCipher.HASH));
            Log.d("ECCCIPHERBLOB.CipherLen",Long.toHexString(blobCipher.CipherLen));
            Log.d("ECCCIPHERBLOB.Cipher",byte2hex(blobCipher.Cipher));
            return rv;
        }
        return -1;
    }
    public static long RSAPublicEncrypt(long hDev,String alg,SmartCTCAPI.RSAPUBLICKEYBLOB pubKeyBlob,byte[] input,int inputLen,byte[] ouput, long[] outputlen)throws DeviceException{
        // The same == rule applies with "RSA". The public-key operation runs on the device with a
        // key given as a blob rather than one held in a container.
        if("RSA"==alg){
            long rv = smartapi.SKF_ExtRSAPubKeyOperation(hDev,pubKeyBlob,input,inputLen,ouput,outputlen);
            Log.e("smart--SKF_ExtRSAPubKeyOperation",Long.toHexString(rv));
            return rv;
        }
        return -1;
    }
    public static long ECCPrivateDecrypt(long hContainer,SmartCTCAPI.ECCCIPHERBLOB blobCipher,byte[] output,long[] outputLen)throws DeviceException{
        // Every byte field of the cipher blob is logged, so all of them must be non-null for
        // byte2hex. The decryption uses the container's key, with 1 passed as the second argument,
        // as RSAPrivateDecrypt also does.
        Log.d("ECCCIPHERBLOB.X",byte2hex(blobCipher.XCoordinate));
        Log.d("ECCCIPHERBLOB.Y",byte2hex(blobCipher.YCoordinate));
        Log.d("ECCCIPHERBLOB.HASH",byte2hex(blobCipher.HASH));
        Log.d("ECCCIPHERBLOB.CipherLen",Long.toHexString(blobCipher.CipherLen));
        Log.d("ECCCIPHERBLOB.Cipher",byte2hex(blobCipher.Cipher));
        long rtn = smartapi.SKF_PrvKeyDecrypt(hContainer, 1, blobCipher, output, outputLen);
        Log.d("smart--SKF_PrvKeyDecrypt", Long.toHexString(rtn));
        return rtn;
    }
    public static long RSAPrivateDecrypt(long hContainer,byte[] input,long inputLen,byte[] output,long[] outputLen)throws DeviceException{
        long rtn = smartapi.SKF_RSADecrypt(hContainer, 1, input, inputLen, output, outputLen);
        Log.d("smart--SKF_PrvKeyDecrypt", Long.toHexString(rtn));
        return rtn;
    }

    public static int EncryptData(int algoId,byte[] key,int keyLen,int padding ,byte[] iv,int ivLen,byte[] input,int inputLen,byte[] output ,int[] outputLen)throws DeviceException{
        return ret;
    }
    public static int DecryptData(int algoId,byte[] key,int keyLen,int padding ,byte[] iv,int ivLen,byte[] input,int inputLen,byte[] output ,int[] outputLen)throws DeviceException{
        return ret;
    }
    public static long SetSymmKey(long hDev,byte[] key,long ulAlgID,long[] hSessionKey){
        // Loads key on the device under ulAlgID; hSessionKey[0] is the session handle that
        // SymCipherInit, SymCipherUpdate and SymCipherFinal take, in that order.
        long rv = smartapi.SKF_SetSymmKey(hDev, key, ulAlgID, hSessionKey);
        return rv;
    }
    public static long SymCipherInit(long hSessionKey, long padding, byte[] iv, boolean encrypt) {
        SmartCTCAPI.BLOCKCIPHERPARAM EncryptParam = new SmartCTCAPI.BLOCKCIPHERPARAM();
        EncryptParam.PaddingType = padding;
        // The IV is copied into the parameter block and its length is recorded, so iv must not be
        // null and must fit the block's IV array.
        System.arraycopy(iv, 0, EncryptParam.IV, 0, iv.length);
        EncryptParam.IVLen = iv.length;
        long rv = 0;
        // encrypt picks which init runs; the same flag must be passed to the later update and
        // final calls on this session.
        if (encrypt){
            rv = smartapi.SKF_EncryptInit(hSessionKey, EncryptParam);
            Log.d("smart--SKF_EncryptInit", Long.toHexString(rv));
        }

        else{
            rv = smartapi.SKF_DecryptInit(hSessionKey, EncryptParam);
            Log.d("smart--SKF_EncryptInit", Long.toHexString(rv));
        }
        return rv;
    }

    /**
     * In both directions plain is the input and cipher the output, whatever the names suggest.
     */
    public static long SymCipherUpdate(long hSessionKey, byte[] plain, long plainLen, byte[] cipher, long[] cipherLen, boolean encrypt) {
        if (encrypt) {
            long rv = smartapi.SKF_EncryptUpdate(hSessionKey, plain, plainLen, cipher, cipherLen);
            Log.d("smart--SKF_EncryptUpdate", Long.toHexString(rv));
            return rv;
        } else {
            long rv = smartapi.SKF_DecryptUpdate(hSessionKey, plain, plainLen, cipher, cipherLen);
            Log.d("smart--SKF_DecryptUpdate", Long.toHexString(rv));
            return rv;
        }
    }

    /**
     * Writes the remaining output into cipher and ends the operation started by SymCipherInit.
     */
    public static long SymCipherFinal(long hSessionKey, byte[] cipher, long[] cipherLen, boolean encrypt) {
        if (encrypt) {
            long rv = smartapi.SKF_EncryptFinal(hSessionKey, cipher, cipherLen);
            Log.d("smart--SKF_EncryptFinal", Long.toHexString(rv));
            return rv;
        } else {
            long rv = smartapi.SKF_DecryptFinal(hSessionKey, cipher, cipherLen);
            Log.d("smart--SKF_DecryptFinal", Long.toHexString(rv));
            return rv;
        }
    }


    /**
     * Produces two uppercase hex digits per byte; for example {0x0A, 0xFF} gives "0AFF", and an
     * empty array gives an empty string.
     */
    private static String byte2hex(byte[] b) {
        String hs = "";
        String stmp = "";
        for (int n = 0; n < b.length; n++) {
            stmp = (Integer.toHexString(b[n] & 0xFF));
            // Single-digit values get a leading 0, so every byte takes exactly two characters.
            if (stmp.length() == 1)
                hs = hs + "0" + stmp;
            else
                hs = hs + stmp;
        }
        return hs.toUpperCase();
    }
    public static long ImportCertificate(long hContainer, boolean signFlag, byte[] bCert) {
        // Stores bCert whole in the container, with signFlag choosing the slot as in getCert.
        long rv = smartapi.SKF_ImportCertificate(hContainer, signFlag, bCert, bCert.length);
        new String(Base64.encode(bCert));
        Log.d("smart--SKF_ImportCertificate", Long.toHexString(rv));
        return rv;
    }
    /**
     * Both fields are read as unsigned big-endian numbers, so leading zero bytes in Modulus do not
     * change the value. Returns null if the RSA KeyFactory is missing or rejects the spec.
     */
    public static PublicKey rsa2publickey(SmartCTCAPI.RSAPUBLICKEYBLOB blobKey){
        BigInteger m = new BigInteger(1, blobKey.Modulus);
        BigInteger e = new BigInteger(1, blobKey.PublicExponent);

        RSAPublicKeySpec spec = new RSAPublicKeySpec(m, e);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(spec);
            return publicKey;
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (InvalidKeySpecException e1) {
            e1.printStackTrace();
        }

        return null;
    }


    public static PublicKey GenRSAKeyPair(long hContainer,long bitLen){
        SmartCTCAPI.RSAPUBLICKEYBLOB blobKey = new SmartCTCAPI.RSAPUBLICKEYBLOB();
        // Returns null on device failure; otherwise it builds a Java PublicKey from the returned
        // blob.
        long rv = smartapi.SKF_GenRSAKeyPair(hContainer,bitLen,blobKey);
        Log.d("smart--SKF_GenRSAKeyPair", Long.toHexString(rv));
        if(rv != 0){
            return null;
        }

        // Zeroes every byte before the last bitLen/8, counting against 256 bytes: 1024 bits clears
        // bytes 0 to 127, and 2048 bits clears none. rsa2publickey then reads only the remaining
        // bytes as the modulus.
        for(int i=0; i<256 - bitLen/8; i++){
            blobKey.Modulus[i]=0;
        }
        PublicKey publicKey = rsa2publickey(blobKey);
        return publicKey;
    }

    public static byte[] GenECCKeyPair(long hContainer,long bitLen,long hDev){
        SmartCTCAPI.ECCPUBLICKEYBLOB ECC_signPubBlob = new SmartCTCAPI.ECCPUBLICKEYBLOB();

        // On success the public key is returned in the 132-byte layout that Byte2ECCPublickeyBlob
        // reads back: BitLen as four little-endian bytes, then 64 bytes of X and 64 of Y. Failure
        // returns null.
        long rv = smartapi.SKF_GenECCKeyPair(hContainer, 0x00020100, ECC_signPubBlob);
        Log.d("smart--SKF_GenECCKeyPair", Long.toHexString(rv));
        if(rv!=0){
            return null;
        }
        byte[] pubkey = new byte[132];

        System.arraycopy(intToByte((int) ECC_signPubBlob.BitLen), 0,  pubkey, 0, 4);
        System.arraycopy(ECC_signPubBlob.XCoordinate, 0,  pubkey, 4, 64);
        System.arraycopy(ECC_signPubBlob.YCoordinate, 0,  pubkey, 4+64, 64);
        return pubkey;
    }
    public static long ImportWrappedRSAKeyPair(long hContainer, long symAlg, byte[] wrappedKey, byte[] encrypedkey) {
        // Passes an already wrapped session key and an encrypted private key straight to the
        // container import, using their full array lengths.
        long rv = smartapi.SKF_ImportRSAKeyPair(hContainer, symAlg, wrappedKey, wrappedKey.length,
                encrypedkey, encrypedkey.length);
        Log.d("smart--SKF_ImportCertificate", Long.toHexString(rv));
        return rv;
    }
    public static long ImportRSAKeyPair(long hDev,long hContainer,byte[] privateKey){
        // Imports a PKCS#8 RSA private key by wrapping it for the container. A fresh session key
        // is encrypted under the container's signing public key, the private key is encrypted with
        // that session key, and both go to SKF_ImportRSAKeyPair; the first nonzero status from any
        // step is returned.
        PrivateKeyInfo info = PrivateKeyInfo.getInstance(privateKey);
        byte[] pkcs1privateKey = info.getPrivateKey().getDEREncoded();

        long[] lenBlob = new long[2];
        // signFlag true exports the signing public key, first with a null buffer to learn its
        // length.
        long rv = smartapi.SKF_ExportPublicKey(hContainer, true, null, lenBlob);
        if(rv!=ret){
            return rv;
        }
        byte[] publicKeyBlob = new byte[(int)lenBlob[0]];
        long rv1 = smartapi.SKF_ExportPublicKey(hContainer, true, publicKeyBlob, lenBlob);
        if(rv1!=ret){
            return rv1;
        }
        SmartCTCAPI.RSAPUBLICKEYBLOB []  pbBlob = new SmartCTCAPI.RSAPUBLICKEYBLOB[1];
        // The exported blob must follow the 268-byte layout read by Byte2RSAPublickeyBlob.
        Byte2RSAPublickeyBlob(publicKeyBlob,pbBlob);
        byte[] symKey = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(symKey);
        long[] ulCipher = new long[2];
        ulCipher[0] = 0;
        // Builds a 128-byte block with 0x00 and 0x02 at the front, 0x00 at index 111 and the
        // session key in bytes 112 to 127; bytes 2 to 110 hold their own index values.
        byte[] sysdata = new byte[128];
        for(int i=0;i<128;i++){
            sysdata[i]=(byte)i;
        }
        sysdata[0]=0x00;
        sysdata[1]=0x02;
        sysdata[111] = 0x00;
        System.arraycopy(symKey, 0, sysdata, 112, 16);
        // This first operation only learns the output length in ulCipher[0] and passes no output
        // buffer.
        rv1 = smartapi.SKF_ExtRSAPubKeyOperation(hDev,pbBlob[0],symKey,16,null,ulCipher);
        Log.e("smart--SKF_ExtRSAPubKeyOperation",Long.toHexString(rv1));
        if(rv1!=ret){
            return rv1;
        }
        Log.e("smart--SKF_ExtRSAPubKeyOperation len is",Long.toHexString(ulCipher[0]));
        byte[] cipherSym = new byte[(int) ulCipher[0]];
        // The 128-byte block is what gets encrypted, and the ulCipher[0] bytes of output are the
        // wrapped session key passed to the import.
        rv1 = smartapi.SKF_ExtRSAPubKeyOperation(hDev,pbBlob[0],sysdata,128,cipherSym,ulCipher);
        Log.e("smart--SKF_ExtRSAPubKeyOperation",Long.toHexString(rv1));
        if(rv1!=ret){
            return rv1;
        }
        long[] hImportSessionKey = new long[2];

        // The session key is loaded under 0x401, the same id passed to the import below.
        rv1 = smartapi.SKF_SetSymmKey(hDev,symKey,0x401,hImportSessionKey);
        Log.e("smart--SKF_SetSymmKey",Long.toHexString(rv1));
        if(rv1!=ret){
            return rv1;
        }

        SmartCTCAPI.BLOCKCIPHERPARAM EncryptParam = new SmartCTCAPI.BLOCKCIPHERPARAM();
        EncryptParam.PaddingType = 1;

        long rv2 = smartapi.SKF_EncryptInit(hImportSessionKey[0], EncryptParam);
        Log.e("smart--SKF_EncryptInit", Long.toHexString(rv2));
        if(rv2!=ret){
            return rv2;
        }

        // The ciphertext goes to a 4096-byte buffer whose capacity is passed in ulcipherPrv[0];
        // the import then uses whatever value this call leaves there as the length.
        byte[] cipherPrv = new byte[4096];
        long[] ulcipherPrv = new long[2];
        ulcipherPrv[0] = 4096;
        long rv3 = smartapi.SKF_Encrypt(hImportSessionKey[0], pkcs1privateKey, pkcs1privateKey.length, cipherPrv, ulcipherPrv);
        Log.e("smart--SKF_Encrypt", Long.toHexString(rv3));
        if(rv3!=ret){
            return rv3;
        }
        rv3 = smartapi.SKF_ImportRSAKeyPair(hContainer, 0x0401, cipherSym, ulCipher[0], cipherPrv, ulcipherPrv[0]);
        Log.e("smart--SKF_ImportRSAKeyPair", Long.toHexString(rv3));
        if(rv3!=ret){
            return rv3;
        }
        return rv3;
    }
    public static void Byte2RSAPublickeyBlob(byte[] publicKeyBlob,SmartCTCAPI.RSAPUBLICKEYBLOB []  blobKey){
        // Reads 268 bytes: AlgID and BitLen as little-endian ints at offsets 0 and 4, Modulus from
        // 8 to 263 and PublicExponent from 264 to 267. The new blob is handed back through
        // blobKey[0].
        blobKey[0] = new SmartCTCAPI.RSAPUBLICKEYBLOB();
        blobKey[0].AlgID = byteToInt(publicKeyBlob);
        byte[] temp = new byte[4];
        System.arraycopy(publicKeyBlob, 4, temp, 0, 4);
        blobKey[0].BitLen = byteToInt(temp);

        blobKey[0].Modulus = new byte[256];
        blobKey[0].PublicExponent = new byte[4];

        System.arraycopy(publicKeyBlob, 8, blobKey[0].Modulus, 0, 256);
        System.arraycopy(publicKeyBlob, 8+256, blobKey[0].PublicExponent, 0, 4);
    }

    public static long ImportWrappedECCKeyPair(long hContainer, long symAlg, byte[] wappedSymKey, byte[] encryptedPriKey, byte[] cryptPubKey) {
        // wappedSymKey holds 64 bytes of X, 64 of Y, 32 of HASH, a four-byte little-endian
        // CipherLen and then CipherLen bytes of cipher, so it must be 164 + CipherLen long; a
        // CipherLen of 16 needs 180 bytes.
        SmartCTCAPI.ECCCIPHERBLOB cipherBlob = new SmartCTCAPI.ECCCIPHERBLOB();
        cipherBlob.XCoordinate = new byte[64];
        System.arraycopy(wappedSymKey, 0, cipherBlob.XCoordinate, 0, 64);

        cipherBlob.YCoordinate = new byte[64];
        System.arraycopy(wappedSymKey, 64, cipherBlob.YCoordinate, 0, 64);

        cipherBlob.HASH = new byte[32];
        System.arraycopy(wappedSymKey, 128, cipherBlob.HASH, 0, 32);

        byte[] temp = new byte[4];
        System.arraycopy(wappedSymKey, 160, temp, 0, 4);
        cipherBlob.CipherLen = byteToInt(temp);

        cipherBlob.Cipher = new byte[(int) cipherBlob.CipherLen];
        System.arraycopy(wappedSymKey, 164, cipherBlob.Cipher, 0, (int) cipherBlob.CipherLen);

        SmartCTCAPI.ECCPUBLICKEYBLOB blobKey = new SmartCTCAPI.ECCPUBLICKEYBLOB();
        // cryptPubKey uses the 132-byte layout.
        Byte2ECCPublickeyBlob(cryptPubKey,blobKey);

        SmartCTCAPI.ENVELOPEDKEYBLOB envelopedKey = new SmartCTCAPI.ENVELOPEDKEYBLOB();
        // The envelope records version 1, the caller's symmetric algorithm and 128 bits.
        envelopedKey.Version = 1;
        envelopedKey.ulSymmAlgID = symAlg;
        envelopedKey.ulBits = 128;
        envelopedKey.cbEncryptedPriKey = encryptedPriKey;
        envelopedKey.PubKey = blobKey;
        envelopedKey.ECCCipherBlob = cipherBlob;

        long rv = smartapi.SKF_ImportECCKeyPair(hContainer, envelopedKey);
        Log.d("smart--SKF_ImportECCKeyPair", Long.toHexString(rv));
        return rv;
    }
    public static long ImportECCKeyPair(long hDev,long hContainer,byte[] publickeyImport,byte[] privateKeyImport){

        long[] lenBlob = new long[2];
        // Wraps the key as ImportRSAKeyPair does, but for ECC. A random 16-byte session key is
        // encrypted under the container's exported signing public key with SKF_ExtECCEncrypt, the
        // private key is encrypted with that session key, and both go into an envelope for
        // SKF_ImportECCKeyPair; the first nonzero status from any step is returned.
        long rv = smartapi.SKF_ExportPublicKey(hContainer, true, null, lenBlob);
        if(rv!=ret){
            return rv;
        }
        byte[] bPublicKeyBlob = new byte[(int)lenBlob[0]];
        long rv1 = smartapi.SKF_ExportPublicKey(hContainer, true, bPublicKeyBlob, lenBlob);
        if(rv1!=ret){
            return rv1;
        }
        SmartCTCAPI.ECCPUBLICKEYBLOB blobKey = new SmartCTCAPI.ECCPUBLICKEYBLOB();
        Byte2ECCPublickeyBlob(bPublicKeyBlob,blobKey);
        byte[] symKey = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(symKey);

        SmartCTCAPI.ECCCIPHERBLOB Ecc_cipherBlob = new SmartCTCAPI.ECCCIPHERBLOB();
        long rvEnc = smartapi.SKF_ExtECCEncrypt(hDev,blobKey,symKey,symKey.length,Ecc_cipherBlob);
        Log.e("smart--SKF_ExtECCEncrypt",Long.toHexString(rvEnc));
        if(rvEnc!=ret){
            return rvEnc;
        }

        long[] hImportSessionKey = new long[2];

        rv1 = smartapi.SKF_SetSymmKey(hDev,symKey,0x401,hImportSessionKey);
        Log.e("smart--SKF_SetSymmKey",Long.toHexString(rv1));
        if(rv1!=ret){
            return rv1;
        }

        SmartCTCAPI.BLOCKCIPHERPARAM EncryptParam = new SmartCTCAPI.BLOCKCIPHERPARAM();
        EncryptParam.PaddingType = 1;

        long rv2 = smartapi.SKF_EncryptInit(hImportSessionKey[0], EncryptParam);
        Log.e("smart--SKF_EncryptInit", Long.toHexString(rv2));
        if(rv2!=ret){
            return rv2;
        }
        byte[] cipherPrv = new byte[1024];
        long[] ulcipherPrv = new long[2];
        ulcipherPrv[0] = 1024;

        SmartCTCAPI.ECCPRIVATEKEYBLOB priBlob = new SmartCTCAPI.ECCPRIVATEKEYBLOB();
        // privateKeyImport holds a four-byte little-endian BitLen followed by 64 key bytes, so it
        // needs at least 68 bytes.
        priBlob.BitLen = byteToInt(privateKeyImport);
        priBlob.PrivateKey = new byte[64];
        System.arraycopy(privateKeyImport, 4, priBlob.PrivateKey, 0, 64);

        // Only the 64 key bytes are encrypted; the used length of the 1024-byte output buffer
        // comes back in ulcipherPrv[0].
        long rv3 = smartapi.SKF_Encrypt(hImportSessionKey[0], priBlob.PrivateKey, priBlob.PrivateKey.length, cipherPrv, ulcipherPrv);
        Log.e("smart--SKF_Encrypt", Long.toHexString(rv3));
        if(rv3!=ret){
            return rv3;
        }

        SmartCTCAPI.ECCPUBLICKEYBLOB blobKeyImport = new SmartCTCAPI.ECCPUBLICKEYBLOB();
        // publickeyImport, the public half being imported, uses the same 132-byte layout.
        Byte2ECCPublickeyBlob(publickeyImport,blobKeyImport);

        SmartCTCAPI.ENVELOPEDKEYBLOB  envelopedKey = new SmartCTCAPI.ENVELOPEDKEYBLOB();
        envelopedKey.Version = 1;
        // Version 1, algorithm 0x401 to match the session key loaded above, and 256 bits.
        envelopedKey.ulSymmAlgID = 0x00000401;
        envelopedKey.ulBits = 256;

        // Only the used part of the ciphertext buffer is copied into the envelope.
        envelopedKey.cbEncryptedPriKey = new byte[(int) ulcipherPrv[0]];
        System.arraycopy(cipherPrv, 0,  envelopedKey.cbEncryptedPriKey, 0, (int) ulcipherPrv[0]);

        envelopedKey.PubKey = blobKeyImport;
        envelopedKey.ECCCipherBlob = Ecc_cipherBlob;

        long rv4 = smartapi.SKF_ImportECCKeyPair(hContainer,  envelopedKey);
        Log.d("smart--SKF_ImportECCKeyPair",Long.toHexString(rv4));
        return rv4;
    }
    public static void Byte2ECCPublickeyBlob(byte[] bPublicKeyBlob,SmartCTCAPI.ECCPUBLICKEYBLOB blobKey){
        // Reads BitLen as a little-endian int, then X from bytes 4 to 67 and Y from 68 to 131, so
        // the input needs at least 132 bytes. X and Y are always 64 bytes, whatever BitLen says.
        blobKey.BitLen = byteToInt(bPublicKeyBlob);
        int i = (int) blobKey.BitLen/8;
        blobKey.XCoordinate = new byte[64];
        blobKey.YCoordinate = new byte[64];

        System.arraycopy(bPublicKeyBlob, 4, blobKey.XCoordinate, 0, 64);
        System.arraycopy(bPublicKeyBlob, 4+64, blobKey.YCoordinate, 0, 64);
    }

    public static long CreateContainer(long hApp, String containerName,long[] hContainer){

        // On success hContainer[0] receives the new container's handle.
        long rv = smartapi.SKF_CreateContainer(hApp,containerName.getBytes(), hContainer);
        Log.d("smart--SKF_CreateContainer",Long.toHexString(rv));
        return rv;
    }

    public static long DeleteContainer(long hApp, String  containerName){

        long rv = smartapi.SKF_DeleteContainer(hApp,containerName.getBytes());
        Log.d("smart--SKF_DeleteContainer",Long.toHexString(rv));
        return rv;
    }

    /**
     * 初始化设备PIN
     * @param seriesNo 序列号数据
     */
    public static long initPassword(long hApp, byte[] seriesNo, String initUserPassword){

        // The SO PIN is derived from the serial number exactly as in Format: SHA-1 gives 20 bytes,
        // Base64 turns them into 28 characters, and the last 6 of those are used. The two methods
        // must keep this derivation identical.
        SHA1Digest sha1 = new SHA1Digest();
        sha1.update(seriesNo,0,seriesNo.length);

        int len = sha1.getDigestSize();
        byte[] hash = new byte[len];
        sha1.doFinal(hash,0);

        byte[] b64hash = Base64.encode(hash);
        byte[] soPin = new byte[6];
        System.arraycopy(b64hash,b64hash.length-6,soPin,0,6);

        long[] pulRetryCount = new long[1];
        // Verifies the derived value as PIN type 0; only when that succeeds does SKF_UnblockPIN
        // set the new PIN to initUserPassword.
        long rv = smartapi.SKF_VerifyPIN(hApp, 0x0,soPin, pulRetryCount);
        if (rv != 0) {
            return rv;
        }
        long rv1 = smartapi.SKF_UnblockPIN(hApp, soPin, initUserPassword.getBytes(), pulRetryCount);
        return rv1;
    }

    /**
     * Resets an application. It authenticates to the device with a key derived from serialNumber,
     * deletes appName, then recreates it with the derived SO PIN. Each step runs only if the
     * previous one returned 0, and the new application's handle comes back in hApp[0].
     */
    public static long Format(long hDev,byte[] appName,long[] hApp,String label,byte[] serialNumber ,long ulAlgId){


        SHA1Digest sha1 = new SHA1Digest();
        sha1.update(serialNumber,0,serialNumber.length);

        int len = sha1.getDigestSize();
        byte[] hash = new byte[len];
        sha1.doFinal(hash,0);

        byte[] b64hash = Base64.encode(hash);
        byte[] soPin = new byte[6];
        System.arraycopy(b64hash,b64hash.length-6,soPin,0,6);

        // The device-auth key is the first 16 Base64 characters of the same hash whose last 6 form
        // the SO PIN.
        byte[] bAuthCode = new byte[16];
        System.arraycopy(b64hash, 0, bAuthCode, 0, 16);

        byte[] ucRandom = new byte[16];
        SmartCTCAPI.BLOCKCIPHERPARAM EncryptParam = new SmartCTCAPI.BLOCKCIPHERPARAM();
        byte[] ucDevauth = new byte[16];
        long[] ulDevAuth = new long[2];
        ulDevAuth[0] = 16;

        // Only 8 random bytes are requested into the 16-byte array, so bytes 8 to 15 stay zero;
        // all 16 bytes are then encrypted.
        long rv = smartapi.SKF_GenRandom(hDev, ucRandom, 8);
        Log.e("smart--SKF_GenRandom",Long.toHexString(rv));
        if(rv!=0){
            return rv;
        }

        AlgSoftImp sm4_imp = new AlgSoftImp();
        // SM4 with bAuthCode as the key turns the 16-byte challenge into the 16-byte response
        // passed to SKF_DevAuth.
        sm4_imp.sm4_encrypt(bAuthCode,ucRandom,16,ucDevauth);

        long rv1 = smartapi.SKF_DevAuth(hDev, ucDevauth, ulDevAuth[0]);
        Log.e("smart--SKF_DevAuth",Long.toHexString(rv1));
        if(rv1!=0){
            return rv1;
        }

        // The application is deleted before it is recreated, and any nonzero delete status stops
        // the format.
        long rv2 = smartapi.SKF_DeleteApplication(hDev, appName);
        Log.e("smart--SKF_DeleteApplication",Long.toHexString(rv2));
        if(rv2!=0){
            return rv2;
        }
        // The new application gets the derived 6-byte SO PIN and the fixed bytes of "123456", with
        // 10 and 16 passed as they stand.
        long rv3 = smartapi.SKF_CreateApplication(hDev, appName,
                soPin , 6,
                "123456".getBytes(),10,
                16, hApp);

        Log.e("smart--SKF_CreateApplication", Long.toHexString(rv3));
        if(rv3!=0){
            return rv3;
        }

        return rv3;

    }

}
