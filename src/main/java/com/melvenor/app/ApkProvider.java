/*
 * Hands the file files/melvenor-update.apk from app-private storage to whoever opens this
 * provider's one path, read-only. Every URI gets MainActivity's APK MIME type, and query, insert,
 * delete and update do nothing.
 */
package com.melvenor.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

// يقدّم ملف التحديث (files/melvenor-update.apk) لشاشة التثبيت على
// content://com.melvenor.app.apk/update.apk — قراءة بس
public class ApkProvider extends ContentProvider {
    @Override
    public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) { return MainActivity.APK_MIME; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any other path fails here before a file is opened, including a null path or /update.apk
        // with more after it. No other name under the files directory can be reached.
        if (!"/update.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        File f = new File(getContext().getFilesDir(), "melvenor-update.apk");
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
