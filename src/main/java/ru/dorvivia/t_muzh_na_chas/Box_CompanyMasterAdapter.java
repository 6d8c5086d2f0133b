/*
 * Binds a list of Box_CompanyMaster records to item_company_master rows. Each row shows the
 * number, full name, phone and city. Rows alternate two grey backgrounds by position, and an inner
 * layout turns red when the record's info holds more than two characters.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Box_CompanyMasterAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater inflater;
    ArrayList<Box_CompanyMaster> objects;
    /**
     * Refilled on every getView call; indices 0 and 1 are the alternating row greys and index 2 is
     * the red used for non-empty info.
     */
    int colors[] = new int[4];

    Box_CompanyMasterAdapter(Context context, ArrayList<Box_CompanyMaster> boxCompanyMasters) {
        ctx = context;
        // Keeps the caller's list itself, so changes to it appear after notifyDataSetChanged.
        objects = boxCompanyMasters;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow positions and change when the list
        // changes.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // convertView is a recycled row when present; every field below is set again, so no stale
        // values remain.
        if (view == null) {
            view = inflater.inflate(R.layout.item_company_master, parent, false);
        }
        Box_CompanyMaster p = getBox_CompanyMaster(position);

        LinearLayout lay = (LinearLayout) view.findViewById(R.id.lay_company_master_n);
        TextView tv_N_company_master = (TextView) view.findViewById(R.id.tv_N_company_master);
        TextView  tv_fio_company_master  = (TextView) view.findViewById(R.id.tv_fio_company_master);
        TextView  tv_phone_company_master= (TextView) view.findViewById(R.id.tv_phone_company_master);
        TextView  tv_city_company_master = (TextView) view.findViewById(R.id.tv_city_company_master);

        // Concatenating with "" turns the int into text; setText(int) would treat it as a string
        // resource id.
        tv_N_company_master.setText(p.n+"");
        tv_fio_company_master.setText(
                p.surname + " "+
                p.name + " "+
                p.otchestvo
        );

        tv_phone_company_master.setText( p.phone );
        tv_city_company_master.setText(p.city);

        colors[0] = Color.parseColor("#FFDDDDDD");
        colors[1] = Color.parseColor("#FFCCCCCC");
        colors[2] = Color.parseColor("#FFFf5C5C");// фон красный, если душа не пустая
        colors[3] = Color.parseColor("#FF3EC730");//+зеленый

        // info must not be null. Text longer than 2 characters paints the inner layout red; other
        // rows clear it, since a reused row view may still be red.
        if (p.info.length()>2){ lay.setBackgroundColor(colors[2]); }
        else { lay.setBackgroundColor(Color.TRANSPARENT); }

        // Example: positions 0, 2 and 4 get the lighter grey, and 1, 3 and 5 get the darker one.
        if (position%2 == 0){ view.setBackgroundColor(colors[0]); }// серый через строку
        else {view.setBackgroundColor(colors[1]); }// серый через строку

        return view;
    }

    private Box_CompanyMaster getBox_CompanyMaster(int position) {
        return ((Box_CompanyMaster) getItem(position));
    }
}
