/*
 * Switches board power lines by writing a decimal digit into control files under DIR, one file per
 * line: card reader, fingerprint module, serial port and hub reset. Each on/off instance method
 * passes 1 or 0 to a static setter, and ZAZ_api also calls those setters directly. The setters
 * share only the folder path, keep no state and can be called in any order. They return 1 when the
 * write went through and 0 when an IOException is thrown.
 */
package com.garvarel.interfacelib;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

final class PowerControl implements
		PowerInterface {
	/** The folder of the switches: sysfs on the board, the setting zhwpower.dir elsewhere. */
	static final String DIR = System.getProperty("zhwpower.dir", "/sys/zhwpower");

	@Override
	public final int card_power_on() {
		return setCardPower(1);
	}

	@Override
	public final int card_power_off() {
		return setCardPower(0);
	}

	/**
	 * FileWriter opens the file without append, so each call replaces its content with the digit.
	 * With the default folder, setCardPower(1) writes "1" to /sys/zhwpower/zhw_power_card. Any int
	 * is written as is, so 2 becomes "2". A missing switch file counts as success here, and in the
	 * finger and serial setters too.
	 */
	public static int setCardPower(int power) {

		File localFile;
		try {
			String as = DIR + "/zhw_power_card";
			localFile = new File(as);

			if (!localFile.exists())
				return 1;

			BufferedWriter localBufferedWriter = new BufferedWriter(
					new FileWriter(localFile));
			localBufferedWriter.write(Integer.toString(power));
			localBufferedWriter.close();

		} catch (IOException ex) {
			return 0;
		}
		return 1;
	}

	@Override
	public final int finger_power_on() {
		return setFingerPower(1);
	}

	@Override
	public final int finger_power_off() {
		return setFingerPower(0);
	}

	public static int setFingerPower(int power) {
		File localFile;
		try {
			
			String as = DIR + "/zhw_power_finger";
			localFile = new File(as);

			if (!localFile.exists()) {
				Log.e("fppower", "fppower  1");
				return 1;
			}
			BufferedWriter localBufferedWriter = new BufferedWriter(
					new FileWriter(localFile));
			localBufferedWriter.write(Integer.toString(power));
			localBufferedWriter.close();
			Log.e("fppower", "fppower  1");

		} catch (IOException ex) {
			Log.e("fppower", "fppower  异常  ");
			return 0;
		}
		return 1;
	}

	public final int usart_power_on() {
		return setUsartPower(1);
	}

	public final int usart_power_off() {
		return setUsartPower(0);
	}

	public static int setUsartPower(int power) {
		File localFile;
		try {
			String as = DIR + "/zhw_uart_contl";
			localFile = new File(as);
			if (!localFile.exists()) {
				Log.e("usart_power", "usart_power  1");
				return 1;
			}
			BufferedWriter localBufferedWriter = new BufferedWriter(
					new FileWriter(localFile));
			localBufferedWriter.write(Integer.toString(power));
			localBufferedWriter.close();
			Log.e("usart_power", "usart_power  " + power);

		} catch (IOException ex) {
			Log.e("usart_power", "usart_power  异常  ");
			return 0;
		}
		return 1;
	}

	@Override
	public final int hubrest_on() {
		return setHubrestPower(1);
	}

	@Override
	public final int hubrest_off() {
		return setHubrestPower(0);
	}

	/**
	 * Unlike the other setters, a missing zhw_hubrest file returns 0, so callers can tell the hub
	 * reset switch is absent.
	 */
	public static int setHubrestPower(int power) {
		File localFile;
		try {
			String as = DIR + "/zhw_hubrest";
			localFile = new File(as);

			if (!localFile.exists())
				return 0;

				BufferedWriter localBufferedWriter = new BufferedWriter(
						new FileWriter(localFile));
				localBufferedWriter.write(Integer.toString(power));
				localBufferedWriter.close();
				Log.e("hubrest", "hubrest  " + power);
		} catch (IOException ex) {
			return 0;
		}
		return 1;
	}

	@Override
	public final String getVersion() {
		return null;
	}

}
