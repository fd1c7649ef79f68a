/*
 * Drives a Bluetooth key device through static methods. Bluetooth discovery finds the devices, and
 * every other call forwards to one shared SmartCTCAPI instance, logs the return code, and then
 * either returns that code or turns it into an exception; the code treats 0 as success. Callers
 * run initialize first, so that the adapter and context are set and the discovery receiver is
 * registered, and then listDevices, which blocks while that receiver fills the shared address
 * list. A session then goes through connectDevice, openApplication, login and openContainer, and
 * each of these hands back a native handle in element 0 of a long array for the next layer's
 * calls. Key import, signing, digests and symmetric ciphers convert between flat little-endian
 * byte layouts and the library's blob structures, and uninitialize cancels discovery and
 * unregisters the receiver.
 */
package com.tellafen.crypto.imp.zfsim;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SignException;
import com.zf.simkeycmdapi.SimKeyCmd;
import com.zf.smart.SmartCTCAPI;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org2.bouncycastle.crypto.digests.SHA1Digest;
import org2.bouncycastle.util.encoders.Base64;

public class zfSimKeyInterface {
	
	public final static String LOG_TAG = "ZfSimKey"; 
    /**
     * Counts one-second sleeps, not milliseconds: the wait loop in scanLeDevice decrements it once
     * per Thread.sleep(1000), so 10 bounds a scan at about ten seconds.
     */
    private static final long SCAN_PERIOD = 10;// 10 seconds 
    
    /**
     * Set only by initialize; scanLeDevice and uninitialize use it, so discovery must not start
     * before initialize has returned true.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    
    /**
     * Kept from initialize so that the receiver registered there can be unregistered on the same
     * context later.
     */
    static Context context = null;
	
    /**
     * One native API object shared by every device, application, container and key call in this
     * class, so all handles come from the same instance.
     */
    private static SmartCTCAPI smartapi = new SmartCTCAPI();
    
    private static SimKeyCmd cmdapi = null;
    
    /**
     * Synchronized because mReceiver adds to it from broadcast callbacks while listDevices clears
     * and returns it on the caller's thread.
     */
    private static List<String> deviceList = Collections.synchronizedList(new ArrayList<String>());
    
    private static String connectedDevAddr = null;
    
    private static int ret = 0;
    
    /**
     * Volatile because mReceiver writes it on discovery finish while the sleeping loop in
     * scanLeDevice reads it from another thread; without that, the loop might not see the change.
     */
    private static volatile boolean scanBluetoothFinished = false;
    
    /**
     * Passed to SKF_DigestInit as the digest algorithm id by SM3DigestInit.
     */
    private static long SGD_SM3 = 0x00000001;
    
    /**
     * Returns false when the platform has no Bluetooth adapter, and in that case no receiver is
     * registered. Otherwise it asks the adapter to enable itself and registers mReceiver for
     * found-device and discovery-finished broadcasts.
     */
    public static boolean initialize(Context c)
    {
		context = c;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if(mBluetoothAdapter == null)
		{
			return false;
		}
		
		//若蓝牙没有打开，则强制打开
		mBluetoothAdapter.enable();
		//注册蓝牙设备发现广播接收器
		registeBluetoothrBroadcastReceiver();
    	return true;
    }
    
    /**
     * Setting scanBluetoothFinished ends any wait loop still running in scanLeDevice. The
     * unregister step needs context and a receiver registered by an earlier successful initialize.
     */
    public static void uninitialize()
    {
    	Log.d(LOG_TAG,"onDestory...");
    	if(mBluetoothAdapter != null)
    	{
    		mBluetoothAdapter.cancelDiscovery();
    		scanBluetoothFinished = true;
    	}
    	unregisterBluetoothBroadcastReceiver();
    }
    
    /**
     * Blocks for up to SCAN_PERIOD seconds and returns the shared list itself rather than a copy,
     * so a later call clears what an earlier caller holds. Entries are device addresses, which is
     * the form connectDevice expects.
     */
    public static List<String> listDevices()
    {
    	deviceList.clear();
		scanLeDevice(true);
		return deviceList;  	
    }
    
    /**
     * Called from mReceiver for each found device. A device is added only once per address, and
     * only when its name is non-null and contains the marker substring; the rssi argument is not
     * read.
     */
    private static void addDevice(BluetoothDevice device, int rssi)
    {
		try {
			// Linear scan for the address, so a device reported several times during one discovery
			// still appears once.
			boolean deviceFound = false;
			Iterator<String> iterator = deviceList.iterator();
			while (iterator.hasNext()) {
				String listDev = iterator.next();
				if (listDev.equals(device.getAddress())) {
					deviceFound = true;
					break;
				}
			}
			if (!deviceFound) {
				String temp = device.getName();
				// Devices that report no name are dropped here, before the name check, so unnamed
				// key devices are never listed.
				if(temp == null)
				{
					return;
				}
				String devName = device.getAddress();
				Log.d(LOG_TAG,String.format("找到设备:%s",devName));
				if(temp.contains("ZHONGFU-SIMKEY-V2.0"))
				{
					Log.d(LOG_TAG,String.format("添加设备:%s",temp));
					deviceList.add(devName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * With enable set, the calling thread blocks: discovery restarts, and the loop exits either
     * when mReceiver sets scanBluetoothFinished or when cycletimes reaches 0 after ten one-second
     * sleeps. Discovery is cancelled at the end in both cases.
     */
    private static void scanLeDevice(final boolean enable) {
        if (enable) {
        	Log.d(LOG_TAG,"start Le scanning ...");
            // An earlier discovery is cancelled first so that startDiscovery begins a fresh scan.
            if(mBluetoothAdapter.isDiscovering())
            {
            	mBluetoothAdapter.cancelDiscovery();
            	scanBluetoothFinished = true;
            }
            // Reset after the cancel above so that the wait loop below starts out running.
            scanBluetoothFinished = false;
            mBluetoothAdapter.startDiscovery();
            long cycletimes = SCAN_PERIOD;
            // An interrupt during sleep skips the decrement for that pass, so the loop then waits
            // at least one more second.
            while(!scanBluetoothFinished && cycletimes!= 0)
            {
            	try {
					Thread.sleep(1000);
					cycletimes--;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
        	Log.d(LOG_TAG,"stop Le scanning after 10 seconds ...");
            // Cancelling here stops discovery when the loop ended on its time limit rather than on
            // the finished broadcast.
            mBluetoothAdapter.cancelDiscovery();
        	scanBluetoothFinished = true;
        } else {
        	Log.d(LOG_TAG,"stop Le scanning ...");
            mBluetoothAdapter.cancelDiscovery();
        }
    }
    
    /**
     * Passes the address string's bytes to the library; the device handle comes back in phDev[0]
     * and is what later device-level calls take as hDev.
     */
    public static long connectDevice(String address,long[] phDev) {
    	byte[] adr = address.getBytes();
    	long rv = smartapi.SKF_ConnectDev(adr,phDev);
    	Log.d("smart--SKF_ConnectDev","ret="+Long.toHexString(rv));
    	Log.d(LOG_TAG,String.format("连接设备:%d",phDev[0]));
    	return rv;
    }
    
    /**
     * The application handle is returned in phApplication[0]; login, container, file and PIN calls
     * take it.
     */
    public static long openApplication(long hDev, String appName,long[] phApplication)
    {
        long rv = smartapi.SKF_OpenApplication(hDev, appName.getBytes(), phApplication);
        Log.d("smart--SKF_OpenApplication",Long.toHexString(rv));
        return rv;
    }
    
    /**
     * Same call as closApplication; both close an application handle and return the raw code.
     */
    public static long closeApplication(long phApplication)
    {
        long rv = smartapi.SKF_CloseApplication(phApplication);
        Log.d("smart--closeApplication",Long.toHexString(rv));
        return rv;
    }
    /**
     * One receiver is registered under two filters, so onReceive tells the actions apart by intent
     * action.
     */
    private static void registeBluetoothrBroadcastReceiver() {
		// Here we can register the BroadcastReceiver in the context.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		context.registerReceiver(mReceiver, filter);
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(mReceiver, filter);
    }
    
    /**
     * Pairs with registeBluetoothrBroadcastReceiver; one unregister removes the receiver for both
     * filters.
     */
    private static void unregisterBluetoothBroadcastReceiver() {
		context.unregisterReceiver(mReceiver);
    }
    
	/**
	 * Feeds discovery results into addDevice and ends the wait loop in scanLeDevice when the
	 * system reports that discovery has finished.
	 */
	private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// The name and rssi read here are not used for filtering; addDevice reads the name
				// again itself.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String name = device.getName();
				short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
				zfSimKeyInterface.addDevice(device, rssi);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Lets scanLeDevice return before its ten-second limit.
				scanBluetoothFinished = true;
			}
		}
	};
    
    /**
     * Fills dvinfo only when SKF_GetDevInfo returns 0, and otherwise returns the code with dvinfo
     * untouched. The device-auth algorithm id goes out through usDevAuthAlgId[0].
     */
    public static long getDeviceInfo(long hDev, Device.DeviceInfo dvinfo,long[] usDevAuthAlgId)
    {
    	SmartCTCAPI.DEVICEINFO devInfo = new SmartCTCAPI.DEVICEINFO();
    	long rv = smartapi.SKF_GetDevInfo(hDev, devInfo);
        Log.d("smart--SKF_GetDevInfo",Long.toHexString(rv));
    	if (rv != 0)
    		return rv;
    	dvinfo.setSerialNumber(new String(devInfo.SerialNumber).trim());
    	// Versions are built as "major.minor", so major 1 and minor 2 give "1.2".
    	dvinfo.setFirmwareVersion(new StringBuilder().append(devInfo.FirmwareVersion.major).append(".").append(devInfo.FirmwareVersion.minor).toString());
    	dvinfo.setHardwareVersion(new StringBuilder().append(devInfo.HWVersion.major).append(".").append(devInfo.HWVersion.minor).toString());
    	// Unlike the serial number, the label is not trimmed, so padding bytes from the fixed
    	// field stay in the string.
    	dvinfo.setLabel(new String(devInfo.Label));
    	usDevAuthAlgId[0] = devInfo.DevAuthAlgId;
    	return rv;
    }
    
    public static long disConnect(long hDev)
    {
    	Log.d(LOG_TAG,String.format("断开连接开始,handle=%d",hDev));
    	long rtn = smartapi.SKF_DisConnectDev(hDev);
    	Log.d(LOG_TAG,String.format("断开连接完成,ret=%d, handle=%d",rtn,hDev));
        return rtn;
    }
    
    public static long closApplication(long hApp)
    {
    	long rtn = smartapi.SKF_CloseApplication(hApp);
    	Log.d("smart--SKF_CloseApplication",Long.toHexString(rtn));
        return rtn;
    }
    
    /**
     * Calls the library twice: once with a null buffer to learn the list length in pulSize[0],
     * then again to fill a buffer of that size. The result is a NUL-separated name list ending in
     * two NULs. Every failure and every empty list gives a zero-length array rather than null.
     */
    public static String[] listContainers(long hApplication) {
		List<String> list = new ArrayList<String>();
		byte[] szConName = new byte[64];
		byte[] szConNameList;
		long[] pulSize = new long[2];
		int m;

		pulSize[0] = 256;
		long rv = smartapi.SKF_EnumContainer(hApplication, null, pulSize);
		Log.d("smart--SKF_EnumContainer", Long.toHexString(rv));
		if (rv != 0)
			return new String[0];

		Log.d("smart--SKF_EnumContainer len is ", Long.toHexString(pulSize[0]));
		// A reported length of 0 skips parsing and returns the empty list below.
		if (pulSize[0] != 0) {
			szConNameList = new byte[(int) pulSize[0]];
			rv = smartapi.SKF_EnumContainer(hApplication, szConNameList, pulSize);
			Log.d("smart--SKF_EnumContainer", Long.toHexString(rv));
			if (rv != 0)
				return new String[0];

			int i = 0;
			int index = 0;
			int len = 0;
			if (szConNameList[0] == 0 && szConNameList[1] == 0)// 列表为空
			{
				return new String[0];
			}
			int nameCount = 0;
			long nConNameListLen = pulSize[0];
			// First pass only counts names up to the double NUL, so that a list with no terminator
			// before it yields nothing.
			for (m = 0; m < (int) pulSize[0]; m++) {
				if (szConNameList[m] == 0) {
					nameCount++;

					// 两个连续的0表示列表结束
					if (szConNameList[m + 1] == 0) {
						break;
					}
				}
			}
			if (nameCount == 0) {
				return new String[0];
			} else {
				// Second pass cuts names between NULs. For "A\0BC\0\0": at m=1 len=1 gives "A" and
				// i=2; at m=4 len=2 gives "BC" and i=5; byte 5 is 0, so the loop stops. Each name
				// is copied through the 64-byte szConName buffer.
				for (m = 0, i = 0; m < (int) nConNameListLen; m++) {
					if (szConNameList[m] == 0) {
						len = m - i;
						System.arraycopy(szConNameList, i, szConName, 0, len);
						i = m + 1;
						if (len != 0) {
							list.add(new String(szConName, 0, len));
							index++;
						}
						if (szConNameList[m + 1] == 0) {
							break;
						}
					}
				}
			}

		}
		return list.toArray(new String[list.size()]);
	}
    
    public static long openContainer(long hApplication, String containerName, long[] phContainer) {
		long rv = smartapi.SKF_OpenContainer(hApplication, containerName.getBytes(), phContainer);
		Log.d("smart--SKF_OpenContainer", Long.toHexString(rv));
		return rv;
	}
    
    public static long closeContainer(long hContainer) {
    	long rv = smartapi.SKF_CloseContainer(hContainer);
		Log.d("smart--SKF_CloseContainer", Long.toHexString(rv));
		return rv;
	}
    
    /**
     * Maps the container type 1 to "RSA" and 2 to "SM2" in containerType[0]. Any other type
     * returns -1 and leaves the array unchanged. A library error is returned as is.
     */
    public static long getContainerInfo(long hContainer, String[] containerType)
    {
    	long[] conType = new long[2];
        long rv = smartapi.SKF_GetContainerType(hContainer,conType);
        Log.d("smart--SKF_GetContainerType",Long.toHexString(rv));
        if (rv != 0)
    		return rv;
        if(conType[0] == 1){
        	containerType[0] = "RSA";
        }
        else if(conType[0] == 2){
        	containerType[0] = "SM2";
        }
        else
        {
        	return -1;
        }

        return rv;
    }
    
    
    /**
     * signFlag 1 selects the signing certificate and any other value selects the other one. The
     * first export call with a null buffer reports the size, and the second fills a fixed
     * 4096-byte buffer. Null is returned on either failure; certLen is not read.
     */
    public static byte[] getCert(long hContainer,int signFlag, int certLen)
    {
    	boolean bSignFlag = false;
    	if(signFlag==1){
    		bSignFlag = true;
    	}
    	
    	byte[] temp = null;
    	byte[] pbCert = new byte[4096];
    	long[] pulCertLen = new long[2];
        long rv = smartapi.SKF_ExportCertificate(hContainer, bSignFlag, null, pulCertLen);
        Log.d("smart--SKF_ExportCertificate",Long.toHexString(rv));
        if (rv != 0)
    		return null;

        Log.d("smart--SKF_ExportCertificate len is ",Long.toHexString(pulCertLen[0]));
        rv = smartapi.SKF_ExportCertificate(hContainer, bSignFlag, pbCert, pulCertLen);
        Log.d("smart--SKF_ExportCertificate",Long.toHexString(rv));
        if (rv != 0)
    		return null;
        // Trims the 4096-byte buffer down to the length the second call reported.
        temp = new byte[(int)pulCertLen[0]];
        System.arraycopy(pbCert,0,temp,0,(int)pulCertLen[0]);
		return temp;
    }
    
    /**
     * Verifies the user PIN (type 1 in SKF_VerifyPIN). The code maps three return codes to
     * distinct exceptions: 0x0A000025 to a device-locked message, 0x0A000023 to a device-removed
     * message, and 0x0A000024 to PasswordWithRetryTimesException carrying the remaining tries from
     * pulRetryCount[0]. Any other nonzero code gives a plain LoginException.
     */
    public static void login(long hApplication, String pin)
            throws LoginException, DeviceException {
        long[] pulRetryCount = new long[1];
        long rv = smartapi.SKF_VerifyPIN(hApplication, 1, pin.getBytes(), pulRetryCount);
        Log.d("smart--SKF_VerifyPIN",Long.toHexString(rv));
        Log.d("smart--SKF_VerifyPIN pulRetryCount",Long.toHexString(pulRetryCount[0]));
        if (rv != 0) {
            if (rv == 0x0A000025) {
                LoginException ex = new LoginException();
                ex.setDetailMessage("设备已锁定！");
                throw ex;
            } else if (rv == 0x0A000023) {
                LoginException ex = new LoginException();
                ex.setDetailMessage("设备已移除！");
                throw ex;
            } else if (rv == 0x0A000024) {
                PasswordWithRetryTimesException ex = new PasswordWithRetryTimesException((int)pulRetryCount[0]);
                throw ex;
            } else
                throw new LoginException();
        }
    }
    
    /**
     * Clears the login state of the application. A nonzero code becomes a DeviceException, so the
     * returned value is 0 whenever the method returns normally.
     */
    public static long logout(long hApplication) throws DeviceException {
        long rv = smartapi.SKF_ClearSecureState(hApplication);
        if (rv != 0)
            throw new DeviceException();
        return rv;
    }
    
    /**
     * Changes the user PIN (type 1). On failure a retry count of 0 sets the locked message;
     * otherwise the message text is borrowed from a PasswordWithRetryTimesException built with the
     * remaining count. Either way a SetPasswordException is thrown.
     */
    public static void ChangePin(long hApplication,String oldPin,
            String newPin) throws   SetPasswordException, DeviceException {
        long[] pulRetryCount = new long[1];

        long rv = smartapi.SKF_ChangePIN(hApplication, 1, oldPin.getBytes(), newPin.getBytes(),pulRetryCount);
        if (rv != 0) {
            SetPasswordException ex = new SetPasswordException();
            if (pulRetryCount[0] == 0) {
                ex.setDetailMessage("设备已锁定！");
            } else {
                PasswordWithRetryTimesException p = new PasswordWithRetryTimesException((int)pulRetryCount[0]);
                ex.setDetailMessage(p.getDetailMessage());
            }
            throw ex;
        }
    }

    /**
     * Asks the device for exactly length random bytes into a new array, and throws instead of
     * returning a partial buffer.
     */
    public static byte[] genRandom(long hDev, int length) throws DeviceException {
        byte[] ucRandom = new byte[length];
        long rv = smartapi.SKF_GenRandom(hDev, ucRandom, length);
        if (rv != 0)
            throw new DeviceException();
        return ucRandom;
    }
    
    public static long DeleteFile(long hApplication, String fileName) {
        long rv = smartapi.SKF_DeleteFile(hApplication, fileName.getBytes());
        Log.d("smart--SKF_DeleteFile",Long.toHexString(rv));
        return rv;
    }
    
    /**
     * Creates a file sized exactly to Data and then writes all of it at offset 0. needLogin
     * switches the read and write rights passed to SKF_CreateFile from 0xFF to 0x10.
     */
    public static long WriteFile(long hApplication, String fileName, byte[] Data, boolean needLogin) throws DeviceException {
        long rv = 0;
        long ulFileSize = Data.length;
        long ulReadRights = 0xFF;
        long ulWriteRights = 0xFF;
        if(needLogin)
		{
        	ulReadRights = 0x10;
        	ulWriteRights = 0x10;
		}

    	rv = smartapi.SKF_CreateFile(hApplication, fileName.getBytes(), ulFileSize, ulReadRights,ulWriteRights);
        if (rv != 0) {
            // Only the create failure 0x0A00002F leads to deleting the file by name and creating
            // it again; every other create failure is returned before any write.
            if (rv == 0x0A00002F)
            {
            	rv =  smartapi.SKF_DeleteFile(hApplication, fileName.getBytes());
            	Log.d("smart--SKF_DeleteFile",Long.toHexString(rv));
            	if(rv != 0)
            		return rv;
            	rv = smartapi.SKF_CreateFile(hApplication, fileName.getBytes(), ulFileSize, ulReadRights,ulWriteRights);
        		Log.d("smart--SKF_CreateFile",Long.toHexString(rv));
            }
            else
            	return rv;
        }
        rv = smartapi.SKF_WriteFile(hApplication, fileName.getBytes(),0,Data,Data.length);
        Log.d("smart--SKF_WriteFile",Long.toHexString(rv));
        if(rv != 0)
            return rv;

        return rv;
    }
    
    /**
     * On success the size and rights come back in element 0 of each of the three arrays; a library
     * error is returned unchanged, with the arrays untouched.
     */
    public static long GetFileInfo(long hApplication, String fileName, long[] ulFileSize, long[] ulReadRights, long[] ulWriteRights) throws DeviceException
    {
    	SmartCTCAPI.FILEATTRIBUTE pFileInfo = new SmartCTCAPI.FILEATTRIBUTE();
    	long rv = 0;
        rv = smartapi.SKF_GetFileInfo(hApplication, fileName.getBytes(), pFileInfo);
        if (rv != 0) {
        	return rv;
        }
        ulFileSize[0] = pFileInfo.FileSize;
        ulReadRights[0] = pFileInfo.ReadRights;
        ulWriteRights[0] = pFileInfo.WriteRights;
        return ret;
    	
    }
    
    /**
     * Reads FileSize bytes from offset 0 into the caller's pfilebuffer, which must hold at least
     * that many bytes; ulOutdata starts at FileSize as the buffer capacity.
     */
    public static long ReadFile(long hApplication,String fileName, long FileSize, byte[] pfilebuffer) throws DeviceException {
        long rv = 0;
        long[] ulOutdata = new long[1];
        ulOutdata[0] = FileSize;

        rv = smartapi.SKF_ReadFile(hApplication,fileName.getBytes(),0,FileSize,pfilebuffer,ulOutdata);
        if (rv != 0) {
            return rv;
        }

        return rv;
    }
    
    /**
     * Appends file names to the caller's list and does not clear it first. It returns the library
     * code, or 0 for an empty list. The NUL-separated, double-NUL-terminated format is parsed in
     * the same two passes as listContainers.
     */
    public static long EnumFile(long hApplication, List<String> data) throws DeviceException {
    	byte[] szFileList = new byte[1024];
		long pulSize[] = new long[2];
	 
        long rv = smartapi.SKF_EnumFiles(hApplication, null, pulSize);
        if (rv != 0)
            return rv;
        // A buffer starts at 1024 bytes and is replaced only when the first call reports a larger
        // list, so short lists reuse the default buffer.
        if (pulSize[0] > szFileList.length)
            szFileList = new byte[(int) pulSize[0]];

		rv = smartapi.SKF_EnumFiles(hApplication, szFileList, pulSize);
		if (rv != 0)
			return rv;
		if (szFileList[0] == 0 && szFileList[1] == 0)//列表为空
		{
			return 0;
		}
		int nameCount = 0;
		int nFileNameListLen = (int) (pulSize[0]);
		for (int m = 0; m < (int) pulSize[0]; m++) {
			if (szFileList[m] == 0) {
				nameCount++;
				// 两个连续的0表示列表结束
				if (szFileList[m + 1] == 0) {
					break;
				}
			}
		}
		if (nameCount == 0) {
			return 0;
		} else {
			int index = 0;
			int i = 0;
			int len = 0;
			byte[] szFileName = new byte[64];
			// Splits names between NULs exactly as in listContainers, copying each one through the
			// 64-byte szFileName buffer before it becomes a String.
			for (int m = 0; m < nFileNameListLen; m++) {
				if (szFileList[m] == 0) {
					len = m - i;
					System.arraycopy(szFileList, i, szFileName, 0, len);
					i = m + 1;
					if (len != 0) {
						data.add(new String(szFileName, 0, len));
						index++;
					}
					if (szFileList[m + 1] == 0) {
						break;
					}
				}
			}
		}

        return rv;
    }
    
    /**
     * Starts a device-side SM3 hash, with bBlob parsed in the 4+64+64 layout of
     * Byte2ECCPublickeyBlob. The hash handle comes back in hHash[0] and must then go through
     * SM3DigestUpdate as often as needed and finally SM3DigestFinal.
     */
    public static long SM3DigestInit(long hDev, byte[] bBlob,long[] hHash)
    {
    	long rtn = 0;
    	SmartCTCAPI.ECCPUBLICKEYBLOB blobKey = new SmartCTCAPI.ECCPUBLICKEYBLOB();
    	Byte2ECCPublickeyBlob(bBlob,blobKey);
		// The public key and a fixed 16-byte ID string, with its length 16, go to SKF_DigestInit
		// together.
		rtn = smartapi.SKF_DigestInit(hDev, SGD_SM3, blobKey, "1234567812345678".getBytes(), 16, hHash);
        return rtn;
    }
    
    /**
     * Feeds dataLen bytes of bData into a hash handle from SM3DigestInit; it may be called
     * repeatedly before SM3DigestFinal.
     */
    public static long SM3DigestUpdate(long hHash, byte[] bData,long dataLen)
    {
    	long rtn = 0;
    	rtn = smartapi.SKF_DigestUpdate(hHash, bData, dataLen);
    	return rtn;
    }
    
    /**
     * Writes the digest into bHash, with dataLen[0] carrying the length for the library; this call
     * ends the handle's sequence.
     */
    public static long SM3DigestFinal(long hHash, byte[] bHash,long[] dataLen)
    {
    	long rtn = 0;
    	rtn = smartapi.SKF_DigestFinal(hHash, bHash,  dataLen);
    	return rtn;
    }
    
    /**
     * Signs a caller-supplied hash with the container's private key. "RSA" wraps it in a
     * DigestInfo and signs it on the device; "SM2" signs the raw input and DER-encodes r and s as
     * an ASN.1 SEQUENCE of two INTEGERs. The alg string is compared by reference, and a value that
     * matches neither branch returns null.
     */
    public static byte[] Sign(long hContainer, byte[] inData, long inLen, String alg,int moduleLen) throws DeviceException, com.tellafen.crypto.exception.SignException{
    	if(alg == "RSA")
    	{
    		//RSA 
			byte[] output = new byte[256];
			long[] loutput = new long[2];
			loutput[0] = output.length;
			
			int pos = 0;
			int DerLength = pos;
			byte[] derHash = new byte[128];
			for(int i=0;i<derHash.length;i++)
				derHash[i] = 0;
			// SHA-1 DigestInfo 前缀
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
			// inLen bytes go in after the 15 prefix bytes, so a 20-byte hash gives DerLength 15 +
			// 20 = 35; the 128-byte derHash limits the input to 113 bytes.
			System.arraycopy(inData,0,derHash, pos, (int)inLen);
			DerLength = pos+(int)inLen;
			
        	// loutput[0] starts at 256 as the output capacity, and the library sets it to the
        	// signature length used to trim the result below.
        	long rv = smartapi.SKF_RSASignData(hContainer,derHash,DerLength, output, loutput);
	        Log.e("smart--SKF_RSASignData",Long.toHexString(rv));
	        if(rv != 0)
	        {
	        	throw new SignException();
	        }
	       	byte[] data = new byte[(int)loutput[0]];
	       	System.arraycopy(output, 0, data, 0, (int)loutput[0]);
	        return data;
        }
    	else if(alg == "SM2")
    	{
        	//ECC 
    		SmartCTCAPI.ECCSIGNATUREBLOB pEccSign = new SmartCTCAPI.ECCSIGNATUREBLOB();
			
    		// Any nonzero code becomes a SignException, with no distinction between error codes.
    		long rv = smartapi.SKF_ECCSignData(hContainer, inData, inLen, pEccSign);
            Log.e("smart--SKF_ECCSignData",Long.toHexString(rv));
            if(rv != 0)
	        {
	        	throw new SignException();
	        }
            // r and s are taken right-aligned: the last moduleLen bytes of each are copied, so
            // with 64-byte fields and moduleLen 32, bytes 32 to 63 are kept.
            byte[] br = new byte[moduleLen];
            System.arraycopy(pEccSign.r, pEccSign.r.length-moduleLen, br, 0, moduleLen);
            byte[] bs = new byte[moduleLen];
            System.arraycopy(pEccSign.s, pEccSign.s.length-moduleLen, bs, 0, moduleLen);
            ASN1EncodableVector v = new ASN1EncodableVector();
            // The signum 1 makes each value non-negative even when its top bit is set, so DER adds
            // a leading zero byte where needed.
            v.add(new DERInteger(new BigInteger(1, br)));
            v.add(new DERInteger(new BigInteger(1, bs)));
            DERSequence sign = new DERSequence(v);
            return sign.getDEREncoded();
        
    	}
		return null;
    	
    }
    
    /**
     * Forwards to SKF_ExportPublicKey; alg is not read. Callers may pass a null bBlob first to
     * learn the size in lenBlob[0], as ImportRSAKeyPair does.
     */
    public static long ExportPublicKeyBlob(long hContainer, String alg, boolean signFlag, byte[] bBlob, long[] lenBlob) throws DeviceException {
    	return smartapi.SKF_ExportPublicKey(hContainer, signFlag, bBlob, lenBlob);
    }
    
	/**
	 * Reads the first four bytes as a little-endian int, so {0x00, 0x01, 0x00, 0x00} gives 256;
	 * extra bytes are ignored, and the array must have at least 4.
	 */
	public static int byteToInt(byte[] b) {
		int i = 0;
		i = i + (int) (b[0] & 0xff);
		i = i + (int) ((b[1] & 0xff) << 8);
		i = i + (int) ((b[2] & 0xff) << 16);
		i = i + (int) ((b[3] & 0xff) << 24);
		return i;
	}

	/**
	 * Inverse of byteToInt: 256 becomes {0x00, 0x01, 0x00, 0x00}.
	 */
	public static byte[] intToByte(int i) {
		byte abyte0[] = { (byte) (0xff & i), (byte) ((0xff00 & i) >> 8),
				(byte) ((0xff0000 & i) >> 16), (byte) ((0xff000000 & i) >> 24) };
		return abyte0;
	}
    
    /**
     * Encrypts input under an external SM2 public key given in the 4+64+64 byte layout, filling
     * the caller's blobCipher. Any alg other than "SM2" returns -1 without calling the device.
     */
    public static long EccPublicEncrypt(long hDev, String alg, byte[] bBlob,
			long[] lenBlob, byte[] input, int inputLen,
			SmartCTCAPI.ECCCIPHERBLOB blobCipher) throws DeviceException {

		if ("SM2".equals(alg)) {
			SmartCTCAPI.ECCPUBLICKEYBLOB blobKey = new SmartCTCAPI.ECCPUBLICKEYBLOB();
			Byte2ECCPublickeyBlob(bBlob, blobKey);
			long rv = smartapi.SKF_ExtECCEncrypt(hDev, blobKey, input, inputLen, blobCipher);
			Log.d("smart--SKF_ExtECCEncrypt", Long.toHexString(rv));

			// The cipher blob fields are logged as hex even when rv is nonzero.
			Log.d("ECCCIPHERBLOB.X", byte2hex(blobCipher.XCoordinate));
			Log.d("ECCCIPHERBLOB.Y", byte2hex(blobCipher.YCoordinate));
			Log.d("ECCCIPHERBLOB.HASH", byte2hex(blobCipher.HASH));
			Log.d("ECCCIPHERBLOB.CipherLen", Long.toHexString(blobCipher.CipherLen));
			Log.d("ECCCIPHERBLOB.Cipher", byte2hex(blobCipher.Cipher));

			return rv;
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * Performs the raw public-key operation under an external RSA key for alg "RSA"; any other alg
	 * returns -1. outputlen is passed through for the library to read and set.
	 */
	public static long RSAPublicEncrypt(long hDev,String alg,SmartCTCAPI.RSAPUBLICKEYBLOB pubKeyBlob, byte[] input, int inputLen, byte[] ouput,
			long[] outputlen) throws DeviceException
    {
        if ("RSA".equals(alg))
        {
            long rv = smartapi.SKF_ExtRSAPubKeyOperation(hDev, pubKeyBlob, input,inputLen,ouput,outputlen);
			Log.e("smart--SKF_ExtRSAPubKeyOperation",Long.toHexString(rv));
            return rv;
        }
        return -1;
    }
    
    /**
     * Decrypts an SM2 cipher blob with the container's private key, passing 1 as the key-selection
     * argument, after logging the blob fields as hex.
     */
    public static long ECCPrivateDecrypt(long hContainer,SmartCTCAPI.ECCCIPHERBLOB blobCipher, byte[] output, long[] outputLen) throws DeviceException {
		Log.d("ECCCIPHERBLOB.X", byte2hex(blobCipher.XCoordinate));
		Log.d("ECCCIPHERBLOB.Y", byte2hex(blobCipher.YCoordinate));
		Log.d("ECCCIPHERBLOB.HASH", byte2hex(blobCipher.HASH));
		Log.d("ECCCIPHERBLOB.CipherLen", Long.toHexString(blobCipher.CipherLen));
		Log.d("ECCCIPHERBLOB.Cipher", byte2hex(blobCipher.Cipher));
		long rtn = smartapi.SKF_PrvKeyDecrypt(hContainer, 1, blobCipher, output, outputLen);
		Log.d("smart--SKF_PrvKeyDecrypt", Long.toHexString(rtn));
		return rtn;
	}
    
    /**
     * RSA counterpart of ECCPrivateDecrypt; it passes the same argument 1 and leaves the result in
     * output and outputLen[0].
     */
    public static long RSAPrivateDecrypt(long hContainer,byte[] input,
            long inputLen, byte[] output, long[] outputLen) throws DeviceException {
        long rtn = smartapi.SKF_RSADecrypt(hContainer,1,input,inputLen,output,outputLen);
         Log.d("smart--SKF_PrvKeyDecrypt",Long.toHexString(rtn));
        return rtn;
    }

    //对称加密解密接口
    public static int EncryptData(int algoId,byte[] key, int keyLen,
			int padding, byte[] iv, int ivLen, byte[] input, int inputLen,
			byte[] outPut, int[] outPutLen) throws DeviceException{
		return ret;
	}
	
	public static int DecryptData(int algoId,byte[] key, int keyLen,
			int padding, byte[] iv, int ivLen, byte[] input, int inputLen,
			byte[] outPut, int[] outPutLen) throws DeviceException{
		return ret;
	}

	/**
	 * Imports a raw symmetric key and returns its session handle in phKey[0] for SymCipherInit,
	 * Update and Final.
	 */
	public static long SetSymmKey(long hDev, byte[] key,long ulAlgID, long[] phKey)
	{
		
		long rv = smartapi.SKF_SetSymmKey(hDev, key, ulAlgID, phKey);
		return rv;
	}
	
	/**
	 * Prepares a session key for one direction. The IV is copied into the parameter block, so it
	 * must fit the block's IV array, and IVLen follows the caller's IV length.
	 */
	public static long SymCipherInit(long hSessionKey,long padding,byte[] iv,boolean encrypt)
	{
		long rv = 0;
		SmartCTCAPI.BLOCKCIPHERPARAM EncryptParam = new SmartCTCAPI.BLOCKCIPHERPARAM();
		EncryptParam.PaddingType = padding;
		System.arraycopy(iv, 0, EncryptParam.IV, 0, iv.length);
		EncryptParam.IVLen = iv.length;
		
		// The same encrypt flag has to be passed to SymCipherUpdate and SymCipherFinal for this
		// handle, since each picks the encrypt or decrypt call from it.
		if(encrypt)
		{
			rv = smartapi.SKF_EncryptInit(hSessionKey,EncryptParam);
	        Log.d("smart--SKF_EncryptInit",Long.toHexString(rv));
		}
		else
		{
			rv = smartapi.SKF_DecryptInit(hSessionKey,EncryptParam);
	        Log.d("smart--SKF_EncryptInit",Long.toHexString(rv));
		}
		return rv;
	}
	
	/**
	 * Processes one chunk: plain is the input in both directions, and cipher with cipherLen
	 * receives the output, whose capacity the caller sets in cipherLen[0].
	 */
	public static long SymCipherUpdate(long hSessionKey,byte[] plain,long plainLen,byte[] cipher,long[] cipherLen,boolean encrypt)
	{
		long rv = 0;
		
		if(encrypt)
		{
			rv = smartapi.SKF_EncryptUpdate(hSessionKey,plain,plainLen,cipher,cipherLen);
	        Log.d("smart--SKF_EncryptUpdate",Long.toHexString(rv));
	        return rv;
		}
		else
		{
			rv = smartapi.SKF_DecryptUpdate(hSessionKey,plain,plainLen,cipher,cipherLen);
	        Log.d("smart--SKF_DecryptUpdate",Long.toHexString(rv));
	        return rv;
		}
	}
	
	/**
	 * Closes the operation started by SymCipherInit and writes any remaining output into cipher.
	 */
	public static long SymCipherFinal(long hSessionKey,byte[] cipher,long[] cipherLen,boolean encrypt)
	{
		long rv = 0;
		if(encrypt)
		{
			rv = smartapi.SKF_EncryptFinal(hSessionKey, cipher, cipherLen);
	        Log.d("smart--SKF_EncryptFinal",Long.toHexString(rv));
	        return rv;
		}
		else
		{
			rv = smartapi.SKF_DecryptFinal(hSessionKey, cipher, cipherLen);
	        Log.d("smart--SKF_DecryptFinal",Long.toHexString(rv));
	        return rv;
		}
		
	}
	
	
	/**
	 * Two uppercase hex digits per byte, so {0x0A, 0xFF} becomes "0AFF"; a single-digit value gets
	 * a leading "0".
	 */
	private static String byte2hex(byte[] b) {
		String hs = "";
		String stmp = "";

		for (int n = 0; n < b.length; n++) {
			stmp = (Integer.toHexString(b[n] & 0XFF));

			if (stmp.length() == 1)
				hs = hs + "0" + stmp;
			else
				hs = hs + stmp;
		}
		return hs.toUpperCase();
	}

    /**
     * The certificate length is taken from bCert.length; signFlag picks which certificate slot is
     * written.
     */
    public static long ImportCertificate(long hContainer, boolean signFlag, byte[] bCert)
    {
    	long rv = smartapi.SKF_ImportCertificate(hContainer, signFlag, bCert, bCert.length);
    	Log.d("smart--SKF_ImportCertificate",Long.toHexString(rv));
    	return rv;
    }
    
    /**
     * Builds a platform RSA public key from the blob and returns null if the factory rejects it or
     * RSA is unavailable.
     */
    public static PublicKey rsa2publickey(SmartCTCAPI.RSAPUBLICKEYBLOB blobKey)
    {
    	BigInteger m = new BigInteger(1, blobKey.Modulus);
    	// The exponent is read as signed two's complement, while the modulus is forced positive;
    	// {0x00, 0x01, 0x00, 0x01} gives 65537.
    	BigInteger e = new BigInteger(blobKey.PublicExponent);
    	RSAPublicKeySpec spec = new RSAPublicKeySpec(m , e);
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
    
    /**
     * Generates a key pair of bitLen bits in the container and returns its public half as a
     * platform key, or null when the device call fails.
     */
    public static PublicKey GenRSAKeyPair(long hContainer, long bitLen)
    {
    	SmartCTCAPI.RSAPUBLICKEYBLOB blobKey = new SmartCTCAPI.RSAPUBLICKEYBLOB();
    	long rv = smartapi.SKF_GenRSAKeyPair(hContainer, bitLen, blobKey);
    	Log.d("smart--SKF_GenRSAKeyPair",Long.toHexString(rv));
    	if (rv != 0)
    		return null;
    	return rsa2publickey(blobKey);
    }
    
    /**
     * Returns the new public key as 132 bytes: a 4-byte little-endian BitLen, then 64 bytes of X
     * and 64 of Y, which is the layout Byte2ECCPublickeyBlob reads back. It returns null on
     * failure; bitLen and hDev are not read.
     */
    public static byte[] GenECCKeyPair(long hContainer, long bitLen, long hDev)
    {
    	SmartCTCAPI.ECCPUBLICKEYBLOB ECC_signPubBlob = new SmartCTCAPI.ECCPUBLICKEYBLOB();
		long rv = smartapi.SKF_GenECCKeyPair(hContainer, 0x00020100, ECC_signPubBlob);
		Log.d("smart--SKF_GenECCKeyPair", Long.toHexString(rv));
		if (rv != 0)
		{
			return null;
		}
		byte[] pubkey = new byte[4 + 64 + 64];
		
		System.arraycopy(intToByte((int)ECC_signPubBlob.BitLen), 0, pubkey,0, 4);
		System.arraycopy(ECC_signPubBlob.XCoordinate, 0, pubkey, 4, 64);
		System.arraycopy(ECC_signPubBlob.YCoordinate, 0, pubkey, 68, 64);
		return pubkey;
    }
    
    /**
     * Passes an already wrapped key and an encrypted private key through, with their lengths taken
     * from the arrays.
     */
    public static long ImportWrappedRSAKeyPair(long hContainer, long symAlg,
			byte[] wrappedKey, byte[] encrypedkey) {
    	long rv = smartapi.SKF_ImportRSAKeyPair(hContainer, symAlg, wrappedKey, wrappedKey.length, encrypedkey, encrypedkey.length);
    	Log.d("smart--SKF_ImportCertificate",Long.toHexString(rv));
    	return rv;
	}
    
    /**
     * Imports an RSA private key given as PKCS#8. The container's signing public key wraps a fresh
     * random 16-byte key, that key encrypts the PKCS#1 private key on the device, and both
     * ciphertexts go to SKF_ImportRSAKeyPair. Any nonzero step code is returned at once.
     */
    public static long ImportRSAKeyPair(long hDev, long hContainer,byte[] privateKey)
    {
		// Unwraps PKCS#8 to the inner DER private key, which is what the device encrypts and
		// imports.
		PrivateKeyInfo info = PrivateKeyInfo.getInstance(privateKey);
		byte[] pkcs1privateKey = info.getPrivateKey().getDEREncoded();

		long [] lenBlob = new long[2];
		// A null buffer asks only for the blob size in lenBlob[0]; the second call then fills an
		// array of that size.
		long rv = smartapi.SKF_ExportPublicKey(hContainer, true, null, lenBlob);
		if (rv != 0)
			return rv;
		byte[] publicKeyBlob = new byte[(int) lenBlob[0]];
		
		rv = smartapi.SKF_ExportPublicKey(hContainer, true, publicKeyBlob, lenBlob);
		if (rv != 0)
			return rv;
		SmartCTCAPI.RSAPUBLICKEYBLOB[] pbBlob = new SmartCTCAPI.RSAPUBLICKEYBLOB[1];
		// The exported blob is read as 4-byte AlgID, 4-byte BitLen, 256-byte modulus and 4-byte
		// exponent.
		Byte2RSAPublickeyBlob(publicKeyBlob, pbBlob);

		// pick up 128 bit symmetric key
		byte[] symKey = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(symKey);

		// Encrypt Wrapped Key with RSA
		long[] ulCipher = new long[2];
		ulCipher[0] = 0;
		byte[] sysdata = new byte[128];
		for (int i = 0; i<128; i++)
			sysdata[i] = (byte)i;
		// Builds a 128-byte block: bytes 0 and 1 are 0x00 and 0x02, bytes 2 to 110 keep the filler
		// from the loop, byte 111 is 0, and the 16-byte key fills bytes 112 to 127, so 2 + 109 + 1
		// + 16 = 128.
		int pos = 0;
		sysdata[pos++] = 0x0;
		sysdata[pos++] = 0x2;
		sysdata[111] = 0x0;
		
		pos = 112;
		System.arraycopy(symKey,0, sysdata, pos, 16);
		// This call has a null output buffer and only sets ulCipher[0] to the ciphertext length
		// used to size cipherSym.
		rv = smartapi.SKF_ExtRSAPubKeyOperation(hDev, pbBlob[0], symKey, symKey.length, null, ulCipher);
		Log.e("smart--SKF_ExtRSAPubKeyOperation", Long.toHexString(rv));
		if (rv != 0)
			return rv;
		Log.e("smart--SKF_ExtRSAPubKeyOperation len is", Long.toHexString(ulCipher[0]));

		byte[] cipherSym = new byte[(int) ulCipher[0]];
		// Encrypts the whole 128-byte block, not symKey alone, with the device's public-key
		// operation under the exported key.
		rv = smartapi.SKF_ExtRSAPubKeyOperation(hDev, pbBlob[0], sysdata, sysdata.length, cipherSym, ulCipher);
		Log.e("smart--SKF_ExtRSAPubKeyOperation", Long.toHexString(rv));
		if (rv != 0)
			return rv;
		// setSymmKey
		long[] hImportSessionKey = new long[2];
		// Loads the same symKey that was wrapped above, so the device can later unwrap it and
		// decrypt the private key.
		rv = smartapi.SKF_SetSymmKey(hDev, symKey, 0x00000401, hImportSessionKey);
		Log.e("smart--SKF_SetSymmKey", Long.toHexString(rv));
		if (rv != 0)
			return rv;
		SmartCTCAPI.BLOCKCIPHERPARAM EncryptParam = new SmartCTCAPI.BLOCKCIPHERPARAM();
		EncryptParam.PaddingType = 1;
		long rv2 = smartapi.SKF_EncryptInit(hImportSessionKey[0], EncryptParam);
		Log.e("smart--SKF_EncryptInit", Long.toHexString(rv2));
		if (rv2 != 0)
			return rv2;

		// The private-key ciphertext goes into a 4096-byte buffer whose size is the starting
		// capacity in ulcipherPrv[0]; the library sets the actual length used in the import.
		byte[] cipherPrv = new byte[4096];
		long[] ulcipherPrv = new long[2];
		ulcipherPrv[0] = cipherPrv.length;
		long rv3 = smartapi.SKF_Encrypt(hImportSessionKey[0], pkcs1privateKey, pkcs1privateKey.length, cipherPrv, ulcipherPrv);
		Log.e("smart--SKF_Encrypt", Long.toHexString(rv3));
		if (rv3 != 0)
			return rv3;
		// The import passes the same symmetric algorithm id used in SKF_SetSymmKey, so the device
		// decrypts with a matching algorithm.
		rv3 = smartapi.SKF_ImportRSAKeyPair(hContainer, 0x00000401, cipherSym, ulCipher[0], cipherPrv, ulcipherPrv[0]);
		Log.e("smart--SKF_ImportRSAKeyPair", Long.toHexString(rv3));
		if (rv3 != 0)
			return rv3;
		return rv3;

    }
    
    /**
     * Reads at least 268 bytes and puts a newly allocated blob into blobKey[0]. Integer fields use
     * little-endian byteToInt, and the modulus and exponent are copied as they are.
     */
    public static void Byte2RSAPublickeyBlob(byte[] publicKeyBlob, SmartCTCAPI.RSAPUBLICKEYBLOB[] blobKey)
    {
			blobKey[0] = new SmartCTCAPI.RSAPUBLICKEYBLOB();
			int pos = 0;
			blobKey[0].AlgID = byteToInt(publicKeyBlob);
			pos += 4;

			byte[] temp = new byte[4];
			System.arraycopy(publicKeyBlob,pos,temp,0,4);
			blobKey[0].BitLen = byteToInt(temp);
			pos += 4;

			blobKey[0].Modulus = new byte[256];
			blobKey[0].PublicExponent = new byte[4];
			
			System.arraycopy(publicKeyBlob,pos,blobKey[0].Modulus,0,256);
			pos += 256;
			System.arraycopy(publicKeyBlob,pos,blobKey[0].PublicExponent,0,4);
    }
    
    /**
     * Imports a key pair already wrapped elsewhere. wappedSymKey holds 64 bytes of X, 64 of Y, 32
     * of HASH, a 4-byte little-endian CipherLen and then CipherLen cipher bytes, so CipherLen 16
     * means 180 bytes. cryptPubKey uses the 132-byte public key layout.
     */
    public static long ImportWrappedECCKeyPair(long hContainer,
			long symAlg, byte[] wappedSymKey, byte[] encryptedPriKey,byte[] cryptPubKey) {
		int pos = 0;
		SmartCTCAPI.ECCCIPHERBLOB cipherBlob = new SmartCTCAPI.ECCCIPHERBLOB();
		cipherBlob.XCoordinate = new byte[64];
		System.arraycopy(wappedSymKey, pos, cipherBlob.XCoordinate, 0, 64);
		pos += 64;
		cipherBlob.YCoordinate = new byte[64];
		System.arraycopy(wappedSymKey, pos, cipherBlob.YCoordinate, 0, 64);
		pos += 64;
		cipherBlob.HASH = new byte[32];
		System.arraycopy(wappedSymKey, pos, cipherBlob.HASH, 0, 32);
		pos += 32;
		
		byte[] temp = new byte[4];
		System.arraycopy(wappedSymKey, pos, temp, 0, 4);
		pos += 4;
		
		// CipherLen is read from the bytes just before the cipher and then sizes the copy, so a
		// wrong length field shifts or overruns the read.
		cipherBlob.CipherLen = byteToInt(temp);

		cipherBlob.Cipher = new byte[(int)cipherBlob.CipherLen];
		System.arraycopy(wappedSymKey, pos, cipherBlob.Cipher, 0,(int) cipherBlob.CipherLen);
		
		SmartCTCAPI.ECCPUBLICKEYBLOB blobKey = new SmartCTCAPI.ECCPUBLICKEYBLOB();
		
		Byte2ECCPublickeyBlob(cryptPubKey,blobKey);
		// The envelope records version 1, the caller's symmetric algorithm and 128 key bits, and
		// carries encryptedPriKey as given.
		SmartCTCAPI.ENVELOPEDKEYBLOB envelopedKey = new SmartCTCAPI.ENVELOPEDKEYBLOB();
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
    
    /**
     * Builds an ECC key envelope on the phone. The container's signing public key SM2-encrypts a
     * random 16-byte key, that key encrypts the 64-byte private value on the device, and
     * everything is imported together. publickeyImport uses the 132-byte layout, and
     * privateKeyImport is a 4-byte BitLen followed by 64 key bytes.
     */
    public static long ImportECCKeyPair(long hDev, long hContainer,byte[] publickeyImport,byte[] privateKeyImport)
    {
		long rv = 0;
		long[] lenBlob = new long[2];
		// Two-call export as in ImportRSAKeyPair: a null buffer first for the size, then the real
		// blob.
		rv = smartapi.SKF_ExportPublicKey(hContainer, true, null, lenBlob);
		if (rv != 0)
			return rv;
		byte[] bPublicKeyBlob = new byte[(int) lenBlob[0]];
		
		rv = smartapi.SKF_ExportPublicKey(hContainer, true, bPublicKeyBlob, lenBlob);
		if (rv != 0)
			return rv;
		SmartCTCAPI.ECCPUBLICKEYBLOB blobKey = new SmartCTCAPI.ECCPUBLICKEYBLOB();
		Byte2ECCPublickeyBlob(bPublicKeyBlob, blobKey);
		// pick up 128 bit symmetric key
		byte[] symKey = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(symKey);

		// Encrypt Wrapped Key with ECC
		SmartCTCAPI.ECCCIPHERBLOB Ecc_cipherBlob = new SmartCTCAPI.ECCCIPHERBLOB();

		// Wraps symKey for the envelope; the same bytes are loaded below as the session key.
		rv = smartapi.SKF_ExtECCEncrypt(hDev, blobKey, symKey, symKey.length, Ecc_cipherBlob);
		Log.e("smart--SKF_ExtECCEncrypt", Long.toHexString(rv));
		if (rv != 0)
			return rv;

		// setSymmKey
		long[] hImportSessionKey = new long[2];
		// The algorithm id here has to match envelopedKey.ulSymmAlgID below, or the device would
		// decrypt the private key with a different cipher.
		rv = smartapi.SKF_SetSymmKey(hDev, symKey, 0x00000401, hImportSessionKey);
		Log.e("smart--SKF_SetSymmKey", Long.toHexString(rv));
		if (rv != 0)
			return rv;

		SmartCTCAPI.BLOCKCIPHERPARAM EncryptParam = new SmartCTCAPI.BLOCKCIPHERPARAM();
		EncryptParam.PaddingType = 1;
		long rv2 = smartapi.SKF_EncryptInit(hImportSessionKey[0], EncryptParam);
		Log.e("smart--SKF_EncryptInit", Long.toHexString(rv2));
		if (rv2 != 0)
			return rv2;

		byte[] cipherPrv = new byte[1024];
		long[] ulcipherPrv = new long[2];
		ulcipherPrv[0] = cipherPrv.length;

		SmartCTCAPI.ECCPRIVATEKEYBLOB priBlob = new SmartCTCAPI.ECCPRIVATEKEYBLOB();
		// Only the 64 bytes after the 4-byte header are encrypted; the BitLen read here is stored
		// in priBlob but not used in the envelope.
		priBlob.BitLen = byteToInt(privateKeyImport);
		priBlob.PrivateKey = new byte[64];
		System.arraycopy(privateKeyImport, 4, priBlob.PrivateKey, 0, 64);
		long rv3 = smartapi.SKF_Encrypt(hImportSessionKey[0], priBlob.PrivateKey,priBlob.PrivateKey.length, cipherPrv, ulcipherPrv);
		Log.e("smart--SKF_Encrypt", Long.toHexString(rv3));
		if (rv3 != 0)
			return rv3;

		SmartCTCAPI.ECCPUBLICKEYBLOB blobKeyImport = new SmartCTCAPI.ECCPUBLICKEYBLOB();
		
		Byte2ECCPublickeyBlob(publickeyImport,blobKeyImport);
		SmartCTCAPI.ENVELOPEDKEYBLOB envelopedKey = new SmartCTCAPI.ENVELOPEDKEYBLOB();
		envelopedKey.Version = 1;
		envelopedKey.ulSymmAlgID = 0x00000401;
		envelopedKey.ulBits = 128;
		// Trims the 1024-byte ciphertext buffer to the length SKF_Encrypt reported.
		envelopedKey.cbEncryptedPriKey = new byte[(int) ulcipherPrv[0]];
		System.arraycopy(cipherPrv, 0, envelopedKey.cbEncryptedPriKey, 0,
				(int) ulcipherPrv[0]);
		envelopedKey.PubKey = blobKeyImport;
		envelopedKey.ECCCipherBlob = Ecc_cipherBlob;

		// The envelope pairs the wrapped key, the encrypted private key and the public key being
		// imported, not the container's exported key.
		long rv4 = smartapi.SKF_ImportECCKeyPair(hContainer, envelopedKey);
        Log.d("smart--SKF_ImportECCKeyPair",Long.toHexString(rv4));
		return rv4;

    }
    
    /**
     * Reads at least 132 bytes: a little-endian BitLen in bytes 0 to 3, X in bytes 4 to 67 and Y
     * in bytes 68 to 131. Both coordinates are always 64 bytes, whatever BitLen says.
     */
    public static void Byte2ECCPublickeyBlob(byte[] bPublicKeyBlob, SmartCTCAPI.ECCPUBLICKEYBLOB blobKey)
    {
    	blobKey.BitLen = byteToInt(bPublicKeyBlob);
		int i = (int) (blobKey.BitLen / 8);
		blobKey.XCoordinate = new byte[64];
		blobKey.YCoordinate = new byte[64];
		System.arraycopy(bPublicKeyBlob, 4, blobKey.XCoordinate, 0, 64);
		System.arraycopy(bPublicKeyBlob, 4 + 64, blobKey.YCoordinate, 0, 64);
    }
    
    /**
     * The new container's handle comes back in phContainer[0].
     */
    public static long CreateContainer(long hApp, String containerName, long[] phContainer)
    {
    	long rv = smartapi.SKF_CreateContainer(hApp, containerName.getBytes(), phContainer);
    	Log.d("smart--SKF_CreateContainer",Long.toHexString(rv));
		return rv;
    }
    
    /**
     * Deletes by name, so an open handle to that container is not needed.
     */
    public static long DeleteContainer(long hApp, String containerName)
    {
    	long rv = smartapi.SKF_DeleteContainer(hApp, containerName.getBytes());
    	Log.d("smart--SKF_DeleteContainer",Long.toHexString(rv));
		return rv;
    }
    
    /**
     * Resets the user PIN using the administrator PIN derived from the serial number: it verifies
     * that PIN (type 0), then unblocks with initUserPassword as the new user PIN. It returns the
     * first failing code, or the unblock result.
     */
    public static long initPassword(long hApp, byte[] seriesNo ,String initUserPassword)
    {
		SHA1Digest sha1 = new SHA1Digest();
		sha1.update(seriesNo, 0, seriesNo.length);
		int len = sha1.getDigestSize();
		byte[] hash = new byte[len];
		sha1.doFinal(hash, 0);
		byte[] b64hash  =  Base64.encode(hash);
		byte[] soPin  = new byte[6];
		// SHA-1 gives 20 bytes, which Base64 turns into 28 characters, so soPin is characters 22
		// to 27, the last of them the '=' padding; Format derives its administrator PIN in the
		// same way, so both must stay in step.
		System.arraycopy(b64hash,b64hash.length-6, soPin, 0,soPin.length);
    	
    	long [] pulRetryCount = new long[1];
    	// Stops before the unblock if the derived administrator PIN is rejected, and returns that
    	// code.
    	long rv = smartapi.SKF_VerifyPIN(hApp, 0, soPin, pulRetryCount);
    	if(rv != 0)
		{
    		return rv;
		}		
    	long rv1 = smartapi.SKF_UnblockPIN(hApp, soPin, initUserPassword.getBytes(), pulRetryCount);
    	return rv1;
    	    	
    }
    
    /**
     * Erases and recreates the application. The device is first authenticated with a key derived
     * from the serial number, then appName is deleted and created again, and its handle is
     * returned in hApp[0]. Each step returns its own code on failure, so if the delete fails no
     * application is created.
     */
    public static long Format(long hDev, byte[] appName,long[] hApp , String label, byte[] serialNumber, long ulAlgId)
    {
	    //重新创建应用目录
	    //应用目录的管理员口令取设备序列号SHA1哈希值Base64编码的后6个字节，用户口令设置为"123456"
	     
    	SHA1Digest sha1 = new SHA1Digest();
    	sha1.update(serialNumber, 0, serialNumber.length);
    	int len = sha1.getDigestSize();
    	byte[] hash = new byte[len];
    	sha1.doFinal(hash, 0);
    	byte[] b64hash  =  Base64.encode(hash);
    	byte[] soPin  = new byte[6];
    	System.arraycopy(b64hash,b64hash.length-6, soPin, 0,soPin.length);

		//生成对称密钥，其算法id和参数由用户输入指定
		//填充模式为0（不填充）
		byte[] bAuthCode = new byte[16];
		// The device-auth key is the first 16 characters of the same Base64 text that supplies
		// soPin.
		System.arraycopy(b64hash,0,bAuthCode, 0, bAuthCode.length);
		byte[] ucRandom = new byte[16];
		long[] hImportSessionKey = new long[2];
		SmartCTCAPI.BLOCKCIPHERPARAM EncryptParam = new SmartCTCAPI.BLOCKCIPHERPARAM();
		
		byte[] ucDevauth = new byte[16];
		long [] ulDevAuth = new long[2];
		ulDevAuth[0] = 16;

		// Only 8 random bytes are requested into the 16-byte array, so bytes 8 to 15 stay zero,
		// and all 16 are encrypted below.
		long rv = smartapi.SKF_GenRandom(hDev, ucRandom, 8);
		Log.e("smart--SKF_GenRandom", Long.toHexString(rv));
		if (rv != 0)
			return rv;
		
		long rv1 = smartapi.SKF_SetSymmKey(hDev, bAuthCode, ulAlgId, hImportSessionKey);
		Log.e("smart--SKF_SetSymmKey", Long.toHexString(rv1));
		if (rv1 != 0)
		{
			return rv1;

		}

		EncryptParam.PaddingType = 0;
		rv1 = smartapi.SKF_EncryptInit(hImportSessionKey[0], EncryptParam);
		Log.e("smart--SKF_EncryptInit", Long.toHexString(rv1));
		if (rv1 != 0)
			return rv1;
		// ulDevAuth[0] starts at 16 as the output capacity and holds the ciphertext length
		// afterwards, which SKF_DevAuth uses.
		rv1 = smartapi.SKF_Encrypt(hImportSessionKey[0], ucRandom, 16, ucDevauth, ulDevAuth);
		Log.e("smart--SKF_Encrypt", Long.toHexString(rv1));
		if (rv1 != 0)
			return rv1;
		
		rv1 = smartapi.SKF_DevAuth(hDev, ucDevauth, ulDevAuth[0]);
		Log.e("smart--SKF_DevAuth", Long.toHexString(rv1));
		if (rv1 != 0)
			return rv1;

		// Deleting needs the device authentication above, which is why the steps run in this
		// order.
		long rv2 = smartapi.SKF_DeleteApplication(hDev, appName);
		Log.e("smart--SKF_DeleteApplication",Long.toHexString(rv2));
		if(rv2 != 0)
		{
			return rv2;
		}
		
		// The derived 6-byte soPin becomes the new administrator PIN, so initPassword can later
		// recompute it from the same serial number.
		long rv3 = smartapi.SKF_CreateApplication(hDev, appName, soPin,6,"123456".getBytes(), 10, 0x10, hApp);
		Log.e("smart--SKF_CreateApplication",Long.toHexString(rv3));
		if(rv3 != 0)
		{
			return rv3;
		}

		return rv3;
    }

}
