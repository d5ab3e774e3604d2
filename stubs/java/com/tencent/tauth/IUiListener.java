package com.tencent.tauth;

import org.json.JSONObject;

/**
 * Stand-in for com.tencent.tauth.IUiListener, which is not served by any registry; the QQ connect
 * SDK is only shipped by its maker. The callback of a {@link Tencent} request: the response on
 * success, the error, or the user's cancel.
 */
public interface IUiListener {

	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
