/*
 * Supplies rows for a list widget from a list of master records. Each row reuses a recycled view
 * or inflates the choose-item layout, then fills its text fields and avatar from the record at
 * that position. It also shows or hides a raised marker and stripes the background by position.
 * The adapter keeps the caller's list reference, so changes to that list appear on the next
 * redraw.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ClientGetMasterAdapter extends BaseAdapter {
	Context ctx;
	LayoutInflater inflater;
	ArrayList<ClientGetMaster> objects;
	int[] colors = new int[3];

	ClientGetMasterAdapter(Context context, ArrayList<ClientGetMaster> clientGetMasters) {
		ctx = context;
		objects = clientGetMasters;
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
		// The row id is just the position, so ids shift when items are inserted or removed before
		// it.
		return position;
	}

	// пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// используем созданные, но не используемые view
		View view = convertView;
		// A recycled convertView keeps its previous contents, so every field below has to be set
		// again on each call.
		if (view == null) {
			view = inflater.inflate(R.layout.item_choose, parent, false);
		}

		// The number shown is id_n plus one with a trailing dot, e.g. id_n 0 is shown as "1.".
		ClientGetMaster p = getClientGetMaster(position);

		((TextView) view.findViewById(R.id.tv_id_n)).setText((p.id_n + 1) + ".");
		((TextView) view.findViewById(R.id.tv_choose_surname)).setText(p.surname_master);
		((TextView) view.findViewById(R.id.tv_choose_name)).setText(p.name_master);
		((TextView) view.findViewById(R.id.tv_choose_otchestvo)).setText(p.otch_master);
		((TextView) view.findViewById(R.id.tv_master_city)).setText(p.city);
		((TextView) view.findViewById(R.id.tv_choose_service)).setText(p.service_master);
		((TextView) view.findViewById(R.id.tv_choose_cost)).setText(p.cost_master);
		((TextView) view.findViewById(R.id.tv_choose_pasport)).setText(p.pasport_master);
		((TextView) view.findViewById(R.id.tv_choose_rating)).setText(p.raiting_master);
		((TextView) view.findViewById(R.id.tv_choose_about_master)).setText(p.about_master);
		((ImageView) view.findViewById(R.id.img_choose_master)).setImageBitmap(BitmapFactory.decodeByteArray(p.avatar, 0, p.avatar.length));
		// "1" shows the marker and "0" hides it with INVISIBLE, so its space stays in the layout.
		// Any other value leaves the marker as the recycled view last had it.
		if(p.flag_up.equals("1")){
			((TextView) view.findViewById(R.id.tv_profil_up)).setText("* Поднято *");
			((TextView) view.findViewById(R.id.tv_profil_up)).setVisibility(View.VISIBLE);
		}
		if(p.flag_up.equals("0")){
			((TextView) view.findViewById(R.id.tv_profil_up)).setText("");
			((TextView) view.findViewById(R.id.tv_profil_up)).setVisibility(View.INVISIBLE);
		}




		colors[0] = Color.parseColor("#FFDDDDDD");
		colors[1] = Color.parseColor("#FFCCCCCC");

		// Even positions get the lighter grey and odd ones the darker, e.g. position 3 gets
		// #FFCCCCCC.
		if (position % 2 == 0) {
			view.setBackgroundColor(colors[0]);
		}else {
			view.setBackgroundColor(colors[1]);
		}
		return view;
	}

	/**
	 * Casts the Object returned by getItem back to the record type.
	 */
	private ClientGetMaster getClientGetMaster(int position) {
		return ((ClientGetMaster) getItem(position));
	}
}
