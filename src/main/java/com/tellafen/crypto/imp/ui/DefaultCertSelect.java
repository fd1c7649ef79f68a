/*
 * Lets the user pick a certificate by listing each certificate's subject in a dialog and returning
 * the chosen position in the given list.
 */
package com.tellafen.crypto.imp.ui;

import android.content.Context;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.CertSelect;
import com.tellafen.crypto.exception.CancelException;

import java.util.List;

/**
 * 选择证书的对话框
 */
public class DefaultCertSelect implements CertSelect {
	private Context context;

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public int select(List<Cert> certs) throws CancelException {
		// Items keep the list order, so the index from ListSelect applies directly to certs, and a
		// cancelled dialog becomes CancelException.
		String[] items = new String[certs.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = certs.get(i).getSubject();
		}
		return ListSelect.select(context, "请选择证书", items);
	}
}
