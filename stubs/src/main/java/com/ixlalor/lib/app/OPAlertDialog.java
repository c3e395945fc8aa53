/*
 * Stand-in for the maker's OPAlertDialog (its control library can't be had): the platform
 * AlertDialog, with the constructor its subclasses call.
 */
package com.ixlalor.lib.app;

import android.app.AlertDialog;
import android.content.Context;

public class OPAlertDialog extends AlertDialog {
    protected OPAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
