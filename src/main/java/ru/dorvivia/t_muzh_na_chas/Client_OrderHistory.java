/*
 * Shows the client's completed orders, the Client_Order rows with history=1, and opens
 * Client_OrderHistory_Choose for a tapped order. GET_ORDERS_HISTORY fills the static order_box_h
 * list from the database and sets a new adapter over it. It is called only from onCreate, so the
 * list is not reloaded while this screen stays open or when the user returns to it. A tap passes
 * on only the row position.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

public class Client_OrderHistory extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    ListView list_orderhistory_c;
    ImageView img_orderhistory_c_back;
    /**
     * The list is static, so it remains available through the class after this activity finishes,
     * and any new instance reuses it. It is cleared before each load.
     */
    static ArrayList<ClientOrderBox> order_box_h = new ArrayList<ClientOrderBox>();//список завершённых заказов
    ClientOrderBoxAdapter order_adapter_h;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_orderhistory);
        list_orderhistory_c = (ListView)findViewById(R.id.list_orderhistory_c);
        img_orderhistory_c_back = (ImageView)findViewById(R.id.img_orderhistory_c_back);
        img_orderhistory_c_back.setOnClickListener(this);
        list_orderhistory_c.setOnItemClickListener(this);

        // The list is loaded once, during creation.
        GET_ORDERS_HISTORY();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_orderhistory_c_back){
            finish();
        }

    }

    /**
     * Opens the database writable, or readable if that fails. It then reads every row with history
     * equal to 1 in table order, with the same column mapping used for current orders. With no
     * completed orders the list is empty and an empty adapter is set.
     */
    private void GET_ORDERS_HISTORY() {
        DBHelper dbHelper = new DBHelper(Client_OrderHistory.this);
        SQLiteDatabase sdb = null;

        try {
            sdb = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            sdb = dbHelper.getReadableDatabase();
        }

        // Cleared first because the list is static: rows left from an earlier instance would
        // otherwise be shown twice.
        order_box_h.clear();
        Cursor cursor = sdb.rawQuery("select * from Client_Order where history=1", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    order_box_h.add(new ClientOrderBox(
                            cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                            cursor.getString(cursor
                                    .getColumnIndexOrThrow("service_name")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("id_REG_mastera")),
                            cursor.getString(cursor
                                    .getColumnIndexOrThrow("fio_mastera")),
                            cursor.getInt(cursor
                                    .getColumnIndexOrThrow("cost")),
                            cursor.getString(cursor
                                    .getColumnIndexOrThrow("date_order")),
                            cursor.getString(cursor
                                    .getColumnIndexOrThrow("detali_address")),
                            cursor.getString(cursor
                                    .getColumnIndexOrThrow("detali_date_time")),
                            cursor.getString(cursor
                                    .getColumnIndexOrThrow("detali_text")),
                            cursor.getString(cursor
                                    .getColumnIndexOrThrow("otziv_text")),
                            cursor.getInt(cursor
                                    .getColumnIndexOrThrow("otziv_ocenka")),
                            cursor.getInt(cursor
                                    .getColumnIndexOrThrow("id_Order")),
                            cursor.getInt(cursor
                                    .getColumnIndexOrThrow("history"))));



                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // The database connection is closed before the adapter is attached. All column values are
        // already held in ClientOrderBox objects.
        if (sdb != null)
            sdb.close();
        if (dbHelper != null)
            dbHelper.close();


        order_adapter_h = new ClientOrderBoxAdapter(this,order_box_h);

        list_orderhistory_c.setAdapter(order_adapter_h);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent r = new Intent (Client_OrderHistory.this,Client_OrderHistory_Choose.class);
        // Only the position is sent. It is the row's index in order_box_h, which is the list the
        // adapter shows in the same order.
        r.putExtra("position",position);

        startActivity(r);


    }
}
