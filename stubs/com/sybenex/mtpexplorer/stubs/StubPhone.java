/*
 * Stand-in for the parts of a phone that Robolectric leaves out: an SD card beside the primary volume
 * (StubStorageVolumes) with the system's documents provider over both (StubDocumentsProvider); and
 * the folder picker, another app that answers ACTION_OPEN_DOCUMENT_TREE with the tree URI of the
 * folder the user chooses.
 */
package com.sybenex.mtpexplorer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.provider.DocumentsContract;

import java.io.File;

public class StubPhone {

    public static void setUp(Application application) {
        StubStorageVolumes.sdCard().mkdirs();
        ProviderInfo provider = new ProviderInfo();
        provider.authority = StubDocumentsProvider.AUTHORITY;
        provider.name = StubDocumentsProvider.class.getName();
        provider.packageName = application.getPackageName();
        provider.applicationInfo = application.getApplicationInfo();
        provider.exported = true;
        provider.grantUriPermissions = true;
        provider.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        provider.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        shadowOf(application.getPackageManager()).addOrUpdateProvider(provider);
    }

    /** Answers the activity's pending ACTION_OPEN_DOCUMENT_TREE request with the chosen folder. */
    public static void pickFolder(Activity activity, File folder) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        if (request == null || !Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.getAction())) {
            throw new IllegalStateException("no folder was asked for: " + request);
        }
        Intent answer = new Intent()
                .setData(DocumentsContract.buildTreeDocumentUri(StubDocumentsProvider.AUTHORITY, StubDocumentsProvider.documentId(folder)))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }
}
