/*
 * Implements FingerDevice without any hardware: every interface method returns a fixed value and
 * reads none of its arguments. ZAZ_api builds it for fingerprint type 2, so calls through the
 * facade complete without a reader, while init, finger detection and matching report false or 0.
 * The private static helpers hold no state and can be reached only inside this class.
 */
package com.garvarel.interfacelib;

import android.graphics.Bitmap;

import android_serialport_api.sample.IDCard;

final class StubFingerDevice implements FingerDevice {

	public StubFingerDevice() {
	}

	private static int card_power_on() {
		return 0;
	}

	private static int card_power_off() {
		return 0;
	}

	private static int finger_power_on() {
		return 0;
	}

	private static int finger_power_off() {
		return 0;
	}

	private static boolean isAvailable() {
		return false;
	}

	private static boolean isBusy() {
		return false;
	}

	private static IDCard ReadCard() {
		return null;
	}

	private static String getIDbaseyinan() {
		return null;
	}

	private static Bitmap getPhotoBmp() {
		return null;
	}

	
	/**
	 * Returning false makes ZAZ_api.Init_Fp report a failed init, even though the finger power
	 * switch was already written by then.
	 */
	@Override
	public final boolean Init_Fp() {
		return false;
	}

	@Override
	public final boolean UnInit_Fp() {
		return false;
	}

	@Override
	public final boolean IsFingerPress() {
		return false;
	}

	/**
	 * Returns 0 and leaves the caller's image buffer and the one-element width and height arrays
	 * as they were, so callers see whatever values they put there.
	 */
	@Override
	public final int UpFpimage(byte[] m_binImage, int[] w_nWidth,
			int[] w_nHeight) {
		return 0;
	}

	@Override
	public final void showimg(byte[] m_binImage, int[] w_nWidth,
			int[] w_nHeight, Bitmap[] image) {
		
	}

	@Override
	public final String ZAZ_Version() {
		return null;
	}

	/**
	 * This is the only interface method here with a non-null string result; ZAZ_api.ZAZ_Version
	 * passes it straight on.
	 */
	@Override
	public final String getVersion() {
		return "ID-10000";
	}

	private static int getStatus() {
		return 0;
	}

	private static boolean isEnabled() {
		return false;
	}

	private static boolean isConnected() {
		return false;
	}

	private static boolean DB_DLLALL_User() {
		return false;
	}

	private static void resetState() {
		
	}

	private static void clearState() {
		
	}

	@Override
	public final int CreateTemplate(byte[] m_binImage, int w_nWidth,
			int w_nHeight, byte[] p_pTemplate) {
		return 0;
	}

	@Override
	public final int Match(byte[] w_pTemplateA, byte[] w_pTemplateB,
			int[] w_resore) {
		return 0;
	}

	@Override
	public final int ImgMatch(byte[] m_binImage, byte[] p_pTemplate,
			int[] resore) {
		return 0;
	}

	@Override
	public final int searchFp(byte[] MatchTemplate,
			int[] p_pValidInfo, int[] p_pnMatchedID) {
		return 0;
	}

	private static int getCount() {
		return 0;
	}

	@Override
	public final int GetFBdata(byte[] gMBIndex, int[] fpcount,
			int[] erollcount, int[] empty) {
		return 0;
	}

	@Override
	public final int saveFp(byte[] TemplateA, byte[] TemplateB,
			int[] p_nMatchCount, int[] p_pValidInfo) {
		return 0;
	}

	@Override
	public final int DelFp(int Fpid) {
		return 0;
	}

	@Override
	public final int EmptyFp() {
		return 0;
	}

	@Override
	public final String ReadParameters() {
		return null;
	}

	/**
	 * Reports a fixed quality of 100 for any image, including an empty or null buffer, because the
	 * arguments are never read.
	 */
	@Override
	public final int ImageQuality(byte[] m_binImage, int[] w_nWidth,
			int[] w_nHeight) {
		return 100;
	}

}
