package com.tencent.tauth;

/**
 * Stand-in for com.tencent.tauth.UiError, which is not served by any registry; the QQ connect SDK
 * is only shipped by its maker. The error that the stand-in {@link Tencent} reports to an
 * {@link IUiListener}.
 */
public class UiError {
	public int errorCode;
	public String errorMessage;
	public String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
