// Stand-in for the Alipay payment SDK (com.alipay.sdk.app.PayTask), which is not in the repository.
// No payment service is reachable: every request answers "not paid" (resultStatus 6001, cancelled by the user).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	/** Blocking; the real one shows the payment screen. Answers in Alipay's result format. */
	public String pay(String orderInfo, boolean showLoading) {
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
