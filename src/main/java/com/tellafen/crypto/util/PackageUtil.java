/*
 * Opens the system installer for an APK path through a VIEW intent, and the new-task flag lets a
 * context that is not an activity start it.
 */
package com.tellafen.crypto.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 安装应用程序包
 */
public class PackageUtil {
	public static void startInstallForResult(Context context, String apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apk)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
