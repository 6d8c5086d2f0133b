/*
 * Feeds a list widget rows of client orders. Each row reuses a recycled view or inflates the
 * order-item layout, then shows the order id, service name and date for the order at that
 * position. The background alternates between two greys by position. Only those three fields of
 * each order reach the row.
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

public class ClientOrderBoxAdapter extends BaseAdapter {

	Context ctx;
	LayoutInflater inflater;
	ArrayList<ClientOrderBox> objects;
	int[] colors = new int[3];

	ClientOrderBoxAdapter(Context context, ArrayList<ClientOrderBox> orderBoxes){
		ctx = context;
		objects = orderBoxes;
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
		// The position doubles as the id, so it is not stable when the list changes.
		return position;
	}

	// пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Inflating with attachToRoot false lets the list attach the row itself. Recycled rows are
		// reused with whatever they last showed until the fields below overwrite them.
		if (view == null) {
			view = inflater.inflate(R.layout.item_order_client, parent, false);
		}

		// заполняем
		ClientOrderBox p = getClientOrderBox(position);
		((TextView) view.findViewById(R.id.tv_id_order_c)).setText(""+p.id_order);
		((TextView) view.findViewById(R.id.tv_order_service_name_c)).setText(p.service_name);
		((TextView) view.findViewById(R.id.tv_order_date_c)).setText(p.date_order);


		// цвет
		colors[0] = Color.parseColor("#FFDDDDDD");
		colors[1] = Color.parseColor("#FFCCCCCC");
		// Row 0 is light grey, row 1 darker, and row 2 light again.
		if (position % 2 == 0) {
			view.setBackgroundColor(colors[0]);
		}else {
			view.setBackgroundColor(colors[1]);
		}

		return view;
	}

	private ClientOrderBox getClientOrderBox(int position) {
		return ((ClientOrderBox) getItem(position));
	}

}
