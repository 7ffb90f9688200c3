/*
 * Progress dialog fragment that labels the android ProgressDialog built by its superclass with an
 * importing message; the cast requires that the superclass builds that type.
 */
package com.sybenex.mtpexplorer;

import android.app.Dialog;
import android.os.Bundle;

public class ImportingProgressDialog extends ProgressDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final android.app.ProgressDialog progress = (android.app.ProgressDialog) super.onCreateDialog(savedInstanceState);
        progress.setMessage("Importing files...");
        return progress;
    }
}
