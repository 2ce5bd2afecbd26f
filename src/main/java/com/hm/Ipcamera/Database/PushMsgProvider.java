/*
 * Content provider for push notification rows. It keeps them in its own PushNotification.db
 * through a nested helper, separate from ipcamera.db. Only the table URI is recognised, and any
 * other URI throws IllegalArgumentException. Insert and delete notify observers of the affected
 * URI, and query cursors are registered on it, so observers' cursors see the changes. update
 * changes nothing and returns 0.
 */
package com.hm.Ipcamera.Database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class PushMsgProvider extends ContentProvider
{
	private static final int DB_ALL=1;
	private static final String tag="PushMsgProvider";
	private static final String AUTHORITY="ipcamera.pushmsg.feed";
	/**
	 * Only the table path is registered. A row URI such as ".../push_notification_table/7",
	 * returned by insert, does not match, so query or delete on it throws.
	 */
	private static final UriMatcher mUriMatcher=new UriMatcher(UriMatcher.NO_MATCH);
	public static final Uri PUSH_MESSAGE_URI=Uri.parse("content://"+AUTHORITY+"/"
	+DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME);
	
	private DBHelper mDBHelper;
	
	static
	{
		mUriMatcher.addURI(AUTHORITY, DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME, DB_ALL);
	}
	
	/**
	 * This nested class hides the package-level DBHelper inside this file, so mDBHelper refers to
	 * this one.
	 */
	private static class DBHelper extends SQLiteOpenHelper
	{
		private static final String DB_NAME="PushNotification.db";
		private static final int DB_VERSION=1;
		public DBHelper(Context context)
		{
			super(context,DB_NAME,null,DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			String createstr="create table if not exists "+ DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME +" (_id integer primary key,"
					+ DBDefine.Field.MESSAGE	+ " text, " + DBDefine.Field.SN + " text, "
					+DBDefine.Field.CHANNEL	+" text, "+DBDefine.Field.TIME+" text)";
			database.execSQL(createstr);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			String dropstr="DROP TABLE IF EXISTS "+DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME;
			database.execSQL(dropstr);
			onCreate(database);
		}

	
		
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		SQLiteDatabase mDB=mDBHelper.getWritableDatabase();
		int ret;
		switch (mUriMatcher.match(uri)) 
		{
		case DB_ALL:
			ret=mDB.delete(DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME, 
					selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknow Uri: "+uri);
		}
		// Observers are notified even when no row matched the selection.
		getContext().getContentResolver().notifyChange(uri, null);
		return ret;
	}

	@Override
	public String getType(Uri uri) 
	{
		switch (mUriMatcher.match(uri)) {
		case DB_ALL:
			return "vnd.android.cursor.dir/"+DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME;
		default:
			throw new IllegalArgumentException("Unknow uri: "+uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
		long rowId;
		Uri rowUri;
		
		switch (mUriMatcher.match(uri)) 
		{
		case DB_ALL:
			rowId=mDBHelper.getWritableDatabase().insert(DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME, null, values);
			break;
		default:
			throw new IllegalArgumentException("Can not insert into uri: "+uri);
		}
		// SQLiteDatabase.insert returns -1 on failure, which is turned into an exception.
		if(rowId<0)
		{
			throw new IllegalArgumentException("Failed to insert to "+uri);
		}
		// For example, rowId 7 gives ".../push_notification_table/7". Observers of that row URI
		// are notified.
		rowUri=ContentUris.withAppendedId(uri, rowId);
		getContext().getContentResolver().notifyChange(rowUri, null);
		return rowUri;
	}

	@Override
	public boolean onCreate() {
		mDBHelper=new DBHelper(getContext());
		// A constructor never yields null, so this always returns true. The database is opened
		// lazily on the first query, insert or delete.
		return mDBHelper!=null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qBuilder=new SQLiteQueryBuilder();
		switch (mUriMatcher.match(uri)) {
		case DB_ALL:
			qBuilder.setTables(DBDefine.Table.PUSH_NOTIFICATION_TABLE_NAME);
			break;
		default:
			throw new IllegalArgumentException("Unknow Uri: "+uri);
		}
		Cursor c=qBuilder.query(mDBHelper.getReadableDatabase(), projection, selection,
				selectionArgs, null, null, sortOrder);
		if(c==null)
		{
			Log.v(tag,"DB_ALL: query push message failed");
		}
		else
		{
			// Lets cursors held by callers learn of later inserts and deletes on this URI.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Update is not supported: nothing is written and 0 rows are reported.
		return 0;
	}

	
}
