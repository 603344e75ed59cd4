/*
 * Per-row holder for a goods list, pairing the row's widgets with its selection flag, unit price,
 * freight, free-freight condition, subtotal and two counters.
 */
package com.britevio.nearmyhome.activity;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

class GoodsHolder {

    ImageView icon;
    TextView title;
    TextView freight;
    TextView freightFree;
    TextView price;
    Button minus;
    TextView num;
    Button add;
    TextView total;  //小计

    boolean selectState;  //是否被选中
    double priceCount;   //商品单价
    double freightCount;  //运费
    double freightFreeCount; //免运费条件
    double totalCount;  //小计金额
    int count;
    int numCount;
}
