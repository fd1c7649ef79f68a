/*
 * Runs one shared background looper thread on which dialogs are built and shown, so that callers,
 * including the main thread, can block until the user answers. showAndWait starts the thread on
 * demand, posts the Show callback to its handler and waits until that callback counts the latch
 * down.
 */
package com.tellafen.crypto.imp.ui;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.CountDownLatch;

/**
 * 显示对话框的线程：对话框在本线程的Looper上运行，调用者（包括主线程）可阻塞等待用户的选择。
 */
public class UIThread extends HandlerThread {
	private static UIThread uiThread = null;
	private Handler handler;

	private UIThread() {
		super("tellafen-ui");
	}

	public static synchronized void startUIThread() {
		if (uiThread == null) {
			uiThread = new UIThread();
			uiThread.start();
			// getLooper waits until the started thread has prepared its looper, so the handler is
			// bound before anything is posted.
			uiThread.handler = new Handler(uiThread.getLooper());
		}
	}

	public static synchronized void stopUIThread() {
		if (uiThread != null) {
			uiThread.quit();
			uiThread = null;
		}
	}

	public static synchronized UIThread getUIThread() {
		return uiThread;
	}

	/**
	 * 在对话框线程上显示一个对话框，等待其调用done.countDown()
	 */
	static void showAndWait(final Show show) {
		startUIThread();
		final CountDownLatch done = new CountDownLatch(1);
		getUIThread().handler.post(new Runnable() {
			public void run() {
				show.show(done);
			}
		});
		try {
			// An interrupt ends the wait early and sets the interrupt flag again, and the caller
			// then reads whatever the dialog has stored so far.
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	interface Show {
		void show(CountDownLatch done);
	}
}
