package documents;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the host's documents provider, the one behind the system's folder and file
 * pickers, which Robolectric lacks. It serves one folder of this machine as a document tree, with
 * the calls that DocumentFile's tree and ContentResolver make: creating a document, opening it and
 * answering its display name. Register it with Robolectric.setupContentProvider(
 * FolderDocumentsProvider.class, AUTHORITY) and answer a picker with treeUri() or documentUri().
 */
public class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "documents.folder";
    private static final String ROOT = "root";

    /** The folder whose files are the documents. */
    public File folder;

    public static Uri treeUri() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);
    }

    public static Uri documentUri(String name) {
        return DocumentsContract.buildDocumentUriUsingTree(treeUri(), name);
    }

    private File file(Uri uri) {
        String id = DocumentsContract.getDocumentId(uri);
        return ROOT.equals(id) ? folder : new File(folder, id);
    }

    @Override
    public boolean onCreate() {
        folder = new File(getContext().getFilesDir(), "Documents");
        return folder.mkdirs() || folder.isDirectory();
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:createDocument".equals(method)) {
            return null;
        }
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        try {
            if (!new File(file(parent), name).createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI,
                DocumentsContract.buildDocumentUriUsingTree(parent, name));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{Document.COLUMN_DISPLAY_NAME};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (Document.COLUMN_DISPLAY_NAME.equals(columns[i])) {
                row[i] = file(uri).getName();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
