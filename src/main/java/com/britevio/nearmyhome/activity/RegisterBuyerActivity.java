/*
 * Registers a buyer account. Tapping the icon bar opens a gallery picker, and onActivityResult
 * decodes the chosen image for preview and keeps its path. The register button runs inputCheck,
 * which stores MD5 hashes of both passwords and validates the fields in a fixed order. Only if
 * every check passes does register post the form and the optional image on a worker thread. The
 * handler then dismisses the dialog and either toasts info or closes the activity on success.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyActivity;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 买家注册activity
 */
public class RegisterBuyerActivity extends MyActivity {

	private RelativeLayout iconBar;
	private EditText nickname, phone, addr, username, password, confirmPassword;
	private ImageView icon;
	private Button register, back;

	/**
	 * Reused for the gallery pick each time the positive button is tapped.
	 */
	private Intent intent;
	private Bitmap bitmap;
	/**
	 * pass and confirmPass hold the MD5 hashes set by inputCheck, and register sends pass, so
	 * inputCheck must run first. An empty filePath means no picture has been chosen.
	 */
	private String info = "", pass = "", confirmPass = "", filePath = "";

	private ProgressDialog dialog;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread; the worker writes info before it sends REGISTER_FAILED.
			switch (msg.what) {
			// registration failed
			case Constant.REGISTER_FAILED:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(RegisterBuyerActivity.this, info);
				break;

			// registration succeeded
			case Constant.REGISTER_SUCCESS:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				MyUtil.toastShow(RegisterBuyerActivity.this, "注册成功");
				// Closes the registration screen once the server confirms success.
				finish();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_buyer);

		init();
	}

	private void init() {

		TAG = "RegisterBuyerActivity";

		iconBar = (RelativeLayout) findViewById(R.id.icon_bar_activity_register_buyer);
		icon = (ImageView) findViewById(R.id.icon_register_buyer);
		nickname = (EditText) findViewById(R.id.real_name_register_buyer);
		phone = (EditText) findViewById(R.id.phone_register_buyer);
		addr = (EditText) findViewById(R.id.addr_register_buyer);
		username = (EditText) findViewById(R.id.user_name_regiser_buyer);
		password = (EditText) findViewById(R.id.password_regiser_buyer);
		confirmPassword = (EditText) findViewById(R.id.confirm_password_buyer);
		register = (Button) findViewById(R.id.register_register_buyer);
		back = (Button) findViewById(R.id.back_activity_register_buyer);

		iconBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getImage();
			}
		});

		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The order matters here: inputCheck computes the password hash that register
				// sends.
				if (inputCheck()) {
					register();
				}
			}
		});

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RegisterBuyerActivity.this.finish();
			}
		});

	}

	private void getImage() {

		// Only the positive button opens a picker; the negative button just dismisses the dialog.
		new AlertDialog.Builder(this).setTitle("请选择图片").setPositiveButton("相册", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// The chooser wraps ACTION_PICK, and the result returns to onActivityResult.
				startActivityForResult(Intent.createChooser(intent, "选择图片"), Constant.SELECT_IMAGE);
			}
		}).setNegativeButton("", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		}).create().show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is not checked, so any OK result is handled as an image pick. data is read
		// only in this branch.
		if (resultCode == RESULT_OK) {
			Uri uri = data.getData();
			String path = MyUtil.imagePath(this, uri);
			// When no path can be obtained, the user is asked to pick a picture, and the earlier
			// preview and filePath stay as they were.
			if (path == null) {
				MyUtil.toastShow(this, "请选择图片");
				return;
			}
			Log.e(TAG, "path = " + path);

			bitmap = MyUtil.decodeFile(path);
			icon.setImageBitmap(bitmap);
			// register later uploads the file at this path.
			filePath = path;

		} else {
			MyUtil.toastShow(this, "请选择图片");
		}

	}

	private boolean inputCheck() {

		// valid starts false, so every failed check falls through and returns false.
		boolean valid = false;
		try {
			// The hashes are computed before the field checks. If hashing throws, the exception is
			// only printed, and pass and confirmPass keep their previous values.
			pass = MyUtil.MD5Encode(password.getText().toString());
			confirmPass = MyUtil.MD5Encode(confirmPassword.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The checks run in this order and only the first failure is shown. For example, if both
		// the username and the password are empty, only the username prompt appears.
		if (username.getText().toString().equals("")) {
			MyUtil.toastShow(this, "请输入用户名");
		} else if (password.getText().toString().equals("")) {
			MyUtil.toastShow(this, "请输入密码");
		} else if (confirmPassword.getText().toString().equals("")) {
			MyUtil.toastShow(this, "请确认密码");
		} else if (!pass.equals(confirmPass)) {
			MyUtil.toastShow(this, "两次密码不一致");
		} else if (addr.getText().toString().equals("")) {
			MyUtil.toastShow(this, "请输入收货地址");
		} else if (nickname.getText().toString().equals("")) {
			MyUtil.toastShow(this, "请输入真实姓名");
		} else if (phone.getText().toString().equals("")) {
			MyUtil.toastShow(this, "请输入联系电话");
		} else {
			valid = true;
		}

		return valid;
	}

	private void register() {

		dialog = ProgressDialog.show(this, null, "正在注册", false, true);

		new Thread() {

			@Override
			public void run() {

				// phoneType is fixed at "1", and the location comes from the application object.
				Map<String, String> params = new HashMap<String, String>();
				params.put("nickname", nickname.getText().toString());
				params.put("phone", phone.getText().toString());
				params.put("address", addr.getText().toString());
				params.put("userName", username.getText().toString());
				params.put("password", pass);
				params.put("phoneType", "1");
				params.put("latitude", app.latitude);
				params.put("longitude", app.longitude);

				Map<String, File> files = new HashMap<String, File>();

				// With no picture, an empty "img" text field is sent and there is no file part;
				// otherwise the image goes into the file map under the same key.
				if (filePath.equals("")) {
					params.put("img", "");
				} else {
					File file = new File(filePath);
					files.put("img", file);
				}

				try {
					// Any exception, from the network or from JSON parsing, ends in the same
					// connection-failure message.
					String result = MyHttpClient.post(Constant.REGISTER_BUYER_URL,
							params, files);

					JSONObject jsonObject = new JSONObject(result);
					Log.e(TAG, "result = " + jsonObject.toString());
					boolean success = jsonObject.getBoolean("success");
					if (success) {
						handler.sendEmptyMessage(Constant.REGISTER_SUCCESS);
					} else {
						// The server's info text becomes the failure toast.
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
}
