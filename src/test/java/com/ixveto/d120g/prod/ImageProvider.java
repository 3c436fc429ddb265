/*
 * Serves files registered through add as content URIs under test.documents, so code that reads a
 * chosen image through a ContentResolver sees a name, a size, a mime type and a readable stream.
 * The file name is the key in both static maps and is also the URI's last path segment, so adding
 * a second file with the same name replaces the first. Writes do nothing: insert returns null, and
 * delete and update report zero rows.
 */
package com.ixveto.d120g.prod;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/** The system's document provider for the image chooser: files with a mime type. */
public class ImageProvider extends ContentProvider {
	public static final String AUTHORITY = "test.documents";
	/**
	 * These maps are static, so files a test adds before the provider instance exists are still
	 * found, and this class never removes them.
	 */
	private static final Map<String, File> files = new HashMap<String, File>();
	private static final Map<String, String> types = new HashMap<String, String>();

	public static Uri add(File file, String mimeType) {
		files.put(file.getName(), file);
		types.put(file.getName(), mimeType);
		return Uri.parse("content://" + AUTHORITY + "/" + file.getName());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
		File file = files.get(uri.getLastPathSegment());
		// The cursor always has exactly one row: the display name and File.length() as the size.
		cursor.addRow(new Object[] {file.getName(), file.length()});
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return types.get(uri.getLastPathSegment());
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The requested mode is ignored; the descriptor is always read-only.
		return ParcelFileDescriptor.open(files.get(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
