package com.garvarel.interfacelib;

import android.app.Activity;

/** The ID-10000 reader (type 1): the ID-card terminals' reader on the same module. */
final class IdFingerDevice extends SfzDevice {
	IdFingerDevice(Activity activity) {
		super(activity, 1);
	}
}
