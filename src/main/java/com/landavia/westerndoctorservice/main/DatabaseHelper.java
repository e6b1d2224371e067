/*
 * SQLite helper that keeps one login record, the row with id 1 in table Doctor, inside SunUser.db.
 * onCreate builds the table and seeds that row. The save overloads overwrite the row's fields, and
 * reply reads them back.
 */
package com.landavia.westerndoctorservice.main;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DatabaseName = "SunUser.db";

	private static final int DatabaseVersion = 1;

	private final String TableName = "Doctor";

	private final String CreateUserTable = "Create table if not exists "
			+ TableName
			+ "("
			+ "id integer primary key,"
			+ "account varchar(30),"
			+ "password varchar(30)"
			+ " );";

	private final String DropAccountTable = "Drop table if exists " + TableName
			+ ";";

	private static DatabaseHelper singleton = null;

	public DatabaseHelper(Context context) {
		super(context, DatabaseName, null, DatabaseVersion);
	}

	/**
	 * Lazily creates one shared instance from the application object, and is synchronized so
	 * concurrent first calls can't create two.
	 */
	public static synchronized DatabaseHelper getInstance() {
		if (singleton == null)
			singleton = new DatabaseHelper(LandaviaApplication.getInstance());
		return singleton;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CreateUserTable);
		// Seeding row 1 is needed: both save methods only UPDATE it, and without the row they
		// would change nothing.
		db.execSQL("Insert into " + TableName + " (id,account,password)"
				+ " values " + "(1,'','');");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table and rebuilds it, so any stored account and password are lost.
		db.execSQL(DropAccountTable);
		onCreate(db);
	}

	public void save(String accoutName, String password) {
		SQLiteDatabase database = getWritableDatabase();
		String update = "Update " + TableName
				+ " set account=?,password=? where id=1";
		database.execSQL(update,
				new Object[] { accoutName, password });
	}

	public void save(String password) {
		SQLiteDatabase database = getWritableDatabase();
		String update = "Update " + TableName + " set password=? where id=1";
		database.execSQL(update, new Object[] { password });
	}

	public Cursor reply(){
		// Returns an open Cursor positioned before the first row; the caller must move it and
		// close it.
		return getReadableDatabase().rawQuery(
				"select account,password from " + TableName + " where id=1",
				null);
	}
}
