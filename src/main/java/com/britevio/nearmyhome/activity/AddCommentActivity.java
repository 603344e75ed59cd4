/*
 * Lets the user score and comment on an order's goods, then posts the evaluation to the server.
 * init reads orderId, bussId, goodsName and goodsIcon from the launching intent, binds the views
 * and wires both buttons. Submit validates the text, then Comment shows a progress dialog and
 * posts on a background thread. That thread reports only through handler messages SUCCESSFUL or
 * FAILED, passing any error text through the info field. On success the activity sets RESULT_OK
 * and finishes.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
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

//订单评价
public class AddCommentActivity extends MyActivity {

    private ProgressDialog dialog;
    private ImageView goodsIcon;// 商品头像
    private TextView goodsName;// 商品名
    private EditText commentContent;// 评论内容
    private RatingBar ratingBar;// 商品评分
    private Button back, submit;// 返回，提交

    /**
     * Error text for a FAILED message. The worker thread writes it before sending the message, and
     * the handler reads it on the main thread.
     */
    private String info = "";
    private String orderId = "";
    /**
     * Put in front of orderId in the posted data: bussId "B" with orderId "12" is sent as
     * orderId=B12. A missing extra is null, and Java concatenation turns it into the text "null".
     */
    private String bussId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_comment);
        init();
    }

    private void init() {
        TAG = "AddCommentActivity";
        //得到订单id
        orderId = getIntent().getStringExtra("orderId");
        bussId = getIntent().getStringExtra("bussId");
        goodsIcon = (ImageView) findViewById(R.id.icon_activity_add_comment);
        goodsName = (TextView) findViewById(R.id.goods_name_activity_add_comment);
        commentContent = (EditText) findViewById(R.id.comment_content_activity_add_comment);
        ratingBar = (RatingBar) findViewById(R.id.score_activity_add_comment);
        back = (Button) findViewById(R.id.back_activity_add_comment);
        submit = (Button) findViewById(R.id.submit_comment_activity_add_comment);

        //加载评价的商品的信息
        goodsName.setText(getIntent().getStringExtra("goodsName"));
        // All four callbacks are empty, so the image loads with the application-wide defaults and
        // nothing extra happens.
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra("goodsIcon"), goodsIcon, new ImageLoadingListener() {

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

        // The rating is read only when the user submits, so this listener has nothing to do.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

            }
        });


        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The network call happens only when the comment text is non-empty.
                if (inputCheck()) {
                    Comment();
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

    private boolean inputCheck() {
        // The text is not trimmed, so a comment made only of spaces passes this check.
        if (commentContent.getText().toString().equals("")) {
            MyUtil.toastShow(this, "请输入评论内容");

            return false;
        }
        return true;
    }

    private void Comment() {
        // indeterminate is false and cancelable is true. Back can dismiss the dialog, but the
        // posting thread keeps running and the handler still acts on its result.
        dialog = ProgressDialog.show(this, null, "正在提交", false, true);
        new Thread() {
            public void run() {
                // The cast drops the fractional part: a rating of 3.5 stars is sent as 3.
                int rating = (int) ratingBar.getRating();
                // Only the comment text is encoded. For example, bussId "B", orderId "12" and
                // rating 4 give orderId=B12&content=<encoded>&score=4&userId=<app.userId>.
                String data = "orderId=" + bussId + orderId + "&content=" + MyUtil.encodeParam(commentContent.getText().toString())
                        + "&score=" + rating + "&userId=" + app.userId;
                //把数据post到服务器
                String info = MyHttpClient.sPost(Constant.SAVE_EVALUATION, data);

                // An empty response counts as a connection failure, handled by the else branch
                // with Constant.TIMEOUT.
                if (!info.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(info);
                        Log.e(TAG, "changeOrderState = " + jsonObject.toString());
                        // getBoolean throws JSONException when "success" is missing or is not a
                        // boolean.
                        boolean flag = jsonObject.getBoolean("success");
                        if (flag) {
                            // 提交成功
                            handler.sendEmptyMessage(Constant.SUCCESSFUL);
                        } else {
                            // 提交失败
                            AddCommentActivity.this.info = jsonObject.getString("info");
                            handler.sendEmptyMessage(Constant.FAILED);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    AddCommentActivity.this.info = Constant.TIMEOUT;
                    handler.sendEmptyMessage(Constant.FAILED);
                }
            };
        }.start();
    }

    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.SUCCESSFUL:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    MyUtil.toastShow(AddCommentActivity.this, "评价成功");
                    // Set before finish so the launching activity receives RESULT_OK for this
                    // screen.
                    setResult(RESULT_OK);
                    AddCommentActivity.this.finish();
                    // 返回上一层并刷新界面
                    break;
                case Constant.FAILED:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // 失败时提示错误信息
                    MyUtil.toastShow(AddCommentActivity.this, info);
                    break;

                default:
                    break;
            }
        };
    };
}
