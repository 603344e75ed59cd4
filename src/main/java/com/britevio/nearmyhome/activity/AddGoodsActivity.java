/*
 * Lets a shop user add a goods item by choosing a picture from the gallery, searching goods names
 * on the server, and picking a name and then one of its specifications, which fills in the prices.
 * Optionally the user marks the item as a promotion, and finally uploads everything as a multipart
 * post. Each server call runs on a worker thread that fills the shared lists or the info string
 * and then sends a message code to handler. handler runs on the UI thread, dismisses the progress
 * dialog, and shows a popup or a toast. The expected order is search, name popup, spec popup, then
 * add; selecting a name sets baseId and starts the spec fetch, and selecting a spec sets
 * goodsFormatId.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britevio.nearmyhome.Constant;
import com.britevio.nearmyhome.MyActivity;
import com.britevio.nearmyhome.R;
import com.britevio.nearmyhome.entity.Goods;
import com.britevio.nearmyhome.util.MyHttpClient;
import com.britevio.nearmyhome.util.MyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddGoodsActivity extends MyActivity
{

	private EditText goodsName, goodsStandard, oldPrice, promotionPrice;
	private Button promotionCover, search, add, back, priceCover;
	private RelativeLayout titleBar, iconBar;
	private CheckBox checkBox;
	private ProgressDialog dialog;
	private ListView windowList;
	/**
	 * Kept parallel to standardList: index i in both lists is the same specification, so a
	 * position in the spec popup also indexes the Goods here.
	 */
	private List<Goods> standardGoodsList = new ArrayList<Goods>();
	/**
	 * idList and goodsList are filled together from each JSON entry, so a position in the name
	 * popup picks the matching id from idList.
	 */
	private List<String> goodsList = new ArrayList<String>(), idList = new ArrayList<String>(), standardList = new ArrayList<String>();
	private PopupWindow nameWindow, standardWindow;
	/**
	 * Worker threads write info just before sending FAILED, and the handler reads it there. baseId
	 * and goodsFormatId are set only by popup selections, so they are sent as "" if the user typed
	 * the fields by hand.
	 */
	private String info = "", baseId = "", goodsFormatId = "";
	private Intent intent;
	private Bitmap bitmap;
	private ImageView icon;
	/**
	 * Stays "" until a gallery image resolves to a path; inputCheck refuses to add while it is
	 * empty.
	 */
	private String filePath = "";
	/**
	 * Mirrors the checkbox and decides whether addGoods sends a hotPrice.
	 */
	private boolean isPromotion = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_add_goods);
		init();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// 显示提示信息
			case Constant.FAILED:
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				MyUtil.toastShow(AddGoodsActivity.this, info);
				break;
			// 展示标准商品列表
			case Constant.GET_STANDARD:
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				getPopWindow(goodsStandard, 2);
				break;
			// 显示商品列表
			case Constant.GET_GOODS_NAME:
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				// A successful search with zero results shows a toast instead of an empty popup.
				if (goodsList.size() == 0)
				{
					MyUtil.toastShow(AddGoodsActivity.this, "没有此类商品可供添加");
				} else
				{
					getPopWindow(goodsName, 1);
				}
				break;

			// 添加成功
			case Constant.SUCCESSFUL:
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				MyUtil.toastShow(AddGoodsActivity.this, "添加成功");
				// Closing the screen after a successful upload returns the user to the previous
				// activity.
				finish();
				break;

			}
		}

	};

	// 初始化
	private void init()
	{
		TAG = "AddGoodsActivity";
		titleBar = (RelativeLayout) findViewById(R.id.title_bar_activity_add_goods);
		icon = (ImageView) findViewById(R.id.icon_activity_add_goods);
		iconBar = (RelativeLayout) findViewById(R.id.icon_bar_activity_add_goods);
		goodsName = (EditText) findViewById(R.id.goods_name_add_goods);
		goodsStandard = (EditText) findViewById(R.id.goods_size_add_goods);
		oldPrice = (EditText) findViewById(R.id.old_price_add_goods);
		promotionPrice = (EditText) findViewById(R.id.promotions_price_add_goods);
		search = (Button) findViewById(R.id.search_add_goods);
		checkBox = (CheckBox) findViewById(R.id.promotions_select_add_goods);
		promotionCover = (Button) findViewById(R.id.name_unqualified_activity_add_goods);
		priceCover = (Button) findViewById(R.id.view_activity_add_goods);
		add = (Button) findViewById(R.id.add_goods_add_goods);
		back = (Button) findViewById(R.id.back_activity_add_goods);

		iconBar.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				getImage();
			}
		});

		goodsName.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Both branches are empty, so edits to the name field have no effect here.
				if (s.toString().equals(""))
				{

				} else
				{

				}
			}
		});

		goodsStandard.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// priceCover is visible while the specification is empty and hidden once any spec
				// text is present.
				if (s.toString().equals(""))
				{
					priceCover.setVisibility(View.VISIBLE);
				} else
				{
					priceCover.setVisibility(View.INVISIBLE);
				}
			}
		});

		search.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The check compares the exact text with "", so a name made only of spaces still
				// triggers a search.
				if (goodsName.getText().toString().equals(""))
					MyUtil.toastShow(AddGoodsActivity.this, "请输入商品名");
				else
					getGoodsName();

			}
		});

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Ticking the box hides promotionCover so the promotion price can be used;
				// unticking shows it again.
				if (isChecked)
				{
					promotionCover.setVisibility(View.INVISIBLE);
					isPromotion = true;
				} else
				{
					promotionCover.setVisibility(View.VISIBLE);
					isPromotion = false;
				}

			}
		});

		add.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The price comparison runs whenever a promotion price is typed, even with the box
				// unticked. For example, promotion 9.5 against original 10 proceeds to addGoods,
				// while 10 against 10 shows the toast; an empty promotion field skips the
				// comparison.
				if (inputCheck())
				{
					// 促销价为空时不做比较
					if (!promotionPrice.getText().toString().equals("") && Double.parseDouble(promotionPrice.getText().toString()) >= Double.parseDouble(oldPrice.getText().toString()))
						MyUtil.toastShow(AddGoodsActivity.this, "促销价必须小于原价");
					else
						addGoods();
				}
			}
		});

		back.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();

			}
		});
	}

	/**
	 * Fields are checked in a fixed order (image, name, spec, original price), and only the first
	 * missing one is reported; the promotion price is not required.
	 */
	private boolean inputCheck()
	{
		boolean flag = false;
		if (filePath.equals(""))
		{
			MyUtil.toastShow(this, "请选择商品图片");
		} else if (goodsName.getText().toString().equals(""))
		{
			MyUtil.toastShow(this, "请输入商品名");
		} else if (goodsStandard.getText().toString().equals(""))
		{
			MyUtil.toastShow(this, "请输入商品规格");
		} else if (oldPrice.getText().toString().equals(""))
		{
			MyUtil.toastShow(this, "请输入商品售价");
		} else
		{
			flag = true;
		}
		return flag;
	}

	private void getImage()
	{
		// Choosing the gallery option opens a chooser for a picked image with request code
		// SELECT_IMAGE, and the result arrives in onActivityResult.
		new AlertDialog.Builder(AddGoodsActivity.this).setTitle("请选择图片").setPositiveButton("相册", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// 激活系统图库，选择一张图片
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// 开启一个带有返回值的Activity
				startActivityForResult(Intent.createChooser(intent, "选择图片"), Constant.SELECT_IMAGE);
			}
		}).setNegativeButton("", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result is handled by resultCode alone. RESULT_OK leads to resolving the URI to a
		// file path through MyUtil.imagePath.
		super.onActivityResult(requestCode, resultCode, data);
		// 从相冊
		if (resultCode == RESULT_OK)
		{
			// 拿到返回图片的uri
			Uri uri = data.getData();
			String path = MyUtil.imagePath(this, uri);
			// When no path can be resolved, the method returns early, so filePath and the preview
			// keep their earlier values.
			if (path == null) {
				MyUtil.toastShow(this, "请选择图片");
				return;
			}
			Log.e(TAG, "path = " + path);
			// 把路径转换成缩小后的Bitmap对象
			bitmap = MyUtil.decodeFile(path);
			// 把图片显示在ImageView上
			icon.setImageBitmap(bitmap);
			filePath = path;
		} else
		{
			// A cancelled pick shows a toast and leaves any previously chosen image in place.
			MyUtil.toastShow(this, "请选择图片");
		}

	}

	/**
	 * which 1 shows the goods-name list and which 2 shows the specification list; any other value
	 * only inflates the layout. Each popup is screen-wide, 400 pixels tall, and focusable, and it
	 * is anchored below titleBar.
	 */
	private void getPopWindow(View view, int which)
	{
		View itemWindow = getLayoutInflater().inflate(R.layout.item_popwindow, null);
		windowList = (ListView) itemWindow.findViewById(R.id.list_item_popwindow);
		if (which == 1)
		{
			nameWindow = new PopupWindow(itemWindow, app.screenWidth, 400, true);
			nameWindow.showAsDropDown(titleBar);
			windowList.setAdapter(new ArrayAdapter<String>(AddGoodsActivity.this, R.layout.item_popwindow_list, goodsList));
			windowList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					TextView textView = (TextView) view;
					goodsName.setText(textView.getText().toString());
					// Because idList is parallel to goodsList, position gives the id of the chosen
					// name. getStandard is started at once, so picking a name immediately loads
					// its specifications.
					baseId = idList.get(position);
					getStandard();
					nameWindow.dismiss();
				}
			});
		}
		if (which == 2)
		{
			standardWindow = new PopupWindow(itemWindow, app.screenWidth, 400, true);
			standardWindow.showAsDropDown(titleBar);
			windowList.setAdapter(new ArrayAdapter<String>(AddGoodsActivity.this, R.layout.item_popwindow_list, standardList));
			windowList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					TextView textView = (TextView) view;
					goodsStandard.setText(textView.getText().toString());
					// Prices come from the chosen Goods and are turned into text by string
					// concatenation. For example, a double 12.0 becomes "12.0". The promotion
					// field receives goodsPrice, which is parsed from spbfMoneyIn.
					oldPrice.setText(standardGoodsList.get(position).getOldPrice() + "");
					promotionPrice.setText(standardGoodsList.get(position).getGoodsPrice() + "");
					goodsFormatId = standardGoodsList.get(position).getGoodsId();
					standardWindow.dismiss();
				}
			});
		}
	}

	public void getGoodsName()
	{
		// Both lists are cleared before the thread starts, so an earlier search's entries do not
		// remain in the popup.
		dialog = ProgressDialog.show(this, null, "正在获取商品列表", false, true);
		idList.clear();
		goodsList.clear();
		Thread thread = new Thread()
		{
			public void run()
			{
				// The typed name is posted to FIND_PRODUCT_LIST. An empty response is treated as a
				// connection failure, as are JSON parse errors.
				String param = "searchname=" + goodsName.getText().toString(), result = MyHttpClient.sPost(Constant.FIND_PRODUCT_LIST, param);
				if (!result.equals(""))
				{
					try
					{
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success)
						{
							JSONObject jo = jsonObject.getJSONObject("data");
							JSONArray jArray = jo.getJSONArray("productInfo");
							// Each entry appends to both lists in the same iteration, which keeps
							// the name and id indexes aligned.
							for (int i = 0; i < jArray.length(); i++)
							{
								idList.add(jArray.getJSONObject(i).getString("spbaId"));
								goodsList.add(jArray.getJSONObject(i).getString("spbaName"));
							}
							handler.sendEmptyMessage(Constant.GET_GOODS_NAME);
						} else
						{
							info = jsonObject.getString("info");
							handler.sendEmptyMessage(Constant.FAILED);
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
						info = "连接服务器失败";
						handler.sendEmptyMessage(Constant.FAILED);
					}
				} else
				{
					info = "连接服务器失败";
					handler.sendEmptyMessage(Constant.FAILED);
				}
			}
		};
		thread.start();
	}

	// 获取规格列表
	private void getStandard()
	{
		// This follows the same pattern as getGoodsName but is keyed by the baseId of the chosen
		// name. Both spec lists are cleared first so they stay aligned.
		dialog = ProgressDialog.show(this, null, "正在获取规格列表", false, true);
		standardGoodsList.clear();
		standardList.clear();
		Thread thread = new Thread()
		{
			public void run()
			{
				String param = "spbaId=" + baseId, result = MyHttpClient.sPost(Constant.FIND_FORMAT_LIST, param);
				if (!result.equals(""))
				{
					try
					{
						JSONObject jsonObject = new JSONObject(result);
						Log.e(TAG, "getStandard = " + jsonObject.toString());
						boolean success = jsonObject.getBoolean("success");
						if (success)
						{
							JSONObject jo = jsonObject.getJSONObject("data");
							JSONArray jArray = jo.getJSONArray("baseFormat");
							for (int i = 0; i < jArray.length(); i++)
							{
								Goods goods = new Goods();
								// Prices arrive as strings and are parsed to double: spbfMoneyIn
								// becomes the goods (promotion) price and spbfMoney becomes the
								// original price.
								goods.setGoodsPrice(Double.parseDouble(jArray.getJSONObject(i).getString("spbfMoneyIn")));
								goods.setOldPrice(Double.parseDouble(jArray.getJSONObject(i).getString("spbfMoney")));
								goods.setGoodsId(jArray.getJSONObject(i).getString("spbfId"));
								goods.setGoodsName(jArray.getJSONObject(i).getString("spbfName"));
								standardList.add(goods.getGoodsName());
								standardGoodsList.add(goods);
							}
							handler.sendEmptyMessage(Constant.GET_STANDARD);
						} else
						{
							info = jsonObject.getString("info");
							handler.sendEmptyMessage(Constant.FAILED);
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				} else
				{
					info = "连接服务器失败";
					handler.sendEmptyMessage(Constant.FAILED);
				}
			}
		};
		thread.start();
	}

	// 添加商品
	private void addGoods()
	{
		dialog = ProgressDialog.show(this, null, "正在添加", false, true);
		Thread thread = new Thread()
		{
			public void run()
			{
				// The form fields come from app's user and shop ids, the current field texts, and
				// the ids set by the popups.
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", app.userId);
				params.put("shopId", app.shopId);
				params.put("goodsName", goodsName.getText().toString());
				params.put("goodsFormatId", goodsFormatId);
				params.put("baseId", baseId);
				params.put("oldPrice", "" + oldPrice.getText().toString());
				// With promotion on and the field empty, the field's hint text is sent as
				// hotPrice. With promotion off, hotPrice is always an empty string.
				if (isPromotion)
				{
					if (promotionPrice.getText().toString().equals(""))
					{
						Log.e(TAG, "price = " + promotionPrice.getHint().toString());
						params.put("hotPrice", promotionPrice.getHint().toString());
					} else
					{
						Log.e(TAG, "price = " + promotionPrice.getText().toString());
						params.put("hotPrice", promotionPrice.getText().toString());
					}
				} else
					params.put("hotPrice", "");
				// The chosen image file is sent under the part name goodsImg, read from filePath
				// at upload time.
				Map<String, File> files = new HashMap<String, File>();
				File file = new File(filePath);
				files.put("goodsImg", file);
				try
				{
					String result = MyHttpClient.post(Constant.ADD_PRODUCT, params, files);
					JSONObject jsonObject = new JSONObject(result);
					Log.e(TAG, "addGoods = " + jsonObject.toString());
					boolean success = jsonObject.getBoolean("success");
					if (success)
					{
						handler.sendEmptyMessage(Constant.SUCCESSFUL);
					} else
					{
						info = jsonObject.getString("info");
						handler.sendEmptyMessage(Constant.FAILED);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
					info = "连接服务器失败";
					handler.sendEmptyMessage(Constant.FAILED);
				}
			}
		};
		thread.start();
	}

	@Override
	public void onBackPressed()
	{
		Log.e(TAG, "onBackPressed");
		// Any open popup is dismissed before the default back handling runs.
		if (nameWindow != null && nameWindow.isShowing())
		{
			nameWindow.dismiss();
		}
		if (standardWindow != null && standardWindow.isShowing())
		{
			standardWindow.dismiss();
		}
		super.onBackPressed();
	}

}
