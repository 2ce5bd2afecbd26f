/*
 * Single shared helper for the ipcamera.db database, which holds the user-info and push-setting
 * tables. open() must run before insert, deleteByName, queryByName or updateByName, because they
 * use the db field without a null check. close() clears that field so a later open() reopens the
 * database.
 */
package com.hm.Ipcamera.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes onUpgrade drop both tables and recreate them empty, so the stored
	 * rows are lost.
	 */
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "ipcamera.db";
	
	/**
	 * Stays null until open() runs, and becomes null again after close().
	 */
	private SQLiteDatabase db = null;
	private static DBHelper self = null;
	private static final Object mSync = new Object();

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String userinfo="create table if not exists "+ DBDefine.Table.USERINFO_TABLE_NAME +" (_id integer primary key,"
				+ DBDefine.Field.USERNAME	+ " text, " + DBDefine.Field.PASSWORD + " text, "
				+DBDefine.Field.ISSAVED	+" INTEGER, "+DBDefine.Field.SAVETIME+" integer)";
		db.execSQL(userinfo);
		
		String pushSetting="create table if not exists "+ DBDefine.Table.PUSH_SETTING_TABLE_NAME +" (_id integer primary key,"
				+ DBDefine.Field.USERNAME	+ " text, " + DBDefine.Field.IS_OPEN + " INTEGER, "
				+DBDefine.Field.IS_FOR_ALL	+" INTEGER, "+DBDefine.Field.SN+" TEXT, "+DBDefine.Field.START_TIME+" TEXT, "
				+DBDefine.Field.END_TIME+" TEXT)";
		db.execSQL(pushSetting);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		final String sql="DROP TABLE IF EXISTS "+DBDefine.Table.USERINFO_TABLE_NAME;
		db.execSQL(sql);
		
		final String sql2="DROP TABLE IF EXISTS "+DBDefine.Table.PUSH_SETTING_TABLE_NAME;
		db.execSQL(sql2);
		onCreate(db);
	}

	/**
	 * Only the context from the first call is kept. Later calls return the same instance whatever
	 * context they pass.
	 */
	public static DBHelper getInstance(Context context) {
		synchronized (mSync) {
			if (self == null) {
				self = new DBHelper(context);
			}
		}
		return self;
	}
	
	public void open(boolean readonly)
	{
		// When a database is already open, this call does nothing. The readonly flag then has no
		// effect until close() runs.
		if(db==null)
		{
			if(readonly)
				db = this.getReadableDatabase();
			else
				db = this.getWritableDatabase();
		}
	}
	
	public long insert(String tableName,ContentValues values)
	{
		return db.insert(tableName, null, values);
	}
	
	public int deleteByName(String tableName,String userName)
	{
		// String.valueOf turns a null name into the text "null". That row is then matched as a
		// literal name.
		return db.delete(tableName, DBDefine.Field.USERNAME+"=?", new String[]{String.valueOf(userName)});
	}
	
	public Cursor queryByName(String tableName,String userName)
	{
		return db.query(tableName,null,DBDefine.Field.USERNAME+"=?",
				new String[]{String.valueOf(userName)}, null,null, null);
	}
	
	public Cursor queryAllBySaveTimeDESC(String tableName)
	{
		// Unlike the other queries, this one returns null instead of failing when open() has not
		// run. Newest savetime comes first.
		if(db==null)
			return null;
		return db.query(tableName,null,null,null, null,null,DBDefine.Field.SAVETIME+" DESC");
	}
	
	public int updateByName(String tableName,ContentValues values,String username)
	{
		return db.update(tableName, values, DBDefine.Field.USERNAME+"=?",
				new String[]{String.valueOf(username)});
	}
	
	@Override
	public void close()
	{
		synchronized (mSync) {
			if (db != null) {
				db.close();
				db = null;
			}
		}
	}
}
