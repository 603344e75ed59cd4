/*
 * Runs the sign-up form for an individual seller account. init binds the views. Tapping the icon
 * bar opens a gallery picker, and the chosen path is previewed and kept in filePath; the checkbox
 * keeps checkState in step. The register button runs inputCheck, which also hashes both password
 * fields into pass and confirmPass. Only when every check passes does register post the form
 * fields and the optional image on a background thread. The worker stores the server's message in
 * info and sends REGISTER_SUCCESS or REGISTER_FAILED, and the handler then dismisses the dialog
 * and either finishes the host activity or toasts info.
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

public class IndividualRegisterFragment extends Fragment {
	
	private String TAG = "IndividualRegisterFragment";
	private View view;
	// 应用加载完成的对象
	private MyApplication app;
	// 提示框
	private ProgressDialog dialog;
	
	private RelativeLayout iconBar;
	private ImageView icon;
	private EditText account;
	private EditText password;
	private EditText confirmPassword;
	private EditText IDNumber;
	private EditText shopName;
	private EditText serviceShopName;
	private EditText cardNumber;
	private RadioGroup bankcardSelect;
	private CheckBox disclaimerCheck;
	private TextView disclaimerText;
	private Button register;
	
	/**
	 * Starts at 1 and is sent as the accountType parameter; inputCheck rejects the value 0.
	 */
	private int accountType = 1;
	
	private String info = "";
	/**
	 * Hashed password and confirmation, filled by inputCheck; register sends pass, so the check
	 * must run before it.
	 */
	private String pass = "";
	private String confirmPass = "";
	private Bitmap bitmap;
	private Intent intent;
	/**
	 * Empty means no image was picked; register then sends "img" as an empty text field instead of
	 * a file.
	 */
	private String filePath = "";
	//免责状态
	private boolean checkState = false;
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A message can arrive after the screen is gone, when getActivity returns null, so it
			// is dropped instead of calling toast or finish on nothing.
			if (getActivity() == null) {
				return;// 界面已关闭
			}
			switch (msg.what) {
			// 注册成功
			case Constant.REGISTER_SUCCESS:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(getActivity(), "注册成功");
				// On success the whole host activity is closed, not just this fragment.
				getActivity().finish();
				break;
			// 注册失败
			case Constant.REGISTER_FAILED:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(getActivity(), info);
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_individual_register, null);
		init();
		return view;
	}
	
	private void init() {
		app = (MyApplication) getActivity().getApplication();
		iconBar = (RelativeLayout) view.findViewById(R.id.icon_bar_fragment_individual_register);
		icon = (ImageView) view.findViewById(R.id.icon_fragment_individual_register);
		account = (EditText) view.findViewById(R.id.account_individual_register);
		password = (EditText) view.findViewById(R.id.password_individual_register);
		confirmPassword = (EditText) view.findViewById(R.id.confirm_password_individual_register);
		IDNumber = (EditText) view.findViewById(R.id.id_number_individual_register);
		shopName = (EditText) view.findViewById(R.id.shop_name_individual_register);
		serviceShopName = (EditText) view.findViewById(R.id.service_shop_name_individual_register);
		cardNumber = (EditText) view.findViewById(R.id.card_number_individual_register);
		disclaimerCheck = (CheckBox) view.findViewById(R.id.disclaimer_check_individual_register);
		disclaimerText = (TextView) view.findViewById(R.id.disclaimer_text_individual_register);
		register = (Button) view.findViewById(R.id.register_individual_register);
		
		iconBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getImage();
			}
		});
		
		disclaimerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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
		
		register.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (inputCheck()) {
					register();
				}
			}
		});
	}
	
	// 检查输入
	private boolean inputCheck() {
		// Stays false unless every check passes; the first failing check shows its toast and the
		// rest are skipped.
		boolean result = false;
		
		// Hashing happens before the checks; if MD5Encode throws, pass and confirmPass keep
		// whatever values they held before, at first "".
		try {
			pass = MyUtil.MD5Encode(password.getText().toString());
			confirmPass = MyUtil.MD5Encode(confirmPassword.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (account.getText().toString().equals("")) {
			MyUtil.toastShow(getActivity(), "请输入账户名");
		} else if (password.getText().toString().equals("")) {
			MyUtil.toastShow(getActivity(), "请输入密码");
		} else if (confirmPassword.getText().toString().equals("")) {
			MyUtil.toastShow(getActivity(), "请确认密码");
		} else if (! pass.equals(confirmPass)) {
			MyUtil.toastShow(getActivity(), "两次密码不一致");
		} else if (IDNumber.getText().toString().equals("")) {
			MyUtil.toastShow(getActivity(), "请输入身份证号");
		} else if (shopName.getText().toString().equals("") && serviceShopName.getText().toString().equals("")) {
			MyUtil.toastShow(getActivity(), "商铺或者服务至少输入一个");
		} else if (accountType == 0) {
			MyUtil.toastShow(getActivity(), "请选择支付方式");
		} else if (cardNumber.getText().toString().equals("")) {
			MyUtil.toastShow(getActivity(), "请输入卡号");
		} else if (! checkState) {
			MyUtil.toastShow(getActivity(), "请同意免责协议");
		} else {
			result = true;
		}
		
		return result;
	}
	
	// 选择图片
	private void getImage() {
		new AlertDialog.Builder(getActivity())
		.setTitle("请选择图片")
		.setPositiveButton("相册", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Picks from external image storage; the result comes back through
				// onActivityResult under the SELECT_IMAGE request code.
				intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(Intent.createChooser(intent, "选择图片"),Constant.SELECT_IMAGE);
			}
		})
		.setNegativeButton("", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create()
		.show();
	}
	
	// 选择图片返回
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Switches on resultCode only, so any non-OK result, such as a cancelled picker, shows the
		// "choose an image" toast.
		switch(resultCode)
		{
			case Activity.RESULT_OK:
				Uri uri = data.getData();
				String path = MyUtil.imagePath(getActivity(), uri);
				// When the URI can't be turned into a path, the previous preview and filePath stay
				// unchanged.
				if (path == null) {
					MyUtil.toastShow(getActivity(), "请选择图片");
					return;
				}
				Log.e(TAG, "path = " + path);
				// The decoded bitmap is only used for the preview; register uploads the file at
				// filePath.
				bitmap = MyUtil.decodeFile(path);
				icon.setImageBitmap(bitmap);
				filePath = path;
			break;
			default:
				MyUtil.toastShow(getActivity(), "请选择图片");
			break;
		}
	}
	
	// 注册
	private void register() {
		dialog = ProgressDialog.show(getActivity(), null, "正在注册", false, true);
		new Thread() {
			@Override
			public void run() {
				// The form values are read when the thread runs, and the password goes out as the
				// pass hash, not as plain text.
				Map<String, String> params = new HashMap<String, String>();
				params.put("userName", account.getText().toString());
				params.put("password", pass);
				params.put("idCard", IDNumber.getText().toString());
				params.put("shopName", shopName.getText().toString());
				params.put("serviceName", serviceShopName.getText().toString());
				params.put("accountType", accountType + "");
				params.put("accountIdCard", cardNumber.getText().toString());
				// Fixed values for this form: an empty company name and "1" for both imgType and
				// phoneType.
				params.put("companyName", "");
				params.put("imgType", "1");
				params.put("phoneType", "1");
				params.put("bussLatitude", app.latitude);
				params.put("bussLongitude", app.longitude);
				Map<String, File> files = new HashMap<String, File>();
				
				if (filePath.equals("")) {
					params.put("img", "");
				} else {
					File file = new File(filePath);
					files.put("img", file);
				}
				
				try {
					// Sends the fields and the optional image file together; any exception, from
					// the network or from the JSON, ends in REGISTER_FAILED with the generic
					// connection message.
					String result = MyHttpClient.post(Constant.REGISTER_SALER_URL, params, files);
					JSONObject jsonObject = new JSONObject(result);
					Log.e(TAG, "result = " + jsonObject.toString());
					boolean success = jsonObject.getBoolean("success");
					if (success) {
						handler.sendEmptyMessage(Constant.REGISTER_SUCCESS);
					} else {
						// info is set before the message is sent, so the handler toasts the
						// server's own reason.
						info = jsonObject.getString("info");
						handler.sendEmptyMessage(Constant.REGISTER_FAILED);
					}
				} catch (Exception e) {
					info = "连接服务器失败";
					handler.sendEmptyMessage(Constant.REGISTER_FAILED);
					e.printStackTrace();
				}
			};
		}.start();
	}

}
