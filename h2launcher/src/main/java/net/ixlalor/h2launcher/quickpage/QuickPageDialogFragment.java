/*
 * Creates the quick page settings dialog inside a fragment. newInstance stores a dialog tag in the
 * fragment arguments, and onCreateDialog reads it back, resolves the dialog theme from the
 * activity theme and builds a QuickPageSettingDialog. A missing tag, any tag other than
 * DIALOG_SETTING, or an unresolved theme logs a debug message and returns a null dialog.
 */
package net.ixlalor.h2launcher.quickpage;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.TypedArray;
import android.os.Bundle;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.util.Logger;

public class QuickPageDialogFragment extends DialogFragment {

    private static final String TAG = QuickPageDialogFragment.class.getSimpleName();

    private static final String ARG_TAG = "tag";

    public static final String DIALOG_SETTING = "dialog_tag_setting";

    public static QuickPageDialogFragment newInstance(String tag) {
        QuickPageDialogFragment frag = new QuickPageDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TAG, tag);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        // Relies on the arguments set by newInstance; a fragment built without them has no
        // arguments bundle to read.
        String tag = getArguments().getString(ARG_TAG);
        if (tag == null) {
            Logger.d(TAG, "invalid argument: %s", ARG_TAG);
        } else if (tag.equals(DIALOG_SETTING)) {
            int[] attrs = new int[] { R.attr.quickPageAlertDialog };
            TypedArray typedArray = getActivity().getTheme().obtainStyledAttributes(attrs);
            // The default of 0 is returned when the activity theme does not define
            // quickPageAlertDialog, which is the case rejected below.
            int themeResId = typedArray.getResourceId(0, 0);
            typedArray.recycle();
            if (themeResId == 0) {
                Logger.d(TAG, "invalid quick page alert dialog theme resource id: %d",
                        themeResId);
            } else {
                // The dialog constructor casts this context to QuickPageBaseActivity, so the
                // fragment must be hosted by that activity.
                QuickPageSettingDialog settingDialog = new QuickPageSettingDialog(getContext(),
                        themeResId);
                // initDialog sets the view and buttons, so it has to run before the dialog is
                // returned and shown.
                settingDialog.initDialog();
                settingDialog.setCancelable(true);
                settingDialog.setCanceledOnTouchOutside(true);
                dialog = settingDialog;
            }
        }
        return dialog;
    }
}
