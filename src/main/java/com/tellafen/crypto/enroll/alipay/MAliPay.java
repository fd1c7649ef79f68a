/*
 * Builds a signed Alipay order for a certificate service request, passes it to the Alipay SDK and
 * parses the SDK's reply into a Result. The subject and body come from the first two characters of
 * acceptNo, and the charged total is the service fee plus the medium fee.
 */
package com.tellafen.crypto.enroll.alipay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.alipay.android.app.sdk.AliPay;
import com.tellafen.crypto.enroll.OnlineException;

import java.net.URLEncoder;

public class MAliPay {

	private Activity mContext;
	private Handler mHandler;

	public MAliPay(Context context, Handler handler) {
		mContext = (Activity) context;
		mHandler = handler;
	}

	public Result pay(String onlineUrl, String acceptNo,
			float serviceFee, float mediumFee) throws ResultDataParseException,
			OnlineException {

		AliPay aliPay = new AliPay(mContext, mHandler);// 传递参数调用支付宝所需的对象

		Order order = new Order(onlineUrl);

		order.setOutTradeNo(acceptNo);// 设置商户订单号

		order.setSubject(getSubject(acceptNo));// 设置订单标题

		order.setBody(getBody(acceptNo, serviceFee));// 设置订单内容

		// The total is a float sum turned into text; for example, 10.0f + 5.5f gives "15.5".
		order.setTotalFee(String.valueOf(serviceFee + mediumFee));// 设置支付总金额

		String info = order.getOrderInfo();// 按照支付宝要求拼接参数

		String sign = RSA.sign(info, "RSA_PRIVATE_KEY_PLACEHOLDER");// 使用RSA算法进行签名

		// URL-encoding keeps characters in the signature from breaking the quoted sign parameter.
		sign = URLEncoder.encode(sign);// 签名后

		info += "&sign=\"" + sign + "\"" + "&sign_type=\"RSA\"";// 拼接对象

		String payResult = aliPay.pay(info);// 调用支付宝

		Result result = Result.parse(payResult);// 解析返回结果

		return result;// 获取所需结果
	}

	public String getSubject(String acceptNo) throws OnlineException {

		// An acceptNo shorter than two characters throws StringIndexOutOfBoundsException here; for
		// example, "05…" maps to a certificate extension.
		String type = acceptNo.substring(0, 2);// 得到业务类型

		if ("04".equals(type)) {
			return "新办证书";
		} else if ("05".equals(type)) {
			return "延期证书";
		} else if ("06".equals(type)) {
			return "补办证书";
		} else if ("00".equals(type)) {
			return "解锁证书";
		}

		OnlineException e = new OnlineException();
		e.setDetailMessage("业务类型不正确！");
		throw e;// 业务类型不正确，抛出异常
	}

	public String getBody(String acceptNo, float serviceFee)
			throws OnlineException {

		return getSubject(acceptNo) + "证书服务费用：" + serviceFee + "元";// 通过服务费用拼接字符串，获取订单内容
	}
}
