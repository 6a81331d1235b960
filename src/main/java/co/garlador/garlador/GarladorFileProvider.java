package co.garlador.garlador;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Serves files from the app's files directory, read-only, as content URIs for share intents.
 */
public class GarladorFileProvider extends ContentProvider {
    /**
     * Default projection when query is given none.
     */
    private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    @Override
    public boolean onCreate() {
        // Nothing to prepare: the files directory is looked up on each request through getContext.
        return true;
    }

    /**
     * Returns content://authority/path, with the path relative to the files directory. Like the
     * support library's FileProvider, throws NullPointerException when no provider is declared
     * with the authority, and IllegalArgumentException for a file outside the files directory.
     */
    @NonNull
    static Uri getUriForFile(@NonNull Context context, @NonNull String authority, @NonNull File file) {
        // resolveContentProvider returns null when no provider is declared with this authority.
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, 0);
        if (info == null) {
            throw new NullPointerException("No provider declared with authority " + authority);
        }
        // Canonical paths resolve ".." and symlinks so the prefix test sees real locations; the
        // trailing "/" keeps a sibling such as "files-old" from matching root "files" and rejects
        // the root itself.
        String root = canonicalPath(context.getFilesDir());
        String path = canonicalPath(file);
        if (!path.startsWith(root + "/")) {
            throw new IllegalArgumentException("Not in " + root + ": " + path);
        }
        // The path relative to the root is encoded with "/" left as is; for example root/gifs/a
        // b.gif becomes /gifs/a%20b.gif.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .encodedPath(Uri.encode(path.substring(root.length()), "/"))
                .build();
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            // A failed canonicalization surfaces as IllegalArgumentException, the same type as for
            // a file outside the root.
            throw new IllegalArgumentException("Failed to resolve " + file, e);
        }
    }

    private File fileForUri(Uri uri) {
        String root = canonicalPath(getContext().getFilesDir());
        // getPath() is decoded, so %20 becomes a space again; the file is resolved under the root
        // and canonicalized, so ".." segments that leave the root end in SecurityException.
        File file = new File(canonicalPath(new File(root, uri.getPath())));
        if (!file.getPath().startsWith(root + "/")) {
            throw new SecurityException("Not in " + root + ": " + uri);
        }
        return file;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        String name = fileForUri(uri).getName();
        // ShareFormat suffixes are tried first, in declaration order, and the first match wins;
        // otherwise the type is guessed from the name, falling back to application/octet-stream.
        for (ShareFormat format : ShareFormat.values()) {
            if (name.endsWith(format.suffix)) {
                return format.mimeType;
            }
        }
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // The requested mode is ignored; the file always opens read-only, and
        // ParcelFileDescriptor.open throws FileNotFoundException for a missing file.
        return ParcelFileDescriptor.open(fileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Answers the display name and size columns that share targets ask for.
     */
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        File file = fileForUri(uri);
        // Always one row; a requested column other than name or size gets null.
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                row.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                // File.length() gives 0 for a missing file.
                row.add(file.length());
            } else {
                row.add(null);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Writes are rejected, as the provider only serves existing files.
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }
}
