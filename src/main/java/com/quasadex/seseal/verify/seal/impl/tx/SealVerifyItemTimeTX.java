/*
 * Validity-period check whose needVerify selects seals of format type 0. SealVerifyItemTimeGM also
 * calls it directly.
 */
package com.quasadex.seseal.verify.seal.impl.tx;

import com.quasadex.seseal.ISealParser;
import com.quasadex.seseal.verify.VerifyException;
import com.quasadex.seseal.verify.seal.ISealVerifyItem;

import java.util.Date;

/**
 * 印章有效期验证：使用时间不早于制章时间与起始日期；verifyEndDate 为 true 时不晚于过期日期
 */
public class SealVerifyItemTimeTX implements ISealVerifyItem {
	@Override
	public boolean needVerify(ISealParser seal, int[] verifyItems) {
		return seal.getSealFormatType() == 0;
	}

	public void verify(Date issuerTime, Date startTime, Date endTime, Date date, boolean verifyEndDate) throws VerifyException {
		// A null date means the current time.
		if (date == null) {
			date = new Date();
		}
		// A null bound is skipped, and endTime is ignored when verifyEndDate is false. The
		// comparisons are strict, so a date exactly equal to issuerTime, startTime or endTime
		// passes.
		if ((issuerTime != null && date.before(issuerTime)) || (startTime != null && date.before(startTime))
				|| (verifyEndDate && endTime != null && date.after(endTime))) {
			throw new VerifyException(-2146500516, "签章已过期或未生效");
		}
	}
}
