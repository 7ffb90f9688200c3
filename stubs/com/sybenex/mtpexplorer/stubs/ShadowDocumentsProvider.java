/*
 * Stand-in for the platform's query dispatch: Robolectric's ContentResolver calls a provider's
 * five-argument query, which DocumentsProvider refuses; this forwards it to the Bundle form that
 * DocumentsProvider answers.
 */
package com.sybenex.mtpexplorer.stubs;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {
    @RealObject private DocumentsProvider provider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return provider.query(uri, projection, (Bundle) null, (CancellationSignal) null);
    }
}
