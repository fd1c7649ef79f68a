/*
 * Contract for seal verification with ISealVerifyItem checks added through addVerifyItem. verify
 * returns one Result, and verifyDetail returns ResultDetail entries.
 */
package com.quasadex.seseal.verify.seal;

import com.quasadex.seseal.verify.result.Result;
import com.quasadex.seseal.verify.result.ResultDetail;

import java.util.Date;
import java.util.List;

/**
 * 印章验证接口
 */
public interface ISealVerify {
	void addVerifyItem(ISealVerifyItem item);

	Result verify(String seal, Date date) throws Exception;

	List<ResultDetail> verifyDetail(String seal, Date date, int items, boolean verifyDate) throws Exception;
}
