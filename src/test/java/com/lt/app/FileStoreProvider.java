/*
 * A test content provider that keeps each entry's bytes in a file in the cache directory and its
 * MIME type in the types map. put seeds entries, insert only assigns a new Uri, and openFile reads
 * or writes the backing file.
 */
package com.lt.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * 测试用：代替手机的相册与文档提供者，内容存在缓存目录的文件里
 */
public class FileStoreProvider extends ContentProvider {
    /**
     * Its keys are every Uri that was put or inserted, so its size also numbers new inserts.
     */
    final Map<Uri, String> types = new HashMap<>();

    Uri put(String uri, String type, byte[] data) throws IOException {
        Uri entry = Uri.parse(uri);
        types.put(entry, type);
        Files.write(file(entry).toPath(), data);
        return entry;
    }

    File file(Uri uri) {
        return new File(getContext().getCacheDir(), uri.getAuthority() + uri.getPath().replace('/', '_'));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return types.get(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Ids follow the map size: the first insert into an empty provider gets /1 appended. No
        // file exists until the entry is opened for writing.
        Uri entry = ContentUris.withAppendedId(uri, types.size() + 1);
        types.put(entry, values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        return entry;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
