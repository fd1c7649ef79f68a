/*
 * Maps seal, timestamp, signing-pen, shared-device, fingerprint and screen settings to fixed keys
 * in a ConfigManager built from the given Context, and stores every value as a string. Flags are
 * written as "1" or "0" and read back as true only for exactly "1". Integers are written in
 * decimal and read with Integer.parseInt, so a stored value that is not a decimal number makes
 * those getters throw NumberFormatException. Colors differ by key: the time color and the usable
 * sign colors are kept as hex text, while the sign color stays decimal. Each getter calls
 * getLocalKeyValue again, and this class keeps no copy of any value.
 */
package com.quasadex.pdf.seal.config;

import android.content.Context;

import com.quasadex.base.ConfigManager;
import com.quasadex.pdf.seal.IPDFConfig;
import com.quasadex.pdf.seal.PDFException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PDFConfigSingle implements IPDFConfig {

	/**
	 * Every accessor reads and writes its key through this one store.
	 */
	private ConfigManager	mConfig = null;
	private Context         mContext = null;
	private Map<String, String>   mConfigStoreMap = new HashMap<String, String>();
	
	/**
	 * The context is used only to build the ConfigManager.
	 */
	public PDFConfigSingle(Context context){
		mContext = context;
		mConfig = new ConfigManager(mContext);
	}
	
	@Override
	public void loadServerConfig() throws PDFException {
	}

	@Override
	public int getSealEdition() {
		// Only "1" maps to edition 1 and any other stored text maps to 2, so after
		// setSealEdition(3) this returns 2.
		String field = mConfig.getLocalKeyValue("android.seal.edition");
		if (field.equals("1")){
			return 1;
		}else{
			return 2;
		}
	}

	@Override
	public void setSealEdition(int edition) {
		String field = "" + edition;
		mConfig.setLocalKeyValue("android.seal.edition", field);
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
	public boolean isVerifySealEndDate() {

		String temp = mConfig.getLocalKeyValue("seal.IsVerifyValidDate");
		if (temp.equals("1")){
			return true;
		}else{
			return false;
		}
		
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
	@Override
	public boolean isTimeStampEnableCustom() {
		// Always true; the stored timestamp enable flag is not consulted here.
		return true;
	}
	
	@Override
	public boolean getTimeStampEnable() {
		String temp = mConfig.getLocalKeyValue("base.timeStamp.enable");
		if (temp.equals("1")){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public void setTimeStampEnable(boolean bIsEnable) {
		String value = "";
		if (true == bIsEnable){
			value = "1";
		}else{
			value = "0";
		}
		mConfig.setLocalKeyValue("base.timeStamp.enable", value);
	}

	@Override
	public String getTimeStampURL() {
		return mConfig.getLocalKeyValue("base.timeStamp.url");
	}

	@Override
	public void setTimeStampURL(String value) {
		mConfig.setLocalKeyValue("base.timeStamp.url", value);
	}

	@Override
	public boolean getSVSVerifyEnable() {
		String temp = mConfig.getLocalKeyValue("android.seal.verify.svs.enable");
		if (temp.equals("1")){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public void setSVSVerifyEnable(boolean bIsEnable) {
		String value = "";
		if (true == bIsEnable){
			value = "1";
		}else{
			value = "0";
		}
		mConfig.setLocalKeyValue("android.seal.verify.svs.enable", value);
	}

	@Override
	public String getSVSVerifyURL() {
		return mConfig.getLocalKeyValue("android.seal.verify.svs.url");
	}

	@Override
	public void setSVSVerifyURL(String value) {
		mConfig.setLocalKeyValue("android.seal.verify.svs.url", value);
	}
	
	@Override
	public boolean isTimeShowEnableCustom() {
		// Always true, whatever base.seal.showTime holds.
		return true;
	}
	
	@Override
	public boolean getTimeShowEnable() {
		String temp = mConfig.getLocalKeyValue("base.seal.showTime");
		if (temp.equals("1")){
			return true;
		}else{
			return false;
		}
	}

      @Override
       public boolean getHandWriteEnable() {
             String temp = mConfig.getLocalKeyValue("base.seal.handwrite.enable");
             if (temp.equals("1")) {
                   return true;
             } else {
                   return false;
             }
       }

	@Override
	public void setTimeShowEnable(boolean bIsEnable) {
		String value = "";
		if (true == bIsEnable){
			value = "1";
		}else{
			value = "0";
		}
		mConfig.setLocalKeyValue("base.seal.showTime", value);
	}
	
        @Override
        public  void setHandWriteEnable(boolean bIsEnable) {
        String value = "";
        if (true == bIsEnable){
            value = "1";
        }else{
            value = "0";
        }
        mConfig.setLocalKeyValue("base.seal.handwrite.enable", value);
 }

	@Override
	public int getTimeShowFormat() {
		String value = mConfig.getLocalKeyValue("base.seal.time.format");
		return Integer.parseInt(value);
	}

	@Override
	public void setTimeShowFormat(int format) {
		// Written in decimal, which is the form getTimeShowFormat parses back, so 2 is stored as
		// "2".
		mConfig.setLocalKeyValue("base.seal.time.format", "" + format);
	}
	
	@Override
	public String getTimeShowFontName() {
		return mConfig.getLocalKeyValue("base.seal.time.fontName"); 
	}
	
	@Override
	public void setTimeShowFontName(String value) {
		mConfig.setLocalKeyValue("base.seal.time.fontName", value);
	}

	@Override
	public int getTimeShowFontSize() {
		String value = mConfig.getLocalKeyValue("base.seal.time.fontSize");
		return Integer.parseInt(value);
	}

	@Override
	public void setTimeShowFontSize(int value) {
		mConfig.setLocalKeyValue("base.seal.time.fontSize", "" + value);
	}

	@Override
	public int getTimeShowFontColor() {
		// Read as hex, unlike sign color, which is decimal. For example, "ff0000" reads back as
		// 16711680.
		// Parsed as long so that eight-digit values like "ff000000" do not overflow.
		return (int) Long.parseLong(mConfig.getLocalKeyValue("base.seal.time.color"), 16);
	}

	@Override
	public void setTimeShowFontColor(int value) {
		// Writes unsigned hex with no padding or prefix, so 0xFF0000 is stored as "ff0000" and
		// 0xFF000000 as "ff000000"; the getter above parses both back to the same int.
		String valueStr = Integer.toHexString(value);
		mConfig.setLocalKeyValue("base.seal.time.color", valueStr);
	}

	@Override
	public String getTimeShowPosition() {
		return mConfig.getLocalKeyValue("base.seal.time.position");
	}

	@Override
	public void setTimeShowPosition(String value) {
		mConfig.setLocalKeyValue("base.seal.time.position", value);
	}

	@Override
	public int getSignEnable() {
		return Integer.parseInt(mConfig.getLocalKeyValue("android.seal.sign.enable"));
	}

	@Override
	public void setSignEnable(int value) {
		mConfig.setLocalKeyValue("android.seal.sign.enable", "" + value);
	}

	@Override
	public int getSignWidth() {
		String value = mConfig.getLocalKeyValue("android.seal.sign.width");
		return Integer.parseInt(value);
	}

	@Override
	public void setSignWidth(int value) {
		mConfig.setLocalKeyValue("android.seal.sign.width", "" + value);
	}
	
	@Override
	public int getSignColor() {
		String value = mConfig.getLocalKeyValue("android.seal.sign.color");
		// Decimal, unlike the time color; setSignColor writes "" + value, so an opaque red of
		// 0xFFFF0000 is stored as "-65536" and parses back unchanged.
		return Integer.parseInt(value);
	}

	@Override
	public void setSignColor(int value) {
		mConfig.setLocalKeyValue("android.seal.sign.color", "" + value);
	}
	
	@Override
	public int[] getSignUseableColor() {
		// Expects hex entries each followed by ';', which is the form setSignUseableColor writes.
		String value = mConfig.getLocalKeyValue("android.seal.sign.useablecolor");
		List<Integer> arrResult = new ArrayList<Integer>();
		String[]      colors = value.split(";");
		for(int i = 0; i < colors.length; i++){
			// Empty pieces are skipped, such as the one between ";;" or the single piece an empty
			// string splits into, so an empty stored value yields an empty array.
			if (!colors[i].equals("")){
				// The int literal 0xFF000000 sign-extends to a long whose low 32 bits set alpha to
				// FF, so any stored alpha is overridden; "ff0000" becomes 0xFFFF0000, which is
				// -65536 after the cast.
				long  color = Long.parseLong(colors[i].toUpperCase(), 16) | 0xFF000000;
				arrResult.add((int)color);
			}
		}
		
		// Copies the boxed list into a primitive array sized to the number of parsed entries.
		int[]          result = new int[arrResult.size()];
		for(int i = 0; i < arrResult.size(); i++){
			result[i] = (int)arrResult.get(i);
		}
		
		return result;
	}
	
	@Override
	public void setSignUseableColor(int[] value) {
		StringBuilder valueBuffer = new StringBuilder();
		// Each color is written as unsigned hex plus a trailing ';', so {0xFFFF0000, 0xFF00FF00}
		// becomes "ffff0000;ff00ff00;"; the getter's split drops the trailing empty piece, and an
		// empty array stores "".
		for(Integer v : value){
			valueBuffer.append(Integer.toHexString(v));
			valueBuffer.append(';');
		}
		mConfig.setLocalKeyValue("android.seal.sign.useablecolor", "" + valueBuffer.toString());
	}

	@Override
	public boolean isPublicEquipment() {
		String field = mConfig.getLocalKeyValue("public.equipment.enable");
		if (field.equals("1")){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public void setPublicEquipment(boolean flag) {
		String temp = "0";
		if (flag){
			temp = "1";
		}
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
	public boolean isFingerprint(){
		String set = mConfig.getLocalKeyValue("sign.fingerprint.enable");
		// Unlike the other flag getters, this one treats a null from the store as false instead of
		// calling equals on it.
		if(set==null){
			return false;
		}else if(set.equals("1")){
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public void setFingerprint(boolean flag){
		String temp = "0";
		if (flag){
			temp = "1";
		}
		mConfig.setLocalKeyValue("sign.fingerprint.enable", temp);
	}
	
	@Override
	public int getFingerprintTimes() {
		String temp = mConfig.getLocalKeyValue("sign.fingerprint.times");
		return Integer.parseInt(temp);
	}

	@Override
	public void setFingerprintTimes(int times) {
		mConfig.setLocalKeyValue("sign.fingerprint.times", times + "");
	}
	
	@Override
	public String getScreenOrientation() {
		return mConfig.getLocalKeyValue("android.screen.orientation");
	}

	@Override
	public void setScreenOrientation(String orientation) {
		mConfig.setLocalKeyValue("android.screen.orientation", orientation);
	}


}
