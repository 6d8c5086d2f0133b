package ru.dorvivia.t_muzh_na_chas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Short reads and writes on DBHelper's database: the settings row DB_PREF and inserts into the
 * table it was made for. Each call opens and closes the database, so one object serves any
 * number of calls.
 */
public class DBUse {

	Context ctx;
	String table;

	public DBUse(Context context, String table) {
		// Falls back to the application context set in App.onCreate when the caller passes null.
		ctx = (context != null) ? context : App.appContext;
		this.table = table;
	}

	// значение колонки строки настроек
	public String DB_READ_PREF(String column) {
		// column is pasted into the SQL, so it must be a column name of DB_PREF. A missing row
		// gives null.
		Cursor c = DB_READ_CURSOR("select " + column + " from DB_PREF where _id=1", null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	// запись колонки строки настроек; "Ok" - записано
	public String DB_EDIT_PREF(String column, String value, int x) {
		DBHelper dbHelper = new DBHelper(ctx);
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(column, value);
			int rows = db.update("DB_PREF", cv, "_id=1", null);
			db.close();
			// Returns "Ok" only when exactly one row changed, which needs row _id=1 to exist.
			return rows == 1 ? "Ok" : "Error";
		} catch (Exception e) {
			return "Error";
		} finally {
			dbHelper.close();
		}
	}

	// Copies the result, so the cursor stays readable once the database is closed.
	public Cursor DB_READ_CURSOR(String sql, String[] args) {
		DBHelper dbHelper = new DBHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(sql, args);
		MatrixCursor copy = new MatrixCursor(c.getColumnNames(), c.getCount());
		while (c.moveToNext()) {
			Object[] row = new Object[c.getColumnCount()];
			// Every value, numbers included, is copied as a string or as null.
			for (int i = 0; i < row.length; i++) row[i] = c.isNull(i) ? null : c.getString(i);
			copy.addRow(row);
		}
		c.close();
		db.close();
		dbHelper.close();
		return copy;
	}

	public long DB_Insert(ContentValues cv, int x) {
		DBHelper dbHelper = new DBHelper(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Returns the new row id, or -1 when SQLite rejects the insert.
		long id = db.insert(table, null, cv);
		db.close();
		dbHelper.close();
		return id;
	}
}
