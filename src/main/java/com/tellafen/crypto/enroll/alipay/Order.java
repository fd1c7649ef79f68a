package com.tellafen.crypto.enroll.alipay;

import java.net.URLEncoder;

/** An Alipay mobile payment order; the enrolment server at url is told of its payment. */
public class Order {

	private String notifyUrl;
	private String outTradeNo;
	private String subject;
	private String body;
	private String totalFee;

	public Order(String url) {
		notifyUrl = url;
	}

	public void setOutTradeNo(String outTradeNo) {
		this.outTradeNo = outTradeNo;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setTotalFee(String totalFee) {
		this.totalFee = totalFee;
	}

	/** The order as the payment SDK takes it, before its signature: name="value" pairs joined by "&". */
	public String getOrderInfo() {
		return "out_trade_no=\"" + outTradeNo + "\"&subject=\"" + subject + "\"&body=\"" + body + "\"&total_fee=\"" + totalFee
				+ "\"&notify_url=\"" + URLEncoder.encode(notifyUrl) + "\"&service=\"mobile.securitypay.pay\"&_input_charset=\"utf-8\"&payment_type=\"1\"";
	}
}
