/*
 * Stands in for the BR Micro fingerprint module driver (vendor SDK with a native library, no
 * registry serves it): one module for the process. A finger is laid on it with press(image)
 * (256 grey bytes a row, 360 or 288 rows); each capture takes the next image handed. Templates
 * and their match are standin.Prints'. The library holds 1000 templates. Each call returns 1 (it
 * went through); err[0] is 0 when the module accepted it.
 */
package com.BRMicro;

import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import standin.Prints;

public class NETLH_E {
	private static final int WIDTH = 256, SIZE = Prints.SIZE, THRESHOLD = Prints.THRESHOLD, CAPACITY = 1000;
	private static final Queue<byte[]> finger = new ConcurrentLinkedQueue<>();
	private static final Map<Integer, byte[]> library = new TreeMap<>();
	private static final byte[][] slots = new byte[3][];
	private static byte[] image;

	public static void press(byte[] img) {
		finger.add(img.clone());
	}

	public boolean Init() {
		return true;
	}

	public boolean Close() {
		return true;
	}

	public int CmdDeviceGetChmod(int mode) {
		return 1;
	}

	public int CmdGetRedressImage(int[] err) {
		byte[] next = finger.poll();
		if (next != null)
			image = next;
		err[0] = next == null ? 1 : 0;
		return 1;
	}

	public int CmdUpLoadRedressImage256x360(byte[] out) {
		return upload(out, WIDTH * 360);
	}

	public int CmdUpLoadRedressImage(byte[] out) {
		return upload(out, WIDTH * 288);
	}

	private static int upload(byte[] out, int n) {
		if (image == null || image.length < n)
			return 0;
		System.arraycopy(image, 0, out, 0, n);
		return 1;
	}

	public int CmdDownLoadImagebyte(byte[] img, int n) {
		image = Arrays.copyOf(img, n);
		return 1;
	}

	public int CmdGenChar(int slot, int[] err) {
		byte[] t = Prints.template(image, WIDTH, image.length / WIDTH);
		err[0] = t == null ? 1 : 0;
		if (t != null)
			slots[slot] = t;
		return 1;
	}

	public int CmdGetChar(int slot, byte[] out, int[] err) {
		err[0] = slots[slot] == null ? 1 : 0;
		if (slots[slot] != null)
			System.arraycopy(slots[slot], 0, out, 0, SIZE);
		return 1;
	}

	public int CmdGetCharExt(int slot, byte[] out, int[] err) {
		return CmdGetChar(slot, out, err);
	}

	public int CmdPutChar(int slot, byte[] in, int[] err) {
		slots[slot] = Arrays.copyOf(in, SIZE);
		err[0] = 0;
		return 1;
	}

	public int CmdPutCharExt(int slot, byte[] in, int[] err) {
		return CmdPutChar(slot, in, err);
	}

	public int CmdMatchChar(int[] score, int[] err) {
		score[0] = slots[1] == null || slots[2] == null ? 0 : Prints.score(slots[1], slots[2]);
		err[0] = score[0] >= THRESHOLD ? 0 : 1;
		return 1;
	}

	public int CmdSearchChar(int slot, int[] id, int[] valid, int[] err) {
		err[0] = 1;
		for (Map.Entry<Integer, byte[]> e : library.entrySet()) {
			int s = Prints.score(slots[slot], e.getValue());
			if (s >= THRESHOLD && (err[0] != 0 || s > valid[0])) {
				id[0] = e.getKey();
				valid[0] = s;
				err[0] = 0;
			}
		}
		return 1;
	}

	public int CmdStoreChar(int id, int[] index, int[] score, int[] err) {
		err[0] = id < 0 || id >= CAPACITY ? 1 : 0;
		if (err[0] == 0) {
			library.put(id, slots[1]);
			index[0] = id;
		}
		return 1;
	}

	public int CmdDelChar(int id, int[] err) {
		err[0] = library.remove(id) == null ? 1 : 0;
		return 1;
	}

	public int CmdResumeFactory(int[] err) {
		library.clear();
		err[0] = 0;
		return 1;
	}

	public int CmdReadParaTable(PARA_TABLE table, int[] err) {
		table.dwFingerNum = CAPACITY;
		table.cproductModel = "BR-NETLH";
		table.cSWVersion = "1.0";
		table.cManuFacture = "stand-in";
		err[0] = 0;
		return 1;
	}

	public int CmdGetMBIndex(byte[] index, int from, int n, int[] err) {
		for (int j = 0; j < n; j++)
			index[j] = (byte) (library.containsKey(from + j) ? 1 : 0);
		err[0] = 0;
		return 1;
	}
}
