/*
 * Subclasses the support AlertDialog.Builder and adds nothing, so every dialog built with it
 * behaves exactly as a plain AlertDialog would.
 */
package com.rallalor.live.myview;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * The app's dialogs: setMessage, the two buttons, setSingleChoiceItems, create and show come from
 * the support AlertDialog.
 */
public class CustomDialog {
    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
