package com.sybenex.mtpexplorer;

import android.app.Dialog;
import android.os.Bundle;

/**
 * A BusyDialog with a horizontal bar, whose maximum, progress and cancel listener the import sets
 * (ImportManager.setProgress).
 */
public class ProgressDialog extends BusyDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final android.app.ProgressDialog progress = (android.app.ProgressDialog) super.onCreateDialog(savedInstanceState);
        progress.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        return progress;
    }
}
