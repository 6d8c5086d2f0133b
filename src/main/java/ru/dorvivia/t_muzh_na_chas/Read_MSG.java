/*
 * Shows one master message. onCreate reads the title and text of the MASTER_Message row whose _id
 * came in the "id" extra and puts them on screen. It then sets that row's flag to 0 and closes the
 * database. The back icon finishes the activity.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Чтение сообщения Мастера (MASTER_Message), открывается из Master_Message с extra "id" (_id).
 * Двойник читающей части Read_MSG_Client: заголовок, текст, отметка "прочитано" (flag=0).
 */
public class Read_MSG extends Activity implements View.OnClickListener {

    TextView tv_MSG, tv_MSG_title;
    ImageView img_MSG_back;
    int id;
    String msg_title, message;
    DBHelper dbh;
    SQLiteDatabase db;
    Cursor cur;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_msg);

        tv_MSG = (TextView) findViewById(R.id.tv_MSG);
        tv_MSG_title = (TextView) findViewById(R.id.tv_MSG_title);

        img_MSG_back = (ImageView) findViewById(R.id.img_MSG_back); // кнопка назад
        img_MSG_back.setOnClickListener(this);

        Intent intent = getIntent();
        // A missing extra gives 0, which is then used unchanged in both the select and the update.
        id = intent.getIntExtra("id", 0);

        dbh = new DBHelper(this);
        // If the writable database cannot be opened, the readable one is taken instead, and the
        // update below still runs on whichever was opened.
        try {
            db = dbh.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = dbh.getReadableDatabase();
        }
        ContentValues cv = new ContentValues();
        // запрос на чтение сообщения
        cur = db.rawQuery("select * from MASTER_Message as M where M._id=?;", new String[]{Integer.toString(id)});
        // When no row has this _id, msg_title and message stay null on a new activity, so both
        // TextViews end up empty.
        if (cur != null) {
            if (cur.moveToFirst()) {
                int msg_title_id = cur.getColumnIndexOrThrow("msg_title");
                msg_title = cur.getString(msg_title_id);

                int message_id = cur.getColumnIndexOrThrow("message");
                message = cur.getString(message_id);
            }
            cur.close();
        }

        // заголовок сообщения
        tv_MSG_title.setText(msg_title);
        // собственно, текст сообщения
        tv_MSG.setText(message);

        // сбрасываем флаг сообщения в БД
        cv.put("flag", 0);

        // Setting flag to 0 marks the message as read; the update runs even when the select found
        // nothing, and then it changes no rows.
        db.beginTransaction();
        db.update("MASTER_Message", cv, "_id=?",
                new String[]{Integer.toString(id)});
        db.setTransactionSuccessful();
        db.endTransaction();

        // Both the database and the helper are closed before onCreate returns, so nothing later in
        // the activity touches them.
        db.close();
        dbh.close();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_MSG_back) {
            finish();
        }
    }
}
