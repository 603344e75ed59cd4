/*
 * Shows an order's name, number and price from the launching Intent and, when pay is pressed, runs
 * the Alipay SDK payment on a background thread. A result with status 9000 is followed by a form
 * POST that sets the order's state to 2 on the server. The worker thread then sends one of three
 * message codes to the handler. The handler runs on the main thread, closes the progress dialog
 * and shows a toast. For code 1006 the worker first writes the text to show into the info field.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyActivity;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝付款
 */
public class AlipayActivity extends MyActivity {

	private TextView subject, body, price;
	private Button pay, cancel;
	private ProgressDialog dialog;

	private String orderNo = "";
	private String orderName = "";
	private double salePrice;
	/**
	 * Text shown for code 1006. It must be assigned before the message is sent, because the
	 * handler reads it only when the message arrives.
	 */
	private String info = "";

	// 1005 付款成功，1006 付款已提交但状态更新失败，1008 未付款
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			switch (msg.what) {
			case 1005:
				MyUtil.toastShow(AlipayActivity.this, "支付成功");
				// Codes 1005 and 1006 both close the screen, since the SDK reported the payment as
				// done. Code 1008 leaves it open so the user can press pay again.
				finish();
				break;
			case 1006:
				MyUtil.toastShow(AlipayActivity.this, info);
				finish();
				break;
			case 1008:
				MyUtil.toastShow(AlipayActivity.this, "支付失败，订单未付款");
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alipay);
		TAG = "AlipayActivity";

		orderNo = getIntent().getStringExtra("orderNo");
		orderName = getIntent().getStringExtra("orderName");
		// A missing price extra becomes 0, which the price view then shows as "0.0元".
		salePrice = getIntent().getDoubleExtra("salePrice", 0);
		// Fallback title: orderNo "A12" with no or empty orderName gives "订单A12".
		if (orderName == null || orderName.equals("")) {
			orderName = "订单" + orderNo;
		}

		subject = (TextView) findViewById(R.id.product_subject);
		body = (TextView) findViewById(R.id.product_body);
		price = (TextView) findViewById(R.id.product_price);
		pay = (Button) findViewById(R.id.pay);
		cancel = (Button) findViewById(R.id.cancel);

		subject.setText(orderName);
		body.setText(orderNo);
		price.setText(salePrice + "元");

		pay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pay();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 调用支付，成功后提交订单状态（2：已付款未送货）
	 */
	private void pay() {
		// Indeterminate and cancelable by the user. The handler dismisses it only if it is still
		// showing, so a cancelled dialog is not touched again.
		dialog = ProgressDialog.show(this, null, "正在支付", false, true);
		new Thread() {
			public void run() {
				// Example: orderNo "A12", orderName "Milk" and salePrice 5.5 give
				// out_trade_no="A12"&subject="Milk"&total_fee="5.5".
				String orderInfo = "out_trade_no=\"" + orderNo + "\"&subject=\"" + orderName
						+ "\"&total_fee=\"" + salePrice + "\"";
				// PayTask.pay blocks until the SDK returns a result, which is why it runs on this
				// worker thread rather than the main thread.
				String payResult = new PayTask(AlipayActivity.this).pay(orderInfo, true);
				Log.e(TAG, "payResult = " + payResult);
				// Only a result containing resultStatus={9000} counts as paid. Null or any other
				// status sends 1008 and skips the server update entirely.
				if (payResult == null || !payResult.contains("resultStatus={9000}")) {
					handler.sendEmptyMessage(1008);
					return;
				}
				String result = MyHttpClient.sPost(Constant.PAY_ORDER, "orderId=" + orderNo + "&state=2");
				// sPost returns "" on any network failure, so an empty string means the server was
				// not reached. In that case, and when the reply is not valid JSON, the user is
				// still told the payment went through.
				if (!result.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "payOrder = " + jsonObject.toString());
						if (jsonObject.getBoolean("success")) {
							handler.sendEmptyMessage(1005);
						} else {
							info = "支付成功，" + jsonObject.optString("info");
							handler.sendEmptyMessage(1006);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						info = "支付成功，连接服务器失败";
						handler.sendEmptyMessage(1006);
					}
				} else {
					info = "支付成功，连接服务器失败";
					handler.sendEmptyMessage(1006);
				}
			};
		}.start();
	}
}
