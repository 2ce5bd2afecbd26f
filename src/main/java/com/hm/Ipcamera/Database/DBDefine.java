/*
 * Column and table names shared by the app's SQLite helpers, so the create statements and the
 * queries spell them the same way. Field extends BaseColumns, which also supplies the _id column
 * name used as primary key.
 */
package com.hm.Ipcamera.Database;

import android.provider.BaseColumns;

public final class DBDefine
{
	//database table fields
	public static final class Field implements BaseColumns
	{
		public static final String CHANNEL="channel";
		public static final String TIME="time";
		public static final String MESSAGE="message";
		public static final String USERNAME="username";
		public static final String PASSWORD="password";
		public static final String ISSAVED="issaved";
		public static final String SAVETIME="savetime";
		public static final String SN="sn";
		public static final String IS_OPEN="isopen";
		public static final String IS_FOR_ALL="isforall";
		public static final String START_TIME="starttime";
		public static final String END_TIME="endtime";
	}
	
	/**
	 * The notification table lives in the provider's own database file. The other two tables live
	 * in DBHelper's database.
	 */
	public static final class Table
	{
		public static final String USERINFO_TABLE_NAME="userinfo_table";
		public static final String PUSH_NOTIFICATION_TABLE_NAME="push_notification_table";
		public static final String PUSH_SETTING_TABLE_NAME="push_setting_table";
	}
	
}
