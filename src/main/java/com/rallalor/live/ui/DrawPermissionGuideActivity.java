/*
 * Gives BaseActivity its layout, needs no view setup, and wires the guide text so that a tap
 * finishes this screen and uncovers whatever lies below it.
 */
package com.rallalor.live.ui;

import android.view.View;

import com.rallalor.live.BaseActivity;
import com.rallalor.live.R;

/**
 * Shown over the overlay settings: tells the user to let this app draw over other apps. A tap
 * closes it.
 */
public class DrawPermissionGuideActivity extends BaseActivity {
    @Override
    public int getLayoutId() {
        return R.layout.activity_draw_permission_guide;
    }

    @Override
    public void initViews() {
    }

    @Override
    public void initData() {
        findViewById(R.id.tv_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
