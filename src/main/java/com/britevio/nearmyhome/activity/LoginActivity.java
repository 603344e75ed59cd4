/*
 * Signs a user in with an account name and an MD5-hashed password, or offers a choice between
 * buyer and seller registration. login() sends the credentials and the app's stored location from
 * a worker thread, copies the returned profile into the shared app object and reports to the
 * main-thread handler. On success the handler marks app as logged in and finishes with RESULT_OK
 * and the account name. On failure it shows the server's message or a connection message.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

/**
 * 登陆注册界面
 */

public class LoginActivity extends MyActivity implements View.OnClickListener{

    private EditText account;
    private EditText password;
    private Button register;
    private Button login;

    private String info = "";
    private ProgressDialog dialog;
    /**
     * Hash sent in place of the password; the plain text itself is kept in app.passwrod.
     */
    private String MD5Pass = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        init();
    }

    private void init() {
        TAG = "GoodsEditActivity";
        account = (EditText) findViewById(R.id.account_logon);
        password = (EditText) findViewById(R.id.password_login);
        register = (Button) findViewById(R.id.register_login);
        login = (Button) findViewById(R.id.login_login);

        register.setOnClickListener(this);
        login.setOnClickListener(this);
    }

    /**
     * Returns true only when both fields are non-empty. Otherwise it shows a toast for the first
     * empty one, checking the account before the password.
     */
    private boolean inputCheck() {
        if (account.getText().toString().equals("")){
            MyUtil.toastShow(LoginActivity.this, "请输入用户名");
        } else if (password.getText().toString().equals("")){
            MyUtil.toastShow(LoginActivity.this, "请输入密码");
        }else {
            return true;
        }

        return false;
    }

    private void login() {
        // Reset before each attempt, so a login that fails before the profile is parsed leaves
        // userType at -1 rather than the previous user's type.
        app.userType = -1;   //初始化
        app.passwrod = password.getText().toString();
        //获取到md5加密之后的密码
        try {
            // An exception here is only printed; the request still goes out with whatever MD5Pass
            // held before.
            MD5Pass = MyUtil.MD5Encode(app.passwrod);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Shown before the thread starts; the handler dismisses it on either outcome.
        dialog = ProgressDialog.show(LoginActivity.this, null, "正在登陆", false, true);

        new Thread(){

            @Override
            public void run() {
                // Form body: phoneType is fixed at 1, phoneCode is sent empty, and longitude and
                // latitude are whatever app holds at this moment.
                String param = "userName=" + account.getText().toString() +
                        "&password=" + MD5Pass +
                        "&phoneType=1&longitude=" + app.longitude +
                        "&latitude=" + app.latitude + "&phoneCode=";

                String result = MyHttpClient.sPost(Constant.LOGIN_URL, param);
                if (!result.equals("")){
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        Log.e(TAG, "result = " + jsonObject.toString());
                        boolean success = jsonObject.getBoolean("success");
                        if (success){
                            JSONObject data = jsonObject.getJSONObject("data");

                            // Profile fields are written straight into the shared app object from
                            // the worker thread, before the success message is sent.
                            app.userIcon = data.getString("userIcon");
                            app.userName = data.getString("userNickname");
                            app.userRealname = data.getString("userRealname");
                            app.userType = data.getInt("userType");
                            app.addr = data.getString("userAddress");
                            app.userId = data.getString("userId");
                            app.phone = data.getString("userPhone");
                            // optInt yields 0 when isMsg is absent. The getString and getInt calls
                            // around it throw JSONException instead, which ends in the
                            // connection-failure path.
                            app.isMsg = data.optInt("isMsg");

                            // Only user types 1 and 2 carry shop and service ids and company card
                            // data. shopId and serviceId fall back to an empty string if missing,
                            // but cardType, companyName and cardNum are required.
                            if (app.userType == 1 || app.userType == 2){
                                app.shopId = data.optString("shopId");
                                app.serviceId = data.optString("serviceId");
                                app.cardType = data.getInt("cardType");
                                app.companyName = data.getString("companyName");
                                app.cardNum = data.getString("cardNum");
                            }

                            handler.sendEmptyMessage(Constant.LOGIN_SUCCESS);
                        }else {
                            info = jsonObject.getString("info");
                            handler.sendEmptyMessage(Constant.LOGIN_FAILED);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        info = "连接服务器失败";
                        handler.sendEmptyMessage(Constant.LOGIN_FAILED);
                    }
                }else {
                    info = "连接服务器失败";
                    handler.sendEmptyMessage(Constant.LOGIN_FAILED);
                }

            }
        }.start();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case Constant.LOGIN_SUCCESS:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    MyUtil.toastShow(LoginActivity.this, "登陆成功");
                    // loginState is set only here, on the main thread, after the profile has been
                    // stored.
                    app.loginState = true;

                    // The caller receives the typed account name under the userName extra.
                    setResult(RESULT_OK, new Intent().putExtra("userName", account.getText().toString()));
                    finish();
                    break;
                case Constant.LOGIN_FAILED:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    MyUtil.toastShow(LoginActivity.this, info);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.register_login:
                // The negative button opens buyer registration and the positive one opens shop
                // registration; this screen stays open beneath either.
                new AlertDialog.Builder(this)
                        .setTitle("请选择注册类型")
                        .setNegativeButton("注册买家", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(LoginActivity.this, RegisterBuyerActivity.class));
                            }
                        })
                        .setPositiveButton("注册卖家", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(LoginActivity.this, RegisterShopActivity.class));
                            }
                        }).create().show();
                break;
            case R.id.login_login:
                if (inputCheck()){
                    login();
                }
                break;
        }
    }
}
