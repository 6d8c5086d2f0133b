/*
 * Feeds a list view from the caller's ArrayList of MessageMaster records, one row per record.
 * getView reuses a recycled row when it is offered one, and otherwise inflates
 * item_message_master. It then fills three text fields with the record's id, date and message,
 * colours that text by the record's flag, and stripes the rows by position. The adapter keeps the
 * caller's list object itself, so getCount, getItem and getView always read that same list.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

//--------------------------------------------------------------------------------------//
public class MessageMasterAdapter extends BaseAdapter {

    Context ctx;
    LayoutInflater inflater;
    /**
     * Positions index straight into this list, so position N on screen is element N here.
     */
    ArrayList<MessageMaster> objects;
    /**
     * getView writes slots 0 and 1 before each use, as the backgrounds for even and odd rows.
     */
    int[] colors = new int[3];

    //--------------------------------------------------------------------------------------//
    MessageMasterAdapter(Context context, ArrayList<MessageMaster> messagemasters) {
        ctx = context;
        objects = messagemasters;
        // The inflater is looked up once here so that getView does not fetch the service for every
        // row.
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    //--------------------------------------------------------------------------------------//
    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    //--------------------------------------------------------------------------------------//
    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    //--------------------------------------------------------------------------------------//
    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to a record only while the list
        // order is unchanged.
        return position;
    }

    //--------------------------------------------------------------------------------------//
    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A reused row still shows its previous record, so every text and colour below must be set
        // on each call, in both branches.
        if (view == null) {
            // Passing the parent with false applies its layout params without attaching the row;
            // the list view attaches what getView returns.
            view = inflater.inflate(R.layout.item_message_master, parent, false);
        }

        MessageMaster p = getMessage(position);

        ((TextView) view.findViewById(R.id.tv_master_id)).setText(p.id + "");
        ((TextView) view.findViewById(R.id.tv_master_date)).setText(p.date);
        ((TextView) view.findViewById(R.id.tv_master_message)).setText(p.message);

        // A flag of 1 gives black text; any other value, 0 included, gives grey #6A6A6A.
        if (p.flag == 1) {
            ((TextView) view.findViewById(R.id.tv_master_id)).setTextColor(Color.parseColor("#FF000000"));
            ((TextView) view.findViewById(R.id.tv_master_date)).setTextColor(Color.parseColor("#FF000000"));
            ((TextView) view.findViewById(R.id.tv_master_message)).setTextColor(Color.parseColor("#FF000000"));
        } else {
            ((TextView) view.findViewById(R.id.tv_master_id)).setTextColor(Color.parseColor("#FF6A6A6A"));
            ((TextView) view.findViewById(R.id.tv_master_date)).setTextColor(Color.parseColor("#FF6A6A6A"));
            ((TextView) view.findViewById(R.id.tv_master_message)).setTextColor(Color.parseColor("#FF6A6A6A"));
        }

        colors[0] = Color.parseColor("#FFDDDDDD");
        colors[1] = Color.parseColor("#FFCCCCCC");

        // Even positions get the lighter #DDDDDD and odd positions the darker #CCCCCC, so
        // positions 0 and 2 are light and 1 and 3 are dark.
        if ((position % 2) == 0) {
            view.setBackgroundColor(colors[0]);
        } else {
            view.setBackgroundColor(colors[1]);
        }

        return view;
    }

    //--------------------------------------------------------------------------------------//
    // сообщение по позиции
    private MessageMaster getMessage(int position) {
        return ((MessageMaster) getItem(position));
    }
}
