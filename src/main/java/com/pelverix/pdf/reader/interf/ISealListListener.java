/*
 * Callback pair that delivers the parsed seal list on success and carries no detail on failure.
 */
package com.pelverix.pdf.reader.interf;

import com.quasadex.seseal.ISealParser;

import java.util.List;

/**
 * 证书的印章列表结果监听
 */
public interface ISealListListener {
	void onSealListSuccess(List<ISealParser> seals);

	void onSealListFailed();
}
