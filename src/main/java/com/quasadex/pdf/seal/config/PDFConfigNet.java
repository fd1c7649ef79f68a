/*
 * Implements the seal configuration interface over two stores: device settings kept through
 * ConfigManager as strings under fixed keys, and a server map fetched by loadServerConfig. The
 * server governs the timestamp and time-on-seal settings. When its switch value is 2 the user may
 * customise them, and reads and writes go to the local store; otherwise reads use the server map
 * and the matching setters do nothing. loadServerConfig must succeed before any method that
 * touches the server map is called. Until then mServerConfigMap is null and those calls throw
 * NullPointerException.
 */
package com.quasadex.pdf.seal.config;

import android.content.Context;

import com.quasadex.base.ConfigManager;
import com.quasadex.base.server.ServerManager;
import com.quasadex.base.server.request.GetSealConfigRequest;
import com.quasadex.base.server.response.GetSealConfigResponse;
import com.quasadex.pdf.seal.IPDFConfig;
import com.quasadex.pdf.seal.PDFException;

import java.util.ArrayList;
import java.util.Map;

/**
 * PDF配置从网络读取
 */
public class PDFConfigNet implements IPDFConfig {
	private Context mContext;
	private ConfigManager mConfig = null;
	/**
	 * Server settings by key, assigned only by loadServerConfig.
	 */
	private Map<String, String> mServerConfigMap = null;
	
	public PDFConfigNet(Context context) {
		mContext = context;
		mConfig = new ConfigManager(context);
		
	}
	/** 
	 * 从服务器端加载配置文件
	 */
	@Override
	public void loadServerConfig() throws PDFException {
		// Requests the keys that the time-show, timestamp and seal-validity getters below read
		// from the server map.
		GetSealConfigRequest request = new GetSealConfigRequest();
		request.addItem("base.seal.showTime");
		request.addItem("base.seal.time.format");//时间显示格式值
		request.addItem("base.seal.time.position");//时间显示位置
		request.addItem("base.seal.time.fontName");//字体名称
		request.addItem("base.seal.time.color");//字体颜色
		request.addItem("base.seal.time.fontSize");//字体大小
		request.addItem("base.timeStamp.enable");
		request.addItem("base.timeStamp.url");
		request.addItem("seal.IsVerifyValidDate");
		try {
			// The server URL comes from the local store, so a new URL must be set before this call
			// for it to take effect. Any failure is wrapped in PDFException with code 3. If
			// getSealConfig throws, the previously loaded map is kept.
			ServerManager sManager = ServerManager.getManager(mContext, getSealServerURL());
			GetSealConfigResponse response = sManager.getSealConfig(request);
			mServerConfigMap = null;
			mServerConfigMap = response.getConfigMap();
		} catch (Exception e) {
			e.printStackTrace();
			throw new PDFException(3, e.getMessage());
		}
	}

	@Override
	public int getSignEnable() {
		// The int getters parse the stored string with Integer.parseInt, so a null or non-numeric
		// local value throws NumberFormatException instead of yielding a default.
		return Integer.parseInt(mConfig.getLocalKeyValue("android.seal.sign.enable"));
	}
	@Override
	public void setSignEnable(int enable) {
		mConfig.setLocalKeyValue("android.seal.sign.enable", "" + enable);
	}
	@Override
	public int getSignWidth() {
		String value = mConfig.getLocalKeyValue("android.seal.sign.width");
		return Integer.parseInt(value);
	}
	@Override
	public void setSignWidth(int width) {
		mConfig.setLocalKeyValue("android.seal.sign.width", "" + width);
	}
	@Override
	public int getSignColor() {
		String value = mConfig.getLocalKeyValue("android.seal.sign.color");
		return Integer.parseInt(value);
	}
	@Override
	public void setSignColor(int color) {
		mConfig.setLocalKeyValue("android.seal.sign.color", "" + color);
	}
	@Override
	public int[] getSignUseableColor() {
		String value = mConfig.getLocalKeyValue("android.seal.sign.useablecolor");
		ArrayList<Integer> arrResult = new ArrayList<>();
		// The stored form is hex colors, each followed by ';' as setSignUseableColor writes them.
		// The empty piece after the last ';' is skipped.
		String[] colors = value.split(";");
		for (String s: colors) {
			if (s.equals("")) continue;
			// Long.parseLong accepts eight-digit hex above 7fffffff, which Integer.parseInt would
			// reject, and the cast keeps the low 32 bits. OR-ing 0xff000000 then forces full
			// alpha, so both "ff0000" and "80ff0000" become 0xFFFF0000.
			arrResult.add(0xff000000 | (int)Long.parseLong(s.toUpperCase(), 16));
		}
		int[] result = new int[arrResult.size()];
		for (int i = 0; i < arrResult.size(); i++) {
			result[i] = arrResult.get(i);
		}
		return result;
	}
	@Override
	public void setSignUseableColor(int[] color) {
		StringBuilder colors = new StringBuilder();
		for (int c : color) {
			// Integer.toHexString writes the full 32-bit value, alpha included, in lower case
			// without padding; opaque red is stored as ffff0000;.
			colors.append(Integer.toHexString(c));
			colors.append(';');
		}
		mConfig.setLocalKeyValue("android.seal.sign.useablecolor", "" + colors.toString());
	}
	@Override
	public boolean isPublicEquipment() {
		// Only the exact string 1 turns it on; 0 or any other value reads as off.
		if (mConfig.getLocalKeyValue("public.equipment.enable").equals("1")) return true;
		return false;
	}
	@Override
	public void setPublicEquipment(boolean flag) {
		String temp = flag?"1":"0";
		mConfig.setLocalKeyValue("public.equipment.enable", temp);
	}
	@Override
	public String getPublicCertUnique() {
		return mConfig.getLocalKeyValue("public.equipment.certUnique");
	}
	@Override
	public void setPublicCertUnique(String certUnique) {
		mConfig.setLocalKeyValue("public.equipment.certUnique", certUnique);
	}
	@Override
	public String getPublicPassword() {
		return mConfig.getLocalKeyValue("public.equipment.password");
	}
	@Override
	public void setPublicPassword(String password) {
		mConfig.setLocalKeyValue("public.equipment.password", password);
	}
	
	@Override
	public String getScreenOrientation() {
		return mConfig.getLocalKeyValue("android.screen.orientation");
	}
	@Override
	public void setScreenOrientation(String orientation) {
		mConfig.setLocalKeyValue("android.screen.orientation", orientation);
	}
	@Override
	public boolean isFingerprint() {
		if (mConfig.getLocalKeyValue("sign.fingerprint.enable").equals("1")) return true;
		return false;
	}

	@Override
	public void setFingerprint(boolean flag) {
		String temp = flag?"1":"0";
		mConfig.setLocalKeyValue("sign.fingerprint.enable", temp);
	}

	@Override
	public int getFingerprintTimes() {
		String temp = mConfig.getLocalKeyValue("sign.fingerprint.times");
		return Integer.parseInt(temp);
	}

	@Override
	public void setFingerprintTimes(int times) {
		mConfig.setLocalKeyValue("sign.fingerprint.times", "" + times);
	}
	@Override
	public int getSealEdition() {
		// Any stored value other than 1 is reported as edition 2.
		if (mConfig.getLocalKeyValue("android.seal.edition").equals("1")) return 1;
		return 2;
	}
	@Override
	public void setSealEdition(int edition) {
		mConfig.setLocalKeyValue("android.seal.edition", ""+ edition);
	}

	@Override
	public String getSealVersion() {
		return mConfig.getLocalKeyValue("android.seal.version");
	}

	@Override
	public String getAPPName() {
		return mConfig.getLocalKeyValue("android.seal.app.name");
	}

	@Override
	public String getAPPVersion() {
		return mConfig.getLocalKeyValue("android.seal.app.version");
	}

	@Override
	public String getSealServerURL() {
		return mConfig.getLocalKeyValue("android.seal.net.server.url");
	}

	@Override
	public void setSealServerURL(String value) {
		mConfig.setLocalKeyValue("android.seal.net.server.url", value);
	}

	@Override
	public String getSingleSealServerURL() {
		return mConfig.getLocalKeyValue("android.seal.register.server.url");
	}

	@Override
	public void setSingleSealServerURL(String value) {
		mConfig.setLocalKeyValue("android.seal.register.server.url", value);
	}

	/**是否允许用户客户化时间戳服务是否启用*/
	@Override
	public boolean isTimeStampEnableCustom(){
		String conf= mServerConfigMap.get("base.timeStamp.enable");
        // A server value of 2 lets the user choose locally; any other value, or a missing key,
        // leaves the server in control.
        return conf != null && conf.equals("2");
    }

	/** 获取时间戳启用状态 */
	@Override
	public boolean getTimeStampEnable() {
		if(isTimeStampEnableCustom()){
			// In custom mode only the local value counts. Otherwise only a server value of exactly
			// 1 turns it on.
			return mConfig.getLocalKeyValue("base.timeStamp.enable").equals("1");
		} else{
			return "1".equals(mServerConfigMap.get("base.timeStamp.enable"));
		}
	}
	/** 设置时间戳启用状态 */
	@Override
	public void setTimeStampEnable(boolean bIsEnable) {
		// Outside custom mode the call is ignored, so the server value stays in effect; the other
		// time-show and timestamp setters follow the same rule.
		if(isTimeStampEnableCustom()) {
			mConfig.setLocalKeyValue("base.timeStamp.enable", bIsEnable? "1":"0");
		}
	}

	/** 获取时间戳服务器地址 */
	@Override
	public String getTimeStampURL() {
		if(isTimeStampEnableCustom()){
			return mConfig.getLocalKeyValue("base.timeStamp.url");
		}
		return mServerConfigMap.get("base.timeStamp.url");
	}
	/** 设置时间戳服务器地址 */
	@Override
	public void setTimeStampURL(String value) {
		if(isTimeStampEnableCustom()) {
			mConfig.setLocalKeyValue("base.timeStamp.url", value);
		}
	}

	/** 获得SVS服务是否启用的状态 */
	@Override
	public boolean getSVSVerifyEnable() {
		// Always reports disabled, whatever is stored locally or on the server.
		return false;

	}
	/** 设置SVS服务是否启用的状态（不支持，忽略） */
	@Override
	public void setSVSVerifyEnable(boolean bIsEnable) {
	}

	/** 获取SVS服务地址 */
	@Override
	public String getSVSVerifyURL() {
		return mServerConfigMap.get("android.seal.verify.svs.url");
	}

	/** 设置SVS服务地址（不支持，忽略） */
	@Override
	public void setSVSVerifyURL(String value) {
	}
	/** 验证时查看印章是否失效 */
	@Override
	public boolean isVerifySealEndDate() {
		// A missing key means the seal's end date is checked; a present key turns the check on
		// only when it is exactly 1.
		String value = mServerConfigMap.get("seal.IsVerifyValidDate");
		if (value != null) {
			return value.equals("1");
		}
		return true;
	}
	/** 是否允许用户设置时间在印章上展示 */
	@Override
	public boolean isTimeShowEnableCustom() {
		String conf= mServerConfigMap.get("base.seal.showTime");
		return conf != null && conf.equals("2");
	}
	/** 获取时间在印章图片展示启用状态 */
	@Override
	public boolean getTimeShowEnable() {
		if(isTimeShowEnableCustom()){
			return mConfig.getLocalKeyValue("base.seal.showTime").equals("1");
		} else{
			return "1".equals(mServerConfigMap.get("base.seal.showTime"));
		}
	}
	/** 设置时间在印章图片展示启用状态 */
	@Override
	public void setTimeShowEnable(boolean bIsEnable) {
		if(isTimeShowEnableCustom()) {
			mConfig.setLocalKeyValue("base.seal.showTime", bIsEnable? "1":"0");
		}
	}



	@Override
	public boolean getHandWriteEnable() {
		return mConfig.getLocalKeyValue("base.seal.handwrite.enable").equals("1");
	}

	@Override
	public void setHandWriteEnable(boolean bIsEnable) {
		mConfig.setLocalKeyValue("base.seal.handwrite.enable", bIsEnable? "1":"0");
	}

	@Override
	public int getTimeShowFormat() {
		String value;
		if(isTimeShowEnableCustom()){
			value = mConfig.getLocalKeyValue("base.seal.time.format");
		} else{
			value = mServerConfigMap.get("base.seal.time.format");
		}
		// The value comes from the same custom switch as getTimeShowEnable. A null or non-numeric
		// value throws NumberFormatException.
		return Integer.parseInt(value);
	}
	@Override
	public void setTimeShowFormat(int format) {
		if(isTimeShowEnableCustom()) {
			mConfig.setLocalKeyValue("base.seal.time.format", ""+format);
		}
	}
	@Override
	public String getTimeShowFontName() {
		if(isTimeShowEnableCustom()){
			return mConfig.getLocalKeyValue("base.seal.time.fontName");
		} else{
			return mServerConfigMap.get("base.seal.time.fontName");
		}
	}

	@Override
	public void setTimeShowFontName(String value) {
		if(isTimeShowEnableCustom()) {
			mConfig.setLocalKeyValue("base.seal.time.fontName", value);
		}
	}

	@Override
	public int getTimeShowFontSize() {
		String value;
		if(isTimeShowEnableCustom()){
			value = mConfig.getLocalKeyValue("base.seal.time.fontSize");
		} else{
			value = mServerConfigMap.get("base.seal.time.fontSize");
		}
		return Integer.parseInt(value);
	}

	@Override
	public void setTimeShowFontSize(int value) {
		if(isTimeShowEnableCustom()) {
			mConfig.setLocalKeyValue("base.seal.time.fontSize", ""+value);
		}
	}

	@Override
	public int getTimeShowFontColor() {


		if(isTimeShowEnableCustom()){
			// The two sources store color differently. The local value is hex written by
			// setTimeShowFontColor and is parsed through Long so that eight-digit values with the
			// top bit set fit. The server value is decimal, so local "ff" and server "255" both
			// give 255.
			return (int)Long.parseLong(mConfig.getLocalKeyValue("base.seal.time.color"), 16);
		} else{
			int serverColor = Integer.parseInt(mServerConfigMap.get("base.seal.time.color"), 10);
			return serverColor ;
		}
	}
//将颜色进行转换（交换红色与蓝色分量）
	private int convertColor(int colHEX) {

		int red = (colHEX & 0x00ff0000) >> 16;
		int green = (colHEX & 0x0000ff00) >> 8;
		int blue = (colHEX & 0x000000ff);

		int n = (green << 8) + red + (blue << 16);
		return n;
	}
	@Override
	public void setTimeShowFontColor(int value) {
		if(isTimeShowEnableCustom()) {
			// Stored as unpadded lower-case hex to match the parse in getTimeShowFontColor; a
			// negative value is written in its eight-digit two's-complement form, for example -1
			// as ffffffff.
			String valueStr = Integer.toHexString(value);
			mConfig.setLocalKeyValue("base.seal.time.color",valueStr);
		}
	}

	@Override
	public String getTimeShowPosition() {
		// Returned as stored, without checking it against any list of positions.
		if(isTimeShowEnableCustom()){
			return mConfig.getLocalKeyValue("base.seal.time.position");
		} else{
			return mServerConfigMap.get("base.seal.time.position");
		}
	}

	@Override
	public void setTimeShowPosition(String value) {
		if(isTimeShowEnableCustom()) {
			mConfig.setLocalKeyValue("base.seal.time.position", value);
		}
	}

}
