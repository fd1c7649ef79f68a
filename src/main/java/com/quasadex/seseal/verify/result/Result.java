/*
 * Mutable verification outcome. The no-argument constructor starts at code 0 with an empty
 * message, so a fresh Result reads as passed until setResult changes it.
 */
package com.quasadex.seseal.verify.result;

/**
 * 验证结果，result 为 0 表示验证通过
 */
public class Result {
	private int result;
	private String message;

	public Result() {
		this(0, "");
	}

	public Result(int result, String message) {
		this.result = result;
		this.message = message;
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
