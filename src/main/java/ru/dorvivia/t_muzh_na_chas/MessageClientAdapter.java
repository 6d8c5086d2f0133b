/*
 * Feeds a list of MessageClient entries into item_message_master rows, reusing recycled views when
 * given. Text colour depends on flag. The background depends on position, ring and message text,
 * with later checks taking priority.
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

public class MessageClientAdapter extends BaseAdapter {

    Context ctx;
    LayoutInflater inflater;
    ArrayList<MessageClient> objects;
    /**
     * Refilled on every getView call. Indexes 0 and 1 stripe even and odd rows, 2 marks ring, and
     * 3 marks expired orders.
     */
    int colors[] = new int[4];

    MessageClientAdapter(Context context, ArrayList<MessageClient> orders) {
        ctx = context;
        objects = orders;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_message_master, parent, false);
        }

        MessageClient p = getMessage(position);
        TextView tv_master_id = (TextView) view.findViewById(R.id.tv_master_id);
        TextView tv_master_date = (TextView) view.findViewById(R.id.tv_master_date);
        TextView tv_master_message = (TextView) view.findViewById(R.id.tv_master_message);

        // Prefixing "" makes the int id into text; setText with a bare int would be read as a
        // resource id.
        tv_master_id.setText("" + p.id);
        tv_master_date.setText(p.date);
        tv_master_message.setText(p.message);
        // flag 1 draws black text; any other value draws grey.
        if (p.flag == 1) {
            tv_master_id.setTextColor(Color.parseColor("#FF000000"));
            tv_master_date.setTextColor(Color.parseColor("#FF000000"));
            tv_master_message.setTextColor(Color.parseColor("#FF000000"));
        } else {
            tv_master_id.setTextColor(Color.parseColor("#FF6A6A6A"));
            tv_master_date.setTextColor(Color.parseColor("#FF6A6A6A"));
            tv_master_message.setTextColor(Color.parseColor("#FF6A6A6A"));
        }
        colors[0] = Color.parseColor("#FFDDDDDD");
        colors[1] = Color.parseColor("#FFCCCCCC");
        colors[2] = Color.parseColor("#FF70EF5F");
        colors[3] = Color.parseColor("#FFFBCCCC");

        // Later checks overwrite earlier ones: expired-order text beats ring, and ring beats
        // striping. For example, position 3 with ring 1 gets colors[2] rather than colors[1].
        if ((position % 2) == 0) {
            view.setBackgroundColor(colors[0]);
        } else {
            view.setBackgroundColor(colors[1]);
        }
        if (p.ring == 1){
            view.setBackgroundColor(colors[2]);
        }

        // Matches the Russian phrase for an expired order anywhere in the text; a null message
        // throws here.
        if (p.message.contains("Истёк срок действия заказа")){
            view.setBackgroundColor(colors[3]);
        }

        return view;
    }

    private MessageClient getMessage(int position) {
        return ((MessageClient) getItem(position));
    }
}
