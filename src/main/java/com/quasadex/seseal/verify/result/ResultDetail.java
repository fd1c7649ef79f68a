/*
 * Mutable outcome for one verification item. The shorter constructors default the result to 0 and
 * the message to empty, so a detail built from its type alone reads as passed until the setters
 * record otherwise. The no-argument form also uses type 0.
 */
package com.quasadex.seseal.verify.result;

/**
 * 单个验证项的结果：type 为验证项，result 为 0 表示该项通过
 */
public class ResultDetail {
	private int type;
	private int result;
	private String message;

	public ResultDetail() {
		this(0, 0, "");
	}

	public ResultDetail(int type) {
		this(type, 0, "");
	}

	public ResultDetail(int type, int result, String message) {
		this.type = type;
		this.result = result;
		this.message = message;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
