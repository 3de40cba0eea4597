package com.rallalor.live;

/**
 * Fixed set of view ids. Code indexing this array depends on its order.
 */
public class ViewIds {
    public static final int[] ids = {
            R.id.view_del,
            R.id.view_race,
            R.id.view_gender,
            R.id.view_total_live,
            R.id.view_free_trial,
            R.id.view_claim_panel};
}
