/*
 * Serves two kinds of cache files by content URI: the camera capture file, which may be opened for
 * writing, and quote PDFs, which are read-only. It also answers name and size queries for them.
 * Every access goes through file(), which resolves only the last path segment.
 */
package ma.hisabpro.devis;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class QuoteProvider extends ContentProvider {
    // Only the camera capture file and generated quote PDFs in the cache directory are served.
    private File file(Uri uri) {
        // Only the last segment counts, so a URI ending in "product-camera.jpg" or
        // devis-<digits>.pdf maps straight into the cache directory, and any other name throws
        // IllegalArgumentException.
        String name = uri.getLastPathSegment();
        if(name == null || !"product-camera.jpg".equals(name)
                && !name.matches("devis-[0-9]+\\.pdf"))
            throw new IllegalArgumentException();
        return new File(getContext().getCacheDir(), name);
    }

    /**
     * Answers "application/pdf" for every name except the camera file, without checking the name.
     */
    @Override public String getType(Uri uri) {
        return "product-camera.jpg".equals(uri.getLastPathSegment()) ? "image/jpeg"
                : "application/pdf";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Modes "w", "rw" and "rwt" are allowed only for the camera file, which is opened
        // read-write and truncated; a PDF opened with "w" throws FileNotFoundException.
        if("product-camera.jpg".equals(uri.getLastPathSegment())
                && ("w".equals(mode) || "rw".equals(mode) || "rwt".equals(mode)))
            return ParcelFileDescriptor.open(file(uri),
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
        if(!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] columns, String where,
                                  String[] values, String order) {
        File item = file(uri);
        // A null projection defaults to display name and size; the single row takes the name from
        // the "title" query parameter (null for the camera URI), the size from the file length,
        // and null for any other column.
        if(columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor result = new MatrixCursor(columns);
        MatrixCursor.RowBuilder row = result.newRow();
        for(String column : columns) row.add(OpenableColumns.DISPLAY_NAME.equals(column)
                ? uri.getQueryParameter("title") : OpenableColumns.SIZE.equals(column)
                ? item.length() : null);
        return result;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
}
