/*
 * Shows the client's current orders, the Client_Order rows with history=0, and opens
 * Client_Order_Choose for a tapped order. GET_ORDERS opens the database, fills the static
 * order_box list, closes the database, and sets a new adapter over that list. The activity calls
 * it in both onCreate and onResume. Because of that, it runs twice on first launch and again each
 * time the screen comes back into view. The chosen order's details travel to the next activity as
 * intent extras.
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

public class Client_Order  extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    ImageView img_order_c_back;
    /**
     * The list is static, so every instance of this activity shares it and it outlives any single
     * instance. GET_ORDERS clears it before refilling.
     */
    static ArrayList<ClientOrderBox> order_box = new ArrayList<ClientOrderBox>();//список текущих заказов
    /**
     * Static as well. It is replaced with a new adapter on each GET_ORDERS call.
     */
    static ClientOrderBoxAdapter order_adapter;
    ListView list_order_c;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_order);
        img_order_c_back = (ImageView)findViewById(R.id.img_order_c_back);
        img_order_c_back.setOnClickListener(this);
        list_order_c = (ListView)findViewById(R.id.list_order_c);
        list_order_c.setOnItemClickListener(this);

        GET_ORDERS();




    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on resume picks up any changes made in Client_Order_Choose before the user
        // returns.
        GET_ORDERS();
    }

    /**
     * Opens the database writable, or readable if that fails. It then loads every row whose
     * history column is 0 into order_box in table order. If there are no such rows, the list stays
     * empty and an empty adapter is set.
     */
    private void GET_ORDERS() {
        DBHelper dbHelper = new DBHelper(Client_Order.this);
        SQLiteDatabase sdb = null;

        try {
            sdb = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            sdb = dbHelper.getReadableDatabase();
        }

        // Cleared before the query so that the double load at launch, and later resumes, do not
        // duplicate rows.
        order_box.clear();
        Cursor cursor = sdb.rawQuery("select * from Client_Order where history=0", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    order_box.add(new ClientOrderBox(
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
        // The database is closed before the adapter is built, which is possible because every
        // value has already been copied into ClientOrderBox objects.
        if (sdb != null)
            sdb.close();
        if (dbHelper != null)
            dbHelper.close();


        order_adapter = new ClientOrderBoxAdapter(this,order_box);

        list_order_c.setAdapter(order_adapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_order_c_back){
            finish();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent r = new Intent (Client_Order.this,Client_Order_Choose.class);
        // Sends both the list position and selected fields of the order, so the next screen has
        // the master's registration id, the service name and the server order id.
        r.putExtra("position",position);
        r.putExtra("id",order_box.get(position).id_order);
        r.putExtra("id_REG_mastera",order_box.get(position).id_REG_mastera);
        r.putExtra("service_name",order_box.get(position).service_name);
        r.putExtra("id_Order_Server",order_box.get(position).id_Order_Server);



        startActivity(r);

    }
}
