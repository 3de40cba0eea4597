package com.rallalor.live.myview;

/**
 * Handed to RateDialog by LaunchPromptHelper.
 */
public class DialogListener {
}
