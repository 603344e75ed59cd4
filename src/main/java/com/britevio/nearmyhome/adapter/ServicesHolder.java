/*
 * Caches one ServicesAdapter row's views and the position bound to it.
 */
package com.britevio.nearmyhome.adapter;

import android.widget.Button;
import android.widget.TextView;

class ServicesHolder{
	int count;
	TextView name;
	TextView price;
	Button reservation;
	Button delete;
}
