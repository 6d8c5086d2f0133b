/*
 * Feeds a list of SpecBox services into a list view, one item_spec row each, showing the checked
 * flag, picture, name, cost and description, and shading rows alternately. The cost and
 * description fields are enabled only when the row's checkbox is checked. getBox picks the
 * services whose mas_chk flag is set in the backing list, not in the views.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SpecBoxAdapter extends BaseAdapter {

    Context ctx;
    LayoutInflater inflater;
    ArrayList<SpecBox> objects;
    ArrayList<SpecBox> box = new ArrayList<SpecBox>();
    int[] colors = new int[3];

    SpecBoxAdapter(Context context, ArrayList<SpecBox> spec) {
        ctx = context;
        objects = spec;

        inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // Row ids are positions, so they hold only while the list order is unchanged.
        return position;
    }

    // пункт списка
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        // A recycled view still holds the previous row's values, so every field, colour, tag and
        // enabled state below is set again for each position.
        if (view == null) {
            view = inflater.inflate(R.layout.item_spec, parent, false);
        }

        SpecBox p = getSpecBox(position);

        // заполняем View в пункте списка данными услуги: отметка, картинка,
        // наименование, цена и дополнительное описание
        CheckBox chk_spec_chk = (CheckBox) view.findViewById(R.id.chk_spec_chk);
       ImageView img_spec_pic = (ImageView) view.findViewById(R.id.img_spec_pic);
        TextView tv_spec_name = (TextView) view.findViewById(R.id.tv_spec_name);
        EditText edCost = (EditText)view.findViewById(R.id.ed_spec_cost);
        EditText edDop = (EditText)view.findViewById(R.id.ed_spec_text);


        chk_spec_chk.setChecked(p.mas_chk);
        img_spec_pic.setImageResource(p.pic);
        tv_spec_name.setText(p.services);
        edCost.setText(""+p.cost_hour);
        edDop.setText(p.dop_opisonie);


        colors[0] = Color.parseColor("#FFDDDDDD");
        colors[1] = Color.parseColor("#FFCCCCCC");
        // Even positions get the lighter grey and odd ones the darker: position 0 is #FFDDDDDD,
        // position 1 is #FFCCCCCC.
        if ((position % 2) == 0) {
            view.setBackgroundColor(colors[0]);
        } else {
            view.setBackgroundColor(colors[1]);
        }


        // The tags tie the checkbox to its row position and each edit field to that checkbox, so a
        // handler given any of these views can find the row.
        chk_spec_chk.setTag(position);
        edCost.setTag(chk_spec_chk);
        edDop.setTag(chk_spec_chk);
        if (chk_spec_chk.isChecked()){
            edCost.setEnabled(true);
            edDop.setEnabled(true);
        }else {    edCost.setEnabled(false);
            edDop.setEnabled(false);}

        return view;
    }

    // услуга по позиции
    private SpecBox getSpecBox(int position) {
        return ((SpecBox) getItem(position));
    }

    ArrayList<SpecBox> getBox() {
        // The same box list is cleared and refilled on each call, so a list returned earlier
        // changes with the next call.
        box.clear();
        for (SpecBox p : objects) {
            // на выходе выбранные услуги
            if (p.mas_chk)
                box.add(p);
        }
        return box;
    }


}
