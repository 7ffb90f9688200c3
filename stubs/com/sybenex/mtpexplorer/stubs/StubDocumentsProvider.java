/*
 * Stand-in for the system's documents provider of the storage volumes (authority
 * com.android.externalstorage.documents), which Robolectric lacks: documents "primary:<path>" and
 * "<SD card id>:<path>" are the files of StubStorageVolumes' two volumes. Enough for DocumentFile's
 * tree documents and ContentResolver.openOutputStream.
 */
package com.sybenex.mtpexplorer.stubs;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Delete, rename and move keep DocumentsProvider's defaults, which throw
 * UnsupportedOperationException, where the system provider carries them out on the files.
 */
public class StubDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] ROOT_COLUMNS = { Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS };
    private static final String[] DOCUMENT_COLUMNS = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED };

    /** The document id of a file on one of the volumes. */
    public static String documentId(File file) {
        for (String volume : new String[] { "primary", StubStorageVolumes.SD_CARD_ID }) {
            String root = volume(volume).getAbsolutePath();
            String path = file.getAbsolutePath();
            if (path.equals(root) || path.startsWith(root + "/")) {
                return volume + ":" + path.substring(root.length()).replaceFirst("^/", "");
            }
        }
        throw new IllegalArgumentException("not on a volume: " + file);
    }

    private static File volume(String volume) {
        return volume.equals("primary") ? StubStorageVolumes.primary() : StubStorageVolumes.sdCard();
    }

    private static File file(String documentId) throws FileNotFoundException {
        int colon = documentId.indexOf(':');
        if (colon < 0) {
            throw new FileNotFoundException(documentId);
        }
        String path = documentId.substring(colon + 1);
        File volume = volume(documentId.substring(0, colon));
        return path.isEmpty() ? volume : new File(volume, path);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor roots = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
        for (String volume : new String[] { "primary", StubStorageVolumes.SD_CARD_ID }) {
            // Titles are the volume ids, not the names a phone shows, and only create and is-child
            // are flagged.
            roots.newRow().add(Root.COLUMN_ROOT_ID, volume).add(Root.COLUMN_DOCUMENT_ID, volume + ":")
                    .add(Root.COLUMN_TITLE, volume).add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
        }
        return roots;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File file = file(documentId);
        // A missing file gives an empty cursor here, where the system provider throws
        // FileNotFoundException.
        if (file.exists()) {
            addRow(result, documentId, file);
        }
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] children = file(parentDocumentId).listFiles();
        for (File child : children == null ? new File[0] : children) {
            addRow(result, documentId(child), child);
        }
        return result;
    }

    private static void addRow(MatrixCursor result, String documentId, File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = file.isDirectory() ? Document.MIME_TYPE_DIR : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        result.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, mimeType != null ? mimeType : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE) | Document.FLAG_SUPPORTS_DELETE)
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File file = new File(file(parentDocumentId), displayName);
        try {
            // An existing name makes this throw FileNotFoundException; the system provider instead
            // picks a free name such as "a (1).jpg".
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile()) {
                throw new FileNotFoundException("cannot create " + file);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return documentId(file);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/");
    }
}
