/*
 * Gives an app one facade over the fingerprint reader, the ID card reader, their power switches
 * and a local person database. The constructor sets everything up in order: it copies bundled
 * assets to storage, powers the fingerprint module, creates the card reader only when asked, then
 * picks a FingerDevice for the type in fptype, probing USB when that type is 0. Nearly every
 * public method then forwards to one helper and returns 0, false, null or an empty string when
 * that helper was not created. The helper fields are assigned only in the constructor.
 */
package com.garvarel.interfacelib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import android_serialport_api.sample.IDCard;

import com.database.FingerDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;

public class ZAZ_api {
	public int FPtype = 0;

	private static final int FP_TYPE_1 = 1;
	private static final int FP_TYPE_2 = 2;
	private static final int FP_TYPE_3 = 3;
	private static final int FP_TYPE_4 = 4;
	private static final int FP_TYPE_5 = 5;
	private static final int FP_TYPE_6 = 6;
	private static final int FP_TYPE_7 = 7;

	/**
	 * POWER_ON is the value written to a switch file to turn it on; the off calls in this class
	 * pass a literal 0 instead.
	 */
	private static final int POWER_ON = 1;
	private static final int POWER_OFF = 2;

	/**
	 * These fields are left null when no helper applies: fingerDevice for an unknown type,
	 * idCardDevice unless sfztype is 1, and database for types 3, 5 and unknown types.
	 */
	private FingerDevice fingerDevice = null;
	private IdCardDevice idCardDevice = null;
	private PowerControl powerControl = null;
	private FingerDatabase database = null;

	/**
	 * fptype is an in-out one-element array. A caller passing 0 may get back 3 or 4 from the USB
	 * probe, and the type is read only after that. An sfztype of 1 enables the ID card reader; any
	 * other value leaves it null.
	 */
	public ZAZ_api(Activity ACss, int[] fptype,int sfztype) {
		Init_data(ACss);

		// 控制指纹电源
		powerControl = new PowerControl();
		// Power is switched on before checkfp runs, so the module has been turned on by the time
		// lsusb is run.
		powerControl.setFingerPower(POWER_ON);

		if (sfztype == 1) {
			idCardDevice = new IdCardDevice();
		} else {
			idCardDevice = null;
		}

		// The existence check uses this fixed path, not PowerControl.DIR, so the zhwpower.dir
		// setting does not change whether probing happens.
		File fundFile = new File("/sys/zhwpower/zhw_power_finger");
		// A probe that finds neither module keeps 0, which reaches the default branch and leaves
		// fingerDevice null. For example, if checkfp's second match succeeds, fptype[0] becomes 4
		// and case 4 builds an SfzDevice plus a FingerDatabase.
		if (fptype[0]==0 && fundFile.exists() == true) {
			// 查找指纹类型
			String fpstr = checkfp();
			Log.e("ZAZ_api", "in ZAZ_api ok");
			if (fpstr.equals("核验指纹"))
				fptype[0] = FP_TYPE_4;
			else if (fpstr.equals("LD8220指纹"))
				fptype[0] = FP_TYPE_3;
		}
		Log.e("fptype[0]", " 当前指纹类型选择：" + fptype[0]);
		// Each case that passes a number to its device constructor passes its own type. So types
		// 4, 6 and 7 share SfzDevice, and types 3 and 5 share FingerprintDeviceImpl, differing
		// only by that number.
		switch (fptype[0]) {
		case FP_TYPE_1:
			Log.e("fptype", "指纹类型:ID-10000");
			fingerDevice = new IdFingerDevice(ACss);
			database = new FingerDatabase(ACss);
			break;
		case FP_TYPE_2:
			Log.e("fptype", "指纹类型:MB-10000");
			fingerDevice = new StubFingerDevice();
			database = new FingerDatabase(ACss);
			break;
		case FP_TYPE_3:
			Log.e("fptype", "指纹类型:MB-1000");
			fingerDevice = new FingerprintDeviceImpl(ACss, FP_TYPE_3);
			break;
		case FP_TYPE_4:
			Log.e("fptype", "指纹类型:ID-SFZI");
			fingerDevice = new SfzDevice(ACss, FP_TYPE_4);
			database = new FingerDatabase(ACss);
			break;
		case FP_TYPE_5:
			Log.e("fptype", "指纹类型:MB-1000");
			fingerDevice = new FingerprintDeviceImpl(ACss, FP_TYPE_5);
			break;
		case FP_TYPE_6:
			Log.e("fptype", "指纹类型:ID-SFZJ");
			fingerDevice = new SfzDevice(ACss, FP_TYPE_6);
			database = new FingerDatabase(ACss);
			break;
		case FP_TYPE_7:
			Log.e("fptype", "指纹类型:ID-ID_LAPG");
			fingerDevice = new SfzDevice(ACss, FP_TYPE_7);
			database = new FingerDatabase(ACss);
			break;
		default:
			fingerDevice = null;
			break;
		}
	}

	/**
	 * Every branch sets the same /mnt/sdcard/ path, so the mounted check never changes the result.
	 */
	public String getSDPath() {
		boolean Value;
		String sdDir;

		Log.e("Environment.MEDIA_MOUNTED", " mounted");
		sdDir = "/mnt/sdcard/";
		Value = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (!Value) {
			sdDir = "/mnt/sdcard/";
		} else {
			sdDir = "/mnt/sdcard/";
		}
		return sdDir; // 获取跟目录
	}

	/**
	 * This runs first in the constructor, so the library, license and database files are in place
	 * before any device or FingerDatabase is created. The trailing slash from getSDPath gives
	 * paths like /mnt/sdcard//wltlib, which File treats as /mnt/sdcard/wltlib.
	 */
	public void Init_data(Activity sContext) {
		String sss = getSDPath();
		copyAssetFile(sss + "/wltlib", "base.dat", sContext);
		copyAssetFile(sss + "/wltlib", "license.lic", sContext);
		copyAssetFile(sss + "/ZAZDB", "info.txt", sContext);
		copyAssetFile(sss + "/ZAZDB", "infochar.txt", sContext);
		copyAssetFile(sss + "/ZAZDB", "infofp.txt", sContext);
		copyAssetFile(sss + "/ZAZDB", "LDDATA.db", sContext);
		copyAssetFile(sss + "/ZAZDB", "mengban258288.png", sContext);
		copyAssetFile(sss + "/ZAZDB", "mengban258360.png", sContext);
		copyAssetFile(sss + "/ZAZDB", "mengbandefalut.png", sContext);
		copyAssetFile(sss + "/ZAZDB", "mengbannull.png", sContext);
	}

	/**
	 * Polls the lsusb output for about 1.5 s. It returns one of two module labels, or the default
	 * error label when neither descriptor appears; the constructor maps the two labels to types 3
	 * and 4.
	 */
	public String checkfp() {
		String getSTR = "指纹异常";

		boolean getisok = false;
		long startTime = System.currentTimeMillis();
		long currentTimeMillis = System.currentTimeMillis();
		while (false == getisok) {
			try {
				// Elapsed time is taken after each attempt and before the 200 ms sleep, so this
				// check lags the clock by that sleep. The total can pass 1.5 s by one sleep plus
				// one lsusb run.
				if (currentTimeMillis - startTime > 1500){ //1.5S 超时
					break;
				}
				String DEVICES = "lsusb";
				Process process = null;
				process = Runtime.getRuntime().exec(DEVICES); // 获取设备信息

				BufferedReader in = new BufferedReader(new InputStreamReader(
						process.getInputStream()));
				try {
				String line = null;
				while ((line = in.readLine()) != null) {
					String shortInfo = null;
					shortInfo = line.trim();
					// Keeps the 29 characters after the first colon: a line whose first colon is
					// at index 18 gives substring(19, 48). A line without a colon gives
					// substring(0, 29). A shorter line throws, the outer catch swallows it, and
					// that attempt ends without reading later lines.
					shortInfo = shortInfo.substring(
							shortInfo.indexOf(":") + 1,
							shortInfo.indexOf(":") + 30);
					Log.e("查找USB设备", shortInfo);
					// The first descriptor is checked before the second on each line. The break
					// stops reading this listing, and getisok then ends the outer loop without
					// sleeping.
					if (shortInfo.contains("0483:5720 BR Micro")) {
						getisok = true;
						getSTR = "LD8220指纹";
						break;
					} else if (shortInfo.contains("0483:5720 STMicro")) {
						getisok = true;
						getSTR = "核验指纹";
						break;
					}
				}
				} finally {
					in.close();
					process.destroy();
				}
			} catch (Exception e) {
			}
			currentTimeMillis = System.currentTimeMillis();
			Log.e("TAG", "  " + (currentTimeMillis - startTime) + " ms");
			if (false == getisok) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException localInterruptedException) {
				}
			}
		}
		return getSTR;
	}

	public String ZAZ_Version() {
		String i = "";
		i = fingerDevice.getVersion();
		return i;
	}

	public String LIB_Version() {
		String i = "";
		i = "Version 7.7(2015.05.13)";
		return i;
	}

	/* 身份证电源 */
	/*
	 * 函数:int card_power_on() 功能描述：打开身份证设备电源
	 */
	public int card_power_on() {
		if (powerControl == null) {
			return 0;
		} else {
			// Passes on PowerControl's result: 1 when the value was written or the switch file is
			// missing, 0 on an I/O error.
			return powerControl.setCardPower(POWER_ON);
		}

	}

	/*
	 * 函数:int card_power_off() 功能描述：关闭读证卡电源
	 */
	public int card_power_off() {
		if (powerControl == null) {
			return 0;
		} else {
			return powerControl.setCardPower(0);
		}

	}

	/*
	 * 函数:int finger_power_on() 功能描述：打开指纹设备电源
	 */
	public int finger_power_on() {
		if (powerControl == null) {
			return 0;
		} else {
			return powerControl.setFingerPower(POWER_ON);
		}

	}

	/*
	 * 函数:int finger_power_off() 功能描述：关闭指纹设备电源
	 */
	public int finger_power_off() {
		if (powerControl == null) {
			return 0;
		} else {
			return powerControl.setFingerPower(0);
		}
	}

	/*
	 * 函数:int usart_power_on() 功能描述：打开串口设备电源
	 */
	public int usart_power_on() {
		if (powerControl == null) {
			return 0;
		} else {
			return powerControl.setUsartPower(POWER_ON);
		}
	}

	/*
	 * 函数:int usart_power_off() 功能描述：关闭串口设备电源
	 */
	public int usart_power_off() {
		if (powerControl == null) {
			return 0;
		} else {
			return powerControl.setUsartPower(0);
		}

	}

	/*
	 * 函数:int hubrest_on() 功能描述：打开HUB的复位脚电源
	 */
	public int hubrest_on() {
		if (powerControl == null) {
			return 0;
		} else {
			return powerControl.setHubrestPower(POWER_ON);
		}
	}

	/*
	 * 函数:int hubrest_off() 功能描述：关闭HUB的复位脚电源
	 */
	public int hubrest_off() {
		if (powerControl == null) {
			return 0;
		} else {
			return powerControl.setHubrestPower(0);
		}

	}

	/* 身份证设备 */
	/*
	 * 函数:boolean InitIDCardDevice() 功能描述：打开读卡电源并初始化身份证设备
	 */
	public boolean InitIDCardDevice(Object cardspi) {
		// Needs idCardDevice, which exists only when the constructor got sfztype 1. Card power is
		// written before initDevice is called, and the cardspi argument is not read.
		powerControl.setCardPower(POWER_ON);
		return idCardDevice.initDevice();
	}

	/*
	 * 函数:boolean CloseIDCardDevice() 功能描述：关闭读卡电源
	 */
	public boolean CloseIDCardDevice(Object cardspi) {
		// Returns true once the off value is written, whatever setCardPower reported; idCardDevice
		// itself is not told to close.
		if (idCardDevice == null) {
			return false;
		} else {

			powerControl.setCardPower(0);
			return true;
		}

	}

	/*
	 * 函数:IDCard ReadCard() 出参：身份证或居住证信息 功能描述：身份证或居住证读卡
	 */
	public IDCard ReadCard() {
		if (idCardDevice == null) {
			return null;
		} else {
			return idCardDevice.ReadCard();
		}

	}

	/*
	 * 无身份证设备时返回空字符串，否则返回 null
	 */
	public String getIDbaseyinan() {
		if (idCardDevice == null) {
			return "";
		} else {
			return null;
	    }
		
	}

	/*
	 * 函数:Bitmap getPhotoBmp() 出参：身份证或居住证照片 功能描述：返回身份证或居住证照片
	 */
	public Bitmap getPhotoBmp() {
		if (idCardDevice == null)
			return null;
		else
			return idCardDevice.getPhotoBmp();
	}

	/*
	 * 函数:boolean FindIDCard() 出参：true:找到卡 false:未找到卡 功能描述：寻卡指令
	 */
	public boolean FindIDCard() {
		if (idCardDevice == null)
			return false;
		else
			return idCardDevice.FindIDCard();
	}

	/*
	 * 函数:boolean SelectCard() 功能描述：选卡指令
	 */
	public boolean SelectCard() {
		if (idCardDevice == null)
			return false;
		else
			return idCardDevice.SelectCard();
	}

	/*
	 * 函数:IDCard readCard() 出参：身份证信息 功能描述：读卡，获取身份证或居住证信息
	 */
	public IDCard readCard() {
		if (idCardDevice == null)
			return null;
		else
			return idCardDevice.readCard();
	}

	public int getIDbaseshenzhen(byte[] strbmphoto) {
		if (idCardDevice == null)
			return -1;
		else
			return idCardDevice.getIDbaseshenzhen(strbmphoto);
	}
	/*
	 * 函数:boolean lowreadmode() 功能描述：设置读证器读取模式
	 */

	public boolean lowreadmode() {
		if (idCardDevice == null)
			return false;
		else
			return idCardDevice.lowreadmode();
	}

	public String Softmodulenumber() {
		if (idCardDevice == null)
			return "";
		else
			return idCardDevice.Softmodulenumber();
	}

	/*
	 * 函数:String Read_SFZ_PHYIDNumber() 功能描述：读取非接触式身份证或居住证的PHYID
	 */
	public String Read_SFZ_PHYIDNumber() {
		
			// Like Read_ICSFZ_PHYIDNumber below, this calls idCardDevice directly, so it needs the
			// reader that exists only for sfztype 1.
			return idCardDevice.Read_SFZ_PHYIDNumber();
	}

	/*
	 * 函数:String Read_ICSFZ_PHYIDNumber() 功能描述：读取接触式或非接触式身份证或居住证的PHYID
	 */
	public String Read_ICSFZ_PHYIDNumber() {
		
			return idCardDevice.Read_ICSFZ_PHYIDNumber();
	}



	/* 指纹设备 */

	/*
	 * 函数:boolean Init_Fp() 功能描述：打开指纹电源并初始化指纹设备
	 */
	public boolean Init_Fp() {
		// Finger power is switched on even when fingerDevice is null, and always before the
		// device's own Init_Fp runs.
		powerControl.setFingerPower(POWER_ON);
		Log.e("Init_Fp", "Init_Fp start");
		if (fingerDevice == null) {
			Log.e("Init_Fp", "Init_Fp  异常");
			return false;
		} else {
			Log.e("Init_Fp", "Init_Fp ok");
			return fingerDevice.Init_Fp();
		}
	}

	/*
	 * 函数:boolean UnInit_Fp() 功能描述：结束初始化,关闭指纹设备电源
	 */
	public boolean UnInit_Fp() {
		// The device is uninitialised before its power is cut. The result is true whenever
		// powerControl exists, whatever fingerDevice.UnInit_Fp returned.
		if (powerControl == null) {
			return false;
		}
		if (fingerDevice != null){
			fingerDevice.UnInit_Fp();
		}
			
		powerControl.setFingerPower(0);
		return true;
		
	}

	/*
	 * 函数:boolean IsFingerPress() 功能描述:检测是否有手指按下
	 */
	public boolean IsFingerPress() {
		if (fingerDevice == null) {
			return false;
		} else {
			return fingerDevice.IsFingerPress();
		}
	}

	/*
	 * 函数:int UpFpimage() 出参:m_binImage:图像数据 w_nWidth:宽度 w_nHeight:高度 功能描述:上传指纹图像
	 */
	public int UpFpimage(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight) {
		if (fingerDevice == null) {
			return 0;
		} else {
			return fingerDevice.UpFpimage(m_binImage, w_nWidth, w_nHeight);
		}
	}

	public int ImageQuality(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight) {
		if (fingerDevice == null) {
			return 0;
		} else {
			return fingerDevice.ImageQuality(m_binImage, w_nWidth, w_nHeight);
		}
	}

	public void showimg(byte[] m_binImage, int[] w_nWidth, int[] w_nHeight,
			Bitmap[] image) {
		if (fingerDevice == null) {
			return;
		} else {
			fingerDevice.showimg(m_binImage, w_nWidth, w_nHeight, image);
		}
	}

	/*
	 * 函数:int CreateTemplate() 入口参数：m_binImage：图像的数据 w_nWidth:宽度 w_nHeight:高度 p_pTemplate:模板
	 * 功能描述:获取指定图像、宽度、高度的指纹模板数据
	 */
	public int CreateTemplate(byte[] m_binImage, int w_nWidth, int w_nHeight,
			byte[] p_pTemplate) {
		if (fingerDevice == null) {
			return 0;
		} else {
			return fingerDevice.CreateTemplate(m_binImage, w_nWidth, w_nHeight,
					p_pTemplate);
		}
	}

	/*
	 * 函数:int Match() 入口参数：w_pTemplateA 模板数据A w_pTemplateB 模板数据B 出参:w_resore 相似值
	 * 功能描述:获取两枚指纹模板数据的相似度
	 */
	public int Match(byte[] w_pTemplateA, byte[] w_pTemplateB, int[] w_resore) {
		if (fingerDevice == null) {
			return 0;
		} else {
			return fingerDevice.Match(w_pTemplateA, w_pTemplateB, w_resore);
		}
	}

	/*
	 * 函数:int ImgMatch() 入口参数：m_binImage 图像数据 p_pTemplate 模板数据 出参:resore 相似值
	 * 功能描述:指纹图像数据与模板比较相似度
	 */
	public int ImgMatch(byte[] m_binImage, byte[] p_pTemplate, int[] resore) {
		if (fingerDevice == null) {
			return 0;
		} else {
			return fingerDevice.ImgMatch(m_binImage, p_pTemplate, resore);
		}
	}

	/*
	 * 函数:Search() 入口参数：MatchTemplate 匹配模板数据 出参:p_pValidInfo
	 * 有效标识数据 p_pnMatchedID1 匹配的ID 功能描述:搜索指纹库（两个 Object 参数未使用）
	 */
	public int Search(byte[] MatchTemplate, Object totalCount,
			Object p_pnMatchedID, int[] p_pValidInfo, int[] p_pnMatchedID1) {
		if (fingerDevice == null) {
			return 0;
		} else {
			return fingerDevice.searchFp(MatchTemplate, p_pValidInfo,
					p_pnMatchedID1);
		}
	}

	/*
	 * 函数:GetFBdata() 入口参数:指纹库数据 出参:fpcount erollcount empty
	 * 功能描述:获取当前指纹库数据信息
	 */
	public int GetFBdata(byte[] gMBIndex, int[] fpcount, int[] erollcount,
			int[] empty) {
		if (fingerDevice == null) {
			return 0;
		} else {
			return fingerDevice.GetFBdata(gMBIndex, fpcount, erollcount,
					empty);
		}
	}

	/*
	 * 函数:SaveFP() 入口参数:TemplateA 第一枚模板数据 TemplateB 第二枚模板数据
	 * 功能描述:保存指纹模板数据（status 参数未使用）
	 */
	public int SaveFP(byte[] TemplateA, byte[] TemplateB, int[] status,
			int[] p_nMatchCount, int[] p_pValidInfo) {
		if (fingerDevice == null) {
			return 0;
		} else {
			return fingerDevice.saveFp(TemplateA, TemplateB, p_nMatchCount,
					p_pValidInfo);
		}
	}

	/*
	 * 函数:DelFp() 入口参数:Fpid 指纹ID 功能描述:删除指定ID的指纹数据
	 */
	public int DelFp(int Fpid) {
		if (fingerDevice == null) {
			return 0;
		} else {
			return fingerDevice.DelFp(Fpid);
		}
	}

	/*
	 * 函数:EmptyFp() 功能描述:删除指纹库全部数据
	 */
	public int EmptyFp() {
		if (fingerDevice == null) {
			return 0;
		} else {
			return fingerDevice.EmptyFp();
		}
	}

	/*
	 * 函数:ReadParameters() 出参:返回参数值 功能描述:读取指纹模块参数
	 */
	public String ReadParameters() {
		if (fingerDevice == null) {
			return "";
		} else {
			return fingerDevice.ReadParameters();
		}

	}

	/* 数据库操作 */
	/*
	 * 函数:DB_Add_user() 入口参数：fp:指纹模板数据 finger:名称 lifeend:有效期-止
	 * lifebegin:有效期-起 grantdept: 签发机关 idcardno: 身份证号码 address:地址 birthday: 出生日期
	 * nation: 民族 sex: 性别 name: 姓名 功能描述:根据参数进行数据库添加
	 */
	public int DB_Add_user(String fp, String finger, String lifeend,
			String lifebegin, String grantdept, String idcardno,
			String address, String birthday, String nation, String sex,
			String name) {
		// Only types 1, 2, 4, 6 and 7 create a database, so for 3 and 5 this returns 0 without
		// storing anything.
		if (database == null) {
			return 0;
		} else {
			return database.DB_Add_user(fp, finger, lifeend, lifebegin,
					grantdept, idcardno, address, birthday, nation, sex, name);
		}
	}

	/*
	 * 函数:DB_Find_User() 入口参数：name: 姓名 功能描述:查找人员信息
	 */
	public boolean DB_Find_User(String name) {
		if (database == null) {
			return false;
		} else {
			return database.DB_Find_User(name);
		}
	}

	/*
	 * 函数:DB_Dll_User() 入口参数：name: 姓名 功能描述:删除人员信息
	 */
	public boolean DB_Dll_User(String name) {
		if (database == null) {
			return false;
		} else {
			return database.DB_Dll_User(name);
		}
	}

	/*
	 * 函数:DB_DLLALL_User() 功能描述:删除全部人员信息
	 */
	public boolean DB_DLLALL_User() {
		if (database == null) {
			return false;
		} else {
			return database.DB_DLLALL_User();
		}
	}

	/*
	 * 函数:DB_Get_User() 入口参数：身份证信息类 功能描述:获取人员信息
	 */
	public void DB_Get_User(IDCard temp) {
		if (database == null) {
			return;
		} else {
			database.DB_Get_User(temp);
		}
	}

	/*
	 * 函数:Savephoto() 功能描述:保存图片
	 */
	public void Savephoto(String sfzID, Intent data, Bitmap[] usr_data_file) {
		// The photo is handled only when a database exists and external storage is mounted;
		// otherwise usr_data_file is not touched.
		if (database == null) {
			return;
		} else {
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) { // 检查SD卡是否可用
				// Takes the Bitmap stored under the "data" extra of the Intent and hands it back
				// through usr_data_file[0] before writing it.
				usr_data_file[0] = (Bitmap) data.getExtras().get("data");
				FileOutputStream fos = null;

				File dir = new File("/sdcard/ZAZDB/img/");
				dir.mkdirs();// 创建文件夹

				Date curDate = new Date(); // 获取当前时间
				// 设置照片名字
				String filepath = "/sdcard/ZAZDB/img/" + sfzID;
				try {
					fos = new FileOutputStream(filepath);
					// Saved as JPEG at quality 100. If the stream could not be opened, the bitmap
					// is still returned through usr_data_file but nothing is written.
					usr_data_file[0].compress(Bitmap.CompressFormat.JPEG, 100, fos);
				} catch (FileNotFoundException e) {
				} finally {
					try {
						if (fos != null) {
							fos.flush();
							fos.close();
						}
					} catch (IOException e) {
					}
				}
			} else
				Log.v("TestFile",
						"SD card is not avaiable/writeable right now.");
		}

	}

	/**
	 * Copies one bundled asset to tarPath/sFile only when that file does not exist yet, so copies
	 * already on storage are never replaced. Every IOException, including one from a missing
	 * asset, ends the copy silently.
	 */
	private static void copyAssetFile(String tarPath, String sFile,
			Activity sContext) {
		File mWorkingPath = new File(tarPath);
		// if this directory does not exists, make one.
		if (!mWorkingPath.exists()) {
			// A failed mkdirs is only logged; the FileOutputStream below then fails, and its
			// exception is swallowed.
			if (!mWorkingPath.mkdirs()) {
				Log.e("--CopyAssets--", "cannot create directory.");
			}
		}

		File outFile;

		try {
			outFile = new File(mWorkingPath, sFile);

			if (!outFile.exists()) {
				Log.d("zhw", "zhw file creat :  " + sFile);
				InputStream in = sContext.getAssets().open(sFile);
				OutputStream out = null;
				// done becomes true only after the full copy and close. Otherwise the finally
				// block deletes the partial file, so the next start retries the copy instead of
				// skipping a truncated file.
				boolean done = false;
				try {
					out = new FileOutputStream(outFile);

					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					// read returns -1 at the end of the asset, which ends the loop. Each write
					// copies at most 1024 bytes, for example 1024, 1024 and 452 for a 2500-byte
					// asset read in full buffers.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					out.close();
					done = true;
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} finally {
						if (!done) {
							outFile.delete();
						}
						in.close();
					}
				}
			}
		} catch (IOException e) {
		}

	}

}
