/*
 * Keeps one integer, the rate count, in the "instaget" preferences file. A single editor made in
 * the constructor is reused for every write, and reading returns 0 when nothing has been saved.
 */
package com.rallalor.live.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class RateStorage {

  private SharedPreferences prefs;
  private SharedPreferences.Editor editor;

  public RateStorage(Context context) {
    prefs = context.getSharedPreferences("instaget", Context.MODE_PRIVATE);
    editor = prefs.edit();
  }

  public void setRateCount(int count) {
    editor.putInt("rate_count", count);
    editor.commit(); //提交数据
  }

  public int getRateCount() {
    return prefs.getInt("rate_count", 0);
  }
}
