/*
 * Lets a logged-in user change their password. inputCheck MD5-encodes the three fields, then
 * checks that none is empty and that the new and confirm hashes match. updatePassword then posts
 * userId with the old and new hashes to UPDATE_PASS on a worker thread. The handler shows the
 * outcome on the main thread. On success the plain new password goes into app.passwrod and the
 * "pass" preference, the same key MainActivity's loadUser reads.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyActivity;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ModificationPasswordActivity extends MyActivity{
	
	
	private Button back,submit;
	private EditText oldPassword,newPassword,confirmPassword;
	/** 提交中提示窗 */
	private ProgressDialog dialog;
	/** 服务器信息 */
	private String info = "";
	/** 加密后的密码 */
	private String oldPass = "",newPass = "",confirmPass = "";
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.SUCCESSFUL:
				if(dialog != null && dialog.isShowing())dialog.dismiss();
				MyUtil.toastShow(ModificationPasswordActivity.this, "修改成功");
				// The plain text is stored, not the hash, because MainActivity's autoLogin encodes
				// app.passwrod itself before sending it.
				app.passwrod = newPassword.getText().toString();
				PreferenceManager.getDefaultSharedPreferences(ModificationPasswordActivity.this).edit()
						.putString("pass", app.passwrod).commit();
				finish();
				break;
			case Constant.FAILED:
				if(dialog != null && dialog.isShowing())dialog.dismiss();
				MyUtil.toastShow(ModificationPasswordActivity.this, info);
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modification_password);
		
		init();
	}
	
	/**
	 * 初始化
	 */
	private void init(){
		oldPassword = (EditText)findViewById(R.id.old_password_modification_password);
		newPassword = (EditText)findViewById(R.id.new_password_modification_password);
		confirmPassword = (EditText)findViewById(R.id.confirm_password_modification_password);
		
		submit = (Button)findViewById(R.id.submit_modification_password);
		back = (Button)findViewById(R.id.back_activity_modification_password);
		
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(inputCheck()){
					updatePassword();
				}
			}
		});
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * 输入效验
	 */
	private boolean inputCheck(){
		// The hashes are computed before the empty checks. If encoding throws, the fields keep
		// their previous values, which start as "".
		try {
			oldPass = MyUtil.MD5Encode(oldPassword.getText().toString());
			newPass = MyUtil.MD5Encode(newPassword.getText().toString());
			confirmPass = MyUtil.MD5Encode(confirmPassword.getText().toString());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if(oldPassword.getText().toString().equals("")){
			MyUtil.toastShow(this, "请输入旧密码");
		}else if(newPassword.getText().toString().equals("")){
			MyUtil.toastShow(this, "请输入新密码");
		}else if(confirmPassword.getText().toString().equals("")){
			MyUtil.toastShow(this, "请确认密码");
		}else if(!newPass.equals(confirmPass)){
			MyUtil.toastShow(this, "两次密码不一致");
		}else{
			return true;
		}
		return false;
	}
	
	/**
	 * 修改密码
	 */
	private void updatePassword(){
		// The dialog is cancelable, but cancelling it does not stop the thread, and the handler
		// still reacts to its result.
		dialog = ProgressDialog.show(this, null, "正在提交", false, true);
		new Thread(){
			public void run() {
				String param = "userId=" + app.userId + "&oldPwd=" + oldPass
						+ "&newPwd=" + newPass;
				String result = MyHttpClient.sPost(Constant.UPDATE_PASS, param);
				// An empty reply becomes the connection-failed message. A JSONException sends no
				// message at all, so the dialog stays open.
				if (!result.equals("")) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						Log.e("", jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if(success){
							
							handler.sendEmptyMessage(Constant.SUCCESSFUL);
						}else{
							info = jsonObject.getString("info");
							handler.sendEmptyMessage(Constant.FAILED);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					info = "连接服务器失败";
					handler.sendEmptyMessage(Constant.FAILED);
				}
			};
		}.start();
	}
}
