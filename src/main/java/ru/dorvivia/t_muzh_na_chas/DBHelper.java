/*
 * Creates the app's single SQLite database file at version 1: a one-row settings table, the
 * master's profile, two message tables and two order tables. Because every column of DB_PREF has a
 * default, code can read it before anything has been saved.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the settings row DB_PREF, the master's profile, both inboxes and both
 * order lists.
 */
public class DBHelper extends SQLiteOpenHelper {

	static final String DB_NAME = "muzh_na_chas.db";

	public DBHelper(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table DB_PREF (_id integer primary key, type text default '', city text default '', "
				+ "region_code text default '', id_REG integer not null default 0, ddd text default '');");
		// DBUse reads and updates only the row _id=1. Without this seed row, an update would touch
		// zero rows and DB_EDIT_PREF would return "Error".
		db.execSQL("insert into DB_PREF (_id,type,city,region_code,id_REG,ddd) values (1,'','','',0,'');");
		db.execSQL("create table MASTER_Profil (_id integer primary key, photo_master text, surname text,name text,"
				+ "otchestvo text, about text, photo_pasport text, specializacii text, photo_work1 text, photo_work2 text,"
				+ " photo_work3 text, photo_work4 text, photo_work5 text, aaa integer, bbb text, mark text);");
		db.execSQL("create table MASTER_Message (_id integer primary key, date text, msg_title text, message text, "
				+ "flag integer default 0, will_answer integer default 0, aaa integer, bbb text, mark text);");
		db.execSQL("create table CLIENT_Message (_id integer primary key, date text, msg_title text, message text, "
				+ "flag integer default 0, will_answer integer default 0, aaa integer default 0, bbb text, ccc text, "
				+ "mark text, phone_master text, ring integer default 0);");
		db.execSQL("create table Master_Order (_id integer primary key, service_name text, id_REG_clienta integer, "
				+ "phone_clienta text, date_order text, detali_address text, detali_date_time text, detali_text text, "
				+ "id_Order integer, status integer default 0, aaa integer default 0, bbb text, mark text);");
		// Rows come from Client_Vizov_Mastera.answer; id_Order holds the server's order number,
		// and cost is integer-typed although the value inserted is a string.
		db.execSQL("create table Client_Order (_id integer primary key, service_name text, id_REG_mastera integer default 0, "
				+ "fio_mastera text, cost integer default 0, date_order text, detali_address text, detali_date_time text, "
				+ "detali_text text, otziv_text text, otziv_ocenka real default 0, id_Order integer, "
				+ "history integer default 0, aaa integer default 0, bbb text, mark text);");
	}

	/**
	 * The helper always passes version 1, so an existing database file keeps the schema it was
	 * first created with.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
