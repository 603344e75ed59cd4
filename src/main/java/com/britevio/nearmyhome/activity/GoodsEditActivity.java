/*
 * Lets the signed-in user edit one product of their shop, setting its original price and an
 * optional promotion price, and posts them to the server. The product's id, name, type, price and
 * icon come from the launching intent, and the check box decides whether a real promotion price is
 * sent. On submit, a worker thread posts the form and the main-thread handler closes the progress
 * dialog. It then either finishes with RESULT_OK or shows the server's message.
 */
package com.britevio.nearmyhome.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyActivity;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品编辑
 */

public class GoodsEditActivity extends MyActivity{

    private ImageView icon;
    private TextView goodsName;
    private TextView goodsType;
    private EditText oldPrice;
    private EditText newPrice;
    private CheckBox checkBox;
    private Button submit;
    private Button back;

    /**
     * Shown while the promotion box is unchecked and hidden while it is checked.
     */
    private View promotionCover;

    private String goodsId = "";
    private String info = "";
    /**
     * Read by updateGoods to decide whether the promotion price field is forced to 0 before
     * sending.
     */
    private boolean checkState = false;  //false为未促销
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_edit);
        init();
    }

    private void init() {
        TAG = "GoodsEditActivity";
        icon = (ImageView) findViewById(R.id.icon_activity_goods_edit);
        goodsName = (TextView) findViewById(R.id.goods_name_activity_goods_edit);
        goodsType = (TextView) findViewById(R.id.type_activity_goods_edit);
        oldPrice = (EditText) findViewById(R.id.old_price_activity_goods_edit);
        newPrice = (EditText) findViewById(R.id.promotion_price_activity_goods_edit);
        checkBox = (CheckBox) findViewById(R.id.checkBox_activity_goods_edit);
        submit = (Button) findViewById(R.id.submit_activity_goods_edit);
        back = (Button) findViewById(R.id.back_activity_goods_edit);
        promotionCover = findViewById(R.id.view_activity_goods_edit);

        // All display values come from extras set by the launching activity; this screen does not
        // fetch the product itself.
        goodsId = getIntent().getStringExtra("id");
        goodsName.setText(getIntent().getStringExtra("name"));
        goodsType.setText(getIntent().getStringExtra("type"));
        // getDoubleExtra defaults to 0, and concatenation gives Java's double text. For example,
        // 12.5 becomes "12.5" and a missing extra becomes "0.0", so the empty-price check on
        // submit only fails if the user clears the field.
        oldPrice.setText(getIntent().getDoubleExtra("oldPrice", 0) + "");
        // An empty icon extra skips the image request and leaves the layout's own image; the
        // listener's callbacks do nothing either way.
        if (!getIntent().getStringExtra("icon").equals("")){
            ImageLoader.getInstance().displayImage(getIntent().getStringExtra("icon"), icon, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    checkState = true;
                    promotionCover.setVisibility(View.INVISIBLE);
                }else{
                    checkState = false;
                    promotionCover.setVisibility(View.VISIBLE);
                }
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the original price is required; the promotion price is not checked here.
                if (oldPrice.getText().toString().equals("")){
                    MyUtil.toastShow(GoodsEditActivity.this, "请设置原价");
                }else {
                    updateGoods();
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

    private void updateGoods() {
        // The dialog is cancelable, but cancelling only hides it. The worker thread keeps running
        // and its reply still reaches the handler.
        dialog = ProgressDialog.show(this, null, "正在提交", false, true);
        // An unchecked promotion sends hotPrice 0. The field is overwritten on the main thread
        // before the worker reads it, so anything the user typed there is replaced.
        if (!checkState){
            newPrice.setText("0");
        }
        new Thread(){
            @Override
            public void run() {
                // Values are concatenated as typed into the form body. For example, oldPrice 12.5
                // with no promotion gives "&oldPrice=12.5&hotPrice=0".
                String param = "userId=" + app.userId + "&shopId=" + app.shopId + "&goodsId=" + goodsId +
                        "&oldPrice=" + oldPrice.getText().toString() + "&hotPrice=" + newPrice.getText().toString();
                String result = MyHttpClient.sPost(Constant.UPDATE_PRO_SOLD, param);
                // An empty result from sPost and unparsable JSON both end in the same
                // connection-failure message.
                if (!result.equals("")){
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        Log.e(TAG, "=updateGoods= " + jsonObject.toString());
                        boolean success = jsonObject.getBoolean("success");
                        if (success){
                            handler.sendEmptyMessage(Constant.SUCCESSFUL);
                        }else {
                            info = jsonObject.getString("info");
                            handler.sendEmptyMessage(Constant.FAILED);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        info = "连接服务器失败";
                        handler.sendEmptyMessage(Constant.FAILED);
                    }
                }else {
                    info = "连接服务器失败";
                    handler.sendEmptyMessage(Constant.FAILED);
                }

            }
        }.start();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case Constant.SUCCESSFUL:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    MyUtil.toastShow(GoodsEditActivity.this, "修改成功");
                    // RESULT_OK tells the launching activity, through onActivityResult, that the
                    // product changed. Failures leave the screen open for another try.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case Constant.FAILED:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    MyUtil.toastShow(GoodsEditActivity.this, info);
                    break;
            }
        }
    };
}
