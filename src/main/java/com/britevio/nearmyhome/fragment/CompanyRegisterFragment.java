/*
 * Business account registration screen: collects account, password, company name, bank card
 * number, a business license image and disclaimer consent, then uploads them in one multipart
 * POST. The register button calls register() only after inputCheck passes. register() shows a
 * progress dialog and posts from a background thread, which reports REGISTER_SUCCESS or
 * REGISTER_FAILED through handler so the dialog, toast and finish happen on the main thread.
 * Shared state links the steps: inputCheck hashes pass for register, onActivityResult sets the
 * filePath that inputCheck requires, and the worker writes info before a failure message.
 */
package com.britevio.nearmyhome.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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

public class CompanyRegisterFragment extends Fragment {
	private String TAG = "CompanyRegisterFragment";
	private View view;
	private ProgressDialog dialog;
	private MyApplication app;
	private Intent intent;
	/**
	 * Sent as the accountType parameter; inputCheck rejects 0, and it starts at 1.
	 */
	private int accountType = 1;
	private EditText account, password, confirmPassword, companyName, cardNumber;
	private RadioGroup paymentSelect;
	private RelativeLayout iconBar;
	private ImageView icon;
	private Bitmap bitmap;
	private Button register;
	private CheckBox disclaimerCheck;
	private TextView disclaimerText;
	/**
	 * info holds the toast text for a failed attempt; pass and confirmPass are MD5 hashes filled
	 * by inputCheck; filePath is the picked license image, empty until one is chosen.
	 */
	private String info = "", pass = "", confirmPass = "", filePath = "";
	/**
	 * Mirrors the disclaimer checkbox; inputCheck refuses to register while it is false.
	 */
	private boolean checkState = false;

	/**
	 * Built on the thread that creates the fragment, so handleMessage runs there and may touch
	 * views, while the worker thread only sends message codes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The fragment may be detached by the time the upload finishes; without this check the
			// toast and finish would dereference a null activity.
			if (getActivity() == null) {
				return;// 界面已关闭
			}
			switch (msg.what) {
			case Constant.REGISTER_SUCCESS:
				if (null != dialog && dialog.isShowing())
					dialog.dismiss();
				MyUtil.toastShow(getActivity(), "注册成功");
				getActivity().finish();
				break;
			case Constant.REGISTER_FAILED:
				if (null != dialog && dialog.isShowing())
					dialog.dismiss();
				MyUtil.toastShow(getActivity(), info);
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout attributes are not resolved against
		// container; init reads view, so it must run after this assignment.
		view = inflater.inflate(R.layout.fragment_company_register, null);
		init();

		return view;
	}

	private void init() {
		app = (MyApplication) getActivity().getApplication();
		account = (EditText) view.findViewById(R.id.user_name_company_register);
		password = (EditText) view.findViewById(R.id.password_company_register);
		confirmPassword = (EditText) view
				.findViewById(R.id.confirm_password_company_register);
		companyName = (EditText) view
				.findViewById(R.id.company_name_company_register);
		cardNumber = (EditText) view.findViewById(R.id.card_id_company_register);
		iconBar = (RelativeLayout) view
				.findViewById(R.id.icon_fragment_company_register);
		icon = (ImageView) view
				.findViewById(R.id.add_business_license_company_register);
		register = (Button) view.findViewById(R.id.register_company_register);
		disclaimerCheck = (CheckBox) view
				.findViewById(R.id.disclaimer_check_fragment_company_register);
		disclaimerText = (TextView) view
				.findViewById(R.id.disclaimer_text_fragment_company_register);

		iconBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				getImage();
			}
		});
		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (inputCheck()) {
					register();
				}
			}
		});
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
				intent = new Intent(getActivity(), DisclaimerActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Both fields are hashed before any check so the mismatch test compares hashes; if hashing
	 * throws, the trace is printed and pass and confirmPass keep their earlier values. Checks run
	 * in order and the first failure toasts and returns false, e.g. a filled account with an empty
	 * password stops at the enter-password toast.
	 */
	private boolean inputCheck() {
		try {
			pass = MyUtil.MD5Encode(password.getText().toString());
			confirmPass = MyUtil.MD5Encode(confirmPassword.getText()
					.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only an exactly empty string fails, so input of just spaces passes this check.
		if (account.getText().toString().equals("")) {
			MyUtil.toastShow(getActivity(), "请输入账户");
			return false;
		} else if (password.getText().toString().equals("")) {
			MyUtil.toastShow(getActivity(), "请输入密码");
			return false;
		} else if (confirmPassword.getText().toString().equals("")) {
			MyUtil.toastShow(getActivity(), "请确认密码");
			return false;
		} else if (!pass.equals(confirmPass)) {
			MyUtil.toastShow(getActivity(), "两次密码不一致");
			return false;
		} else if (companyName.getText().toString().equals("")) {
			MyUtil.toastShow(getActivity(), "请输入公司名");
			return false;
		} else if (filePath.equals("")) {
			MyUtil.toastShow(getActivity(), "请选择选择营业执照");
			return false;
		} else if (accountType == 0) {
			MyUtil.toastShow(getActivity(), "请选择银行卡");
			return false;
		} else if (cardNumber.getText().toString().equals("")) {
			MyUtil.toastShow(getActivity(), "请输入银行卡号");
			return false;
		} else if (!checkState) {
			MyUtil.toastShow(getActivity(), "请同意免责协议");
			return false;
		} else {
			return true;
		}

	}

	/**
	 * The album button launches a picker for request code SELECT_IMAGE, whose result comes back
	 * through onActivityResult; the unlabeled negative button only dismisses.
	 */
	private void getImage() {
		new AlertDialog.Builder(getActivity()).setTitle("请选择图片")
				.setPositiveButton("相册", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						intent = new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(
								Intent.createChooser(intent, "选择图片"), Constant.SELECT_IMAGE);

					}
				}).setNegativeButton("", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as backing out of the picker, only shows a toast
		// and leaves filePath as it was.
		if (Activity.RESULT_OK == resultCode) {
			Uri uri = data.getData();
			String path = MyUtil.imagePath(getActivity(), uri);
			// When no file path is resolved for the URI, filePath keeps its old value and the user
			// is asked again.
			if (path == null) {
				MyUtil.toastShow(getActivity(), "请选择图片");
				return;
			}
			Log.e(TAG, "path = " + path);
			bitmap = MyUtil.decodeFile(path);
			icon.setImageBitmap(bitmap);
			// Set only after the preview is shown; inputCheck treats a non-empty value as a chosen
			// license.
			filePath = path;
		} else {
			MyUtil.toastShow(getActivity(), "请选择图片");
		}
	}

	private void register() {
		// Cancelable, so backing out hides the dialog while the upload thread keeps running and
		// the handler still reports its outcome.
		dialog = ProgressDialog.show(getActivity(), null, "正在注册", false, true);
		// Android does not allow network calls on the main thread, so the upload runs here and
		// hands results back through handler.
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("userName", account.getText().toString());
				// Sends the MD5 hash computed by inputCheck, not the typed password.
				params.put("password", pass);
				params.put("idCard", "");
				params.put("shopName", companyName.getText().toString());
				// The company name fills shopName, serviceName and companyName alike.
				params.put("serviceName", companyName.getText().toString());
				params.put("accountType", accountType + "");
				params.put("accountIdCard", cardNumber.getText().toString());
				params.put("companyName", companyName.getText().toString());
				params.put("imgType", "2");
				params.put("phoneType", "1");
				params.put("bussLatitude", app.latitude);
				params.put("bussLongitude", app.longitude);

				Map<String, File> files = new HashMap<String, File>();
				File file = new File(filePath);
				files.put("img", file);
				try {
					String result = MyHttpClient.post(
							
							Constant.REGISTER_SALER_URL,
							params, files);
					JSONObject jsonObject = new JSONObject(result);
					Log.e(TAG, "result = " + jsonObject.toString());
					// A missing success or info key throws JSONException, which lands in the catch
					// below as a generic failure.
					boolean success = jsonObject.getBoolean("success");
					if (success) {
						handler.sendEmptyMessage(Constant.REGISTER_SUCCESS);
					} else {
						info = jsonObject.getString("info");
						handler.sendEmptyMessage(Constant.REGISTER_FAILED);
					}

				} catch (Exception e) {
					// Network and parse errors all end here; info is set before the message is
					// sent so the handler shows this text.
					info = "连接服务器失败";
					handler.sendEmptyMessage(Constant.REGISTER_FAILED);
					e.printStackTrace();
				}
			};
		}.start();
	}
}
