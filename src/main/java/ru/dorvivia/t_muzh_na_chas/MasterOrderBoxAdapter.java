package ru.dorvivia.t_muzh_na_chas;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter for the master's orders; shows only the number, service name and date of each order.
 */
public class MasterOrderBoxAdapter extends BaseAdapter {

	Context ctx;
	LayoutInflater inflater;
	ArrayList<MasterOrderBox> objects;
	int[] colors = new int[3];

	/**
	 * Keeps the caller's list itself, so changes to it appear after notifyDataSetChanged.
	 */
	MasterOrderBoxAdapter(Context context, ArrayList<MasterOrderBox> orderBoxes){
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
		// The position doubles as the item id, so ids shift whenever the list is reordered or
		// shrinks.
		return position;
	}

	// пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Inflates only when there is no view to recycle; the three text fields are overwritten
		// every time.
		if (view == null) {
			view = inflater.inflate(R.layout.item_order_master, parent, false);
		}

		// заполняем
		MasterOrderBox p = getMasterOrderBox(position);
		((TextView) view.findViewById(R.id.tv_id_order_m)).setText(""+p.id_order);
		((TextView) view.findViewById(R.id.tv_order_service_name_m)).setText(p.service_name);
		((TextView) view.findViewById(R.id.tv_order_date_m)).setText(p.date_order);


		// цвет
		colors[0] = Color.parseColor("#FFDDDDDD");
		colors[1] = Color.parseColor("#FFCCCCCC");
		// Even positions get the lighter shade, odd ones the darker, matching the client list.
		if (position % 2 == 0) {
			view.setBackgroundColor(colors[0]);
		}else {
			view.setBackgroundColor(colors[1]);
		}

		return view;
	}

	private MasterOrderBox getMasterOrderBox(int position) {
		return ((MasterOrderBox) getItem(position));
	}

}
