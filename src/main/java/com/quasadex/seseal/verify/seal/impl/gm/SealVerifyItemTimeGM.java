/*
 * Date check for seals whose format type is 1. It calls SealVerifyItemTimeTX.verify with the same
 * arguments, so both seal formats share one validity rule and one error code.
 */
package com.quasadex.seseal.verify.seal.impl.gm;

import com.quasadex.seseal.ISealParser;
import com.quasadex.seseal.verify.VerifyException;
import com.quasadex.seseal.verify.seal.ISealVerifyItem;
import com.quasadex.seseal.verify.seal.impl.tx.SealVerifyItemTimeTX;

import java.util.Date;

/**
 * 国密印章有效期验证
 */
public class SealVerifyItemTimeGM implements ISealVerifyItem {
	@Override
	public boolean needVerify(ISealParser seal, int[] verifyItems) {
		return seal.getSealFormatType() == 1;
	}

	public void verify(Date issuerTime, Date startTime, Date endTime, Date date, boolean verifyEndDate) throws VerifyException {
		new SealVerifyItemTimeTX().verify(issuerTime, startTime, endTime, date, verifyEndDate);
	}
}
