/*
 * Parses the payment SDK's answer by splitting on ';' and reading each name={value} item.
 */
package com.tellafen.crypto.enroll.alipay;

/** The payment SDK's answer: resultStatus={...};memo={...};result={...}. */
public class Result {

	private String resultStatus;
	private String memo;
	private String result;

	public static Result parse(String payResult) throws ResultDataParseException {
		if (payResult == null)
			throw new ResultDataParseException("支付结果为空");
		Result r = new Result();
		// Each item needs "={" and a closing "}"; memo={} gives an empty memo, unknown names are
		// skipped, and result={a;b} splits into "result={a" and "b}", failing the format check.
		for (String item : payResult.split(";")) {
			int start = item.indexOf("={");
			if (start < 0 || !item.endsWith("}"))
				throw new ResultDataParseException("支付结果格式错误: " + payResult);
			String name = item.substring(0, start), value = item.substring(start + 2, item.length() - 1);
			if (name.equals("resultStatus"))
				r.resultStatus = value;
			else if (name.equals("memo"))
				r.memo = value;
			else if (name.equals("result"))
				r.result = value;
		}
		// Only resultStatus is required; memo and result stay null when absent.
		if (r.resultStatus == null)
			throw new ResultDataParseException("支付结果中没有resultStatus: " + payResult);
		return r;
	}
}
