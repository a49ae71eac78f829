/*
 * Activity that only inflates the allow-notification layout and adds no behaviour of its own
 * beyond BaseActivity.
 */
package com.draratia.iveco.easyguide.Activity.Init;

import android.os.Bundle;

import com.draratia.iveco.easyguide.Activity.BaseActivity;
import com.draratia.iveco.easyguide.R;

public class AllowNotificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allow_notification);


    }


}
