/*
 * Base activity that keeps the application object, cast to MyApplication, in app, so subclasses
 * can reach shared session state.
 */
package com.britevio.nearmyhome;

import android.app.Activity;
import android.os.Bundle;

public class MyActivity extends Activity {

    protected MyApplication app;
    protected String TAG = "MyActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getApplication();
    }
}
