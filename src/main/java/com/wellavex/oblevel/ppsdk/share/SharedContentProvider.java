/*
 * Exposes the string from UidGoStorage.readUidInfosFromStorageByContext to other apps through a
 * single content URI. query wraps that string in a one-row cursor with one column named "data",
 * and getType returns the same string. Any other URI gets null. Writes are not supported: insert
 * returns null, and delete and update report zero rows.
 */
package com.wellavex.oblevel.ppsdk.share;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.wellavex.oblevel.ppsdk.storage.UidGoStorage;

public class SharedContentProvider extends ContentProvider {
    private static final String authority = "group.com.kiwigame.loginwithpppoker.oblevel.provider";
    private static final String path = "pplogindata/string"; // 定义一个路径
    /**
     * Static and filled once at class load; only authority plus path maps to 1001, and everything
     * else matches NO_MATCH.
     */
    private static UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // 将authority和path关联到一个特定的URI匹配模式
        matcher.addURI(authority, path, 1001); // 使用一个整数代码1001来代表这个路径
    }

    @Override
    public boolean onCreate() {
        // Nothing is cached at creation; storage is read on each query or getType call.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Storage is read on every call, so callers always see the current stored value.
        if (matcher.match(uri) == 1001) {
            String data = UidGoStorage.readUidInfosFromStorageByContext(getContext());
            // 创建MatrixCursor对象并填充数据
            return createCursorFromString(data);
        } else {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        if (matcher.match(uri) == 1001) {
            return UidGoStorage.readUidInfosFromStorageByContext(getContext());
        } else {
            return null;
        }
    }

    // 辅助方法，创建Cursor对象并填充数据
    private Cursor createCursorFromString(String data) {
        // Callers read the value from column "data" of the only row.
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"data"});
        matrixCursor.addRow(new Object[]{data});
        return matrixCursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues vlues) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues vlues, String selection, String[] selectionArgs) {
        return 0;
    }
}
