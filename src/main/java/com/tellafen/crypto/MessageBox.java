/*
 * Modal message box contract whose implementations come from the ObjectFactory of a context;
 * Creator builds a configured box, and doModal shows it and returns the pressed button's id.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.CryptoException;

/**
 * 模态消息框，doModal返回所按按钮的id（-1 确定，-2 取消）
 */
public interface MessageBox {
	public static class Creator {
		/**
		 * A factory failure surfaces as CryptoException; the returned box has its context and
		 * message set but is not shown until doModal is called.
		 */
		public static MessageBox create(Context context, String title, String message, int[] buttons)
				throws CryptoException {
			MessageBox mb = ObjectFactory.getInstance(context).createMessageBox();
			mb.setContext(context);
			mb.setMessage(title, message, buttons);
			return mb;
		}
	}

	public void setContext(Context context);

	public void setMessage(String title, String message, int[] buttons);

	public int doModal();
}
