/*
 * Collects an individual seller's ID number, shop or service name, payment account and disclaimer
 * consent, and checks them when Register is tapped. It then posts them, with the user id and
 * location held in MyApplication, from a background thread. That thread parses the JSON reply and
 * reports back through handler. The handler closes the progress dialog and then either finishes
 * the host activity or toasts the failure text stored in info. The disclaimer checkbox listener
 * keeps checkState up to date for inputCheck. The worker writes info before it sends a message,
 * and the main thread reads it when that message arrives.
 */
package com.britevio.nearmyhome.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyApplication;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.activity.DisclaimerActivity;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IndividualRegisterFragment2 extends Fragment {

	private View view;
	private MyApplication app;
	private EditText cardId,shopName,serviceName,accountIdCard;
	private RadioGroup paymentSelect;
	private CheckBox disclaimerCheck;
	private TextView disclaimerText;
	private Button register;
	private ProgressDialog dialog;
	private String TAG = "IndividualRegisterFragment2";
	/**
	 * Sent as the accountType request parameter; inputCheck rejects the value 0.
	 */
	private int accountType = 1;// 支付方式
	/**
	 * Kept in step with disclaimerCheck by its listener; registration is blocked until it is true.
	 */
	private boolean checkState = false;
	/**
	 * Failure text for the handler, set before REGISTER_FAILED is sent, either from the server's
	 * info field or a fixed connection-failure message.
	 */
	private String info;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// view must be assigned before init(), because every findViewById call in init goes
		// through it.
		view = inflater.inflate(R.layout.fragment_individual_register2, null);
		init();
		return view;
	}

	private void init() {
		app = (MyApplication) getActivity().getApplication();
		cardId = (EditText) view
				.findViewById(R.id.id_number_individual_register2);
		shopName = (EditText) view
				.findViewById(R.id.shop_name_individual_register2);
		serviceName = (EditText) view
				.findViewById(R.id.service_shop_name_individual_register2);
		accountIdCard = (EditText) view
				.findViewById(R.id.card_number_individual_register2);
		disclaimerCheck = (CheckBox) view
				.findViewById(R.id.disclaimer_check_individual_register2);
		disclaimerText = (TextView) view
				.findViewById(R.id.disclaimer_text_individual_register2);
		register = (Button) view
				.findViewById(R.id.register_individual_register2);
		disclaimerCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							checkState = true;
						} else {
							checkState = false;
						}
					}
				});
		disclaimerText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),
						DisclaimerActivity.class));
			}
		});
		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The request starts only when all checks pass; otherwise inputCheck has already
				// shown a toast explaining why.
				if (inputCheck()) {
					register();
				}
			}
		});
	}

	/**
	 * Checks fields in a fixed order and stops at the first failure, so one tap shows one message.
	 * Shop and service names pass if either is non-empty: shop "A" with an empty service name
	 * passes. Returns true only when no branch fired.
	 */
	private boolean inputCheck() {
		boolean check = false;
		if (cardId.getText().toString().equals("")) {
			MyUtil.toastShow(getActivity(), "请输入身份证号");
		} else if (shopName.getText().toString().equals("")
				&& serviceName.getText().toString().equals("")) {
			MyUtil.toastShow(getActivity(), "商铺或者服务至少填一个");
		} else if (accountType == 0) {
			MyUtil.toastShow(getActivity(), "请选择支付方式");
		} else if (accountIdCard.getText().toString().equals("")) {
			MyUtil.toastShow(getActivity(), "请输入银行卡号");
		} else if (!checkState) {
			MyUtil.toastShow(getActivity(), "请同意免责协议");
		} else {
			check = true;
		}
		return check;
	}

	private void register() {
		// Arguments are indeterminate false and cancelable true, so Back can close the dialog, but
		// that does not stop the worker thread.
		dialog = ProgressDialog.show(getActivity(), null, "正在注册", false, true);
		new Thread() {
			public void run() {
				// Field values are read from the EditTexts on this worker thread at send time.
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", app.userId);
				params.put("idCard", cardId.getText().toString());
				params.put("shopName", shopName.getText().toString());
				params.put("serviceName", serviceName.getText().toString());
				params.put("accountType", "" + accountType);
				params.put("accountIdCard", accountIdCard.getText().toString());
				params.put("companyName", "");
				params.put("imgType", "1");
				params.put("phoneType", "1");
				params.put("bussLatitude", app.latitude);
				params.put("bussLongitude", app.longitude);
				// The files map stays empty, so no file part is attached, and img is sent as an
				// empty text field.
				Map<String, File> files = new HashMap<String, File>();
				params.put("img", "");
				try {
					String result = MyHttpClient
							.post(Constant.SALER_APPLY,
									params, files);
					JSONObject jsonObject = new JSONObject(result);
					Log.e(TAG, "result = "+ jsonObject.toString());
					boolean success = jsonObject.getBoolean("success");
					if (success) {
						handler.sendEmptyMessage(Constant.REGISTER_SUCCESS);
					} else {
						info = jsonObject.getString("info");
						handler.sendEmptyMessage(Constant.REGISTER_FAILED);
					}
				} catch (Exception e) {
					info = "连接服务器失败";
					handler.sendEmptyMessage(Constant.REGISTER_FAILED);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Created as a field initializer when the fragment is built, so its messages are handled on
	 * that thread and can touch the UI.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// A reply can arrive after the fragment has been detached; getActivity() is then null,
			// and the toast and finish below would fail.
			if (getActivity() == null) {
				return;// 界面已关闭
			}
			switch (msg.what) {
			case Constant.REGISTER_SUCCESS:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(getActivity(), "注册成功");
				// Success closes the whole host activity, not just this fragment.
				getActivity().finish();
				break;
			case Constant.REGISTER_FAILED:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(getActivity(), info);
				break;
			default:
				break;
			}
		};
	};
}
