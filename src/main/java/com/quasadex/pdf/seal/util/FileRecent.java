/*
 * Keeps the last 16 added paths in the "save" preferences as a ring buffer of keys path0 to
 * path15, with "point" naming the next slot to write.
 */
package com.quasadex.pdf.seal.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class FileRecent {

	private static FileRecent instance = null;

	public static FileRecent getInstance(Context context) {
		if (instance == null)
			instance = new FileRecent();
		mContext = context;
		return instance;
	}

	private static Context mContext;

	private FileRecent() {
	}

	public List<String> readHistory() {
		int n;
		List<String> list = new ArrayList<String>();
		SharedPreferences SAVE = mContext
				.getSharedPreferences("save", 0);
		// Starts at the newest entry and walks backwards, skipping empty slots; with point 3 it
		// reads path2, path1, path0, path15 and so on down to path3.
		n = (SAVE.getInt("point", 0) - 1 + 16) % 16;
		for (int i = 0; i < 16; i++) {
			String path = SAVE.getString("path" + n, null);
			if (path != null)
				list.add(path);
			if (n > 0)
				n--;
			else
				n = (n - 1 + 16)
						% 16;
		}
		return list;
	}

	public void writeHistory(String path) {
		int n;
		SharedPreferences SAVE = mContext
				.getSharedPreferences("save", 0);
		n = SAVE.getInt("point", 0);
		SharedPreferences.Editor editor = SAVE.edit();
		editor.putString("path" + n, path);
		// Once all 16 slots are used the oldest path is overwritten; a repeated path is stored
		// again, not merged.
		editor.putInt("point", (n + 1) % 16);
		editor.commit();
	}

	public void remvoeHistory(int position) {
		mContext.getSharedPreferences("save",
				0);
	}

}
