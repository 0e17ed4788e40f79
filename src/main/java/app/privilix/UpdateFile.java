/*
 * Serves cached APK files read-only through content URIs keyed by a 64-hex digest. uri and target
 * map one digest to the URI and to the cache file "release-<digest>.apk". lookup reverses a URI
 * into that file after checking its path, so only files named that way can be reached. Insert,
 * delete and update all throw.
 */
package app.privilix;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFile extends ContentProvider {
    static final String MIME = "application/vnd.android.package-archive";

    static Uri uri(String digest) {
        return Uri.parse("content://app.privilix.update/" + digest + ".apk");
    }

    static File target(Context context, String digest) {
        return new File(context.getCacheDir(), "release-" + digest + ".apk");
    }

    private File lookup(Uri uri) {
        String path = uri.getPath();
        // Only a slash, 64 lowercase hex characters and ".apk" pass, so no separator or ".." can
        // reach the file name. substring(1, 65) strips the slash and the extension.
        if (path == null || !path.matches("/[0-9a-f]{64}\\.apk")) throw new IllegalArgumentException();
        return target(getContext(), path.substring(1, 65));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The result is unused; the call is there only so a malformed URI throws instead of
        // getting the APK type.
        lookup(uri);
        return MIME;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" is served; write modes throw, and a missing file fails inside open.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(lookup(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
        File file = lookup(uri);
        // A null projection gets the name and size columns. The name is fixed whatever the digest,
        // unknown columns get null, and a missing file reports size 0.
        if (columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add("jkQuick.apk");
            else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
            else row.add(null);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
