package ru.dorvivia.t_muzh_na_chas;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A database of its own for the masters a client has looked at, one row per master.
 */
public class DBHelper2 extends SQLiteOpenHelper {

	public DBHelper2(Context context) {
		// This is a separate file from muzh_na_chas.db, with its own version, and DBUse never
		// opens it.
		super(context, "muzh_na_chas_looked.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table MASTER_Looked (_id integer primary key, id_REG integer, date_look text);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
