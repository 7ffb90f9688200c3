package com.sybenex.mtpexplorer;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a spinning android.app.ProgressDialog; subclasses set its message.
 */
public class BusyDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.app.ProgressDialog(getActivity());
    }
}
