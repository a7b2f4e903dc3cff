package com.commonsware.cwac.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Stand-in for cwac-provider's StreamProvider: serves the app's assets as
 * content://authority/prefix/assets/path. The prefix is a random UUID made once per process.
 * Each open copies the asset into a new cache file, which is deleted once opened, so compressed
 * assets work and readers (PDF viewers) get a seekable file.
 */
public class StreamProvider extends ContentProvider {
    private static final String PREFIX = UUID.randomUUID().toString();

    public static String getUriPrefix(String authority) {
        return PREFIX;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File copy = copyOf(uri);
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
        copy.delete();
        return descriptor;
    }

    @Override
    public String getType(Uri uri) {
        String path = uri.getPath();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            File copy = copyOf(uri);
            cursor.addRow(new Object[]{new File(uri.getPath()).getName(), copy.length()});
            copy.delete();
        } catch (FileNotFoundException e) {
            // No such asset: no rows.
        }
        return cursor;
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

    /**
     * Copies the asset that uri names into a new file in the cache directory.
     */
    private File copyOf(Uri uri) throws FileNotFoundException {
        String root = "/" + PREFIX + "/assets/";
        if (!uri.getPath().startsWith(root)) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            InputStream in = getContext().getAssets().open(uri.getPath().substring(root.length()));
            File copy = File.createTempFile("stream", null, getContext().getCacheDir());
            OutputStream out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            out.close();
            return copy;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }
}
