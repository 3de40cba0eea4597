/*
 * Counts launches through RateStorage and shows a RateDialog when the stored count is 4 or 9.
 * Counting stops once the count reaches 11, so the dialog can only appear at those two counts.
 */
package com.rallalor.live.utils;

import android.app.Activity;

import com.rallalor.live.myview.DialogListener;
import com.rallalor.live.myview.RateDialog;

public class LaunchPromptHelper {

	public void trackLaunch(Activity context) {
		
		RateStorage storage = new RateStorage(context);
		int rateCount = storage.getRateCount();
		if (rateCount == 4 || rateCount == 9) {
			new RateDialog(context, new DialogListener()).show();
			storage.setRateCount(rateCount + 1);
			return;
		}
		if (rateCount <= 10) {
			storage.setRateCount(rateCount + 1);
		}
	}

}
