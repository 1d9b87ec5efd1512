package com.mitanor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the market app's user provider, content://com.mitanor.market.provider/tb_user: one
 * row per user put in through insert(), kept in memory, with the column user_info holding that
 * user's JSON (is_realname, real_age, real_birthday in epoch seconds).
 */
public class MarketProviderStub extends ContentProvider {

  private final List<String> users = new ArrayList<>();

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    MatrixCursor cursor = new MatrixCursor(new String[] {"user_info"});
    for (String user : users) {
      cursor.addRow(new Object[] {user});
    }
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    users.add(values.getAsString("user_info"));
    return ContentUris.withAppendedId(uri, users.size());
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
