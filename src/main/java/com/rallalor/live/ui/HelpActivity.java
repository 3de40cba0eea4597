/*
 * Shows the help layout and shows or hides its first entry according to a launch extra. initData
 * reads the view that initViews found, so initViews must run first.
 */
package com.rallalor.live.ui;

import android.view.View;

import com.rallalor.live.BaseActivity;
import com.rallalor.live.R;

/**
 * 使用说明. The first entry, on the main switch, shows only when "show_first_tag" is true.
 */
public class HelpActivity extends BaseActivity {
    private View firstEntry;

    @Override
    public int getLayoutId() {
        return R.layout.activity_help;
    }

    @Override
    public void initViews() {
        firstEntry = findViewById(R.id.tv_help_first);
    }

    @Override
    public void initData() {
        // An intent without the extra counts as false, which hides the entry.
        boolean showFirst = getIntent().getBooleanExtra("show_first_tag", false);
        firstEntry.setVisibility(showFirst ? View.VISIBLE : View.GONE);
    }
}
