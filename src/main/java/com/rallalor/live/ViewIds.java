package com.rallalor.live;

/**
 * The six filter colours. Code indexing this array depends on its order (FilterService uses 0-5).
 */
public class ViewIds {
    public static final int[] ids = {
            R.color.view_del,
            R.color.view_race,
            R.color.view_gender,
            R.color.view_total_live,
            R.color.view_free_trial,
            R.color.view_claim_panel};
}
