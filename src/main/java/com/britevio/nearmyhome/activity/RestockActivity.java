/*
 * Lists suppliers for restocking. onCreate binds the views and calls getSupplier, which posts the
 * user id on a worker thread and parses the returned supplier array into supplierList. The worker
 * then signals the handler, which either sets a SupplierAdapter over the list or toasts info.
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
import android.widget.ListView;

import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyActivity;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.adapter.SupplierAdapter;
import com.britevio.nearmyhome.entity.Supplier;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 补货界面activity
 */
public class RestockActivity extends MyActivity {

	private Button back;
	private ListView listView;

	/**
	 * The worker fills this list, and the adapter gets it only after the SUCCESSFUL message.
	 */
	private List<Supplier> supplierList = new ArrayList<Supplier>();

	/**
	 * Carries the failure text from the worker thread to the FAILED branch.
	 */
	private String info = "";

	private ProgressDialog dialog;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// loading succeeded
			case Constant.SUCCESSFUL:
				// The dialog was shown as cancelable, so it may already be closed when this
				// message arrives.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				listView.setAdapter(new SupplierAdapter(RestockActivity.this, supplierList));
				break;

			// loading failed
			case Constant.FAILED:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(RestockActivity.this, info);
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restock);

		TAG = "RestockActivity";

		back = (Button) findViewById(R.id.back_activity_restock);
		listView = (ListView) findViewById(R.id.list_restock);

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RestockActivity.this.finish();
			}
		});

		getSupplier();
	}

	private void getSupplier() {

		dialog = ProgressDialog.show(this, null, "正在加载", false, true);

		new Thread() {

			@Override
			public void run() {
				// The user id comes from the application object, and supplierTime is sent empty.
				String param = "userId=" + app.userId + "&supplierTime=";
				String result = MyHttpClient.sPost(Constant.SUPPLIERS_LIST,
						param);

				// An empty result and a JSON error both end with the same connection-failure
				// message.
				if (!result.equals("")) {

					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "result = " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success) {

							// The supplier array sits inside the data object.
							JSONArray supplier = jsonObject.getJSONObject("data").getJSONArray("supplier");

							for (int i = 0; i < supplier.length(); i++) {

								Supplier supp = new Supplier();
								// Each entry maps sellerIcon, sellerId, superId and sellerName
								// onto a Supplier. If parsing fails partway, the earlier entries
								// stay in the list, but FAILED is sent, so no adapter is set.
								supp.setIcon(supplier.getJSONObject(i).getString("sellerIcon"));
								supp.setId(supplier.getJSONObject(i).getString("sellerId"));
								supp.setSuperId(supplier.getJSONObject(i).getString("superId"));
								supp.setName(supplier.getJSONObject(i).getString("sellerName"));
								supplierList.add(supp);
							}

							handler.sendEmptyMessage(Constant.SUCCESSFUL);

						} else {
							info = jsonObject.getString("info");
							handler.sendEmptyMessage(Constant.FAILED);
						}

					} catch (JSONException e) {

						e.printStackTrace();
						info = "连接服务器失败";
						handler.sendEmptyMessage(Constant.FAILED);
					}
				} else {
					info = "连接服务器失败";
					handler.sendEmptyMessage(Constant.FAILED);
				}
			}
		}.start();

	}
}
