/*
 * Shows the description of a paid profile raise and decides what the raise button does. onCreate
 * binds the views and calls READ_ALL, which loads the type, cost and notice text from Pref into
 * fields that onClick and onCreateDialog use later. With a nonzero type, the button opens
 * Master_GetUP_Confirm. With type 0 it shows dialog 24 with the stored notice, and that dialog's
 * OK button closes both the dialog and this screen.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public  class Master_GetUP_Profil extends Activity implements View.OnClickListener{

	ImageView img_getup_back;
	Button btn_get_up;
	TextView tv_opisanie;
	int BK_TYPE;
	int BK_COST;
	String BK_TEXT_UP;
	
	ImageView img_dialog;
	Button dialog_btn_cansel,dialog_btn_next;
	TextView tv_dialog_title,tv_dialog_text;

	
	Context ctx;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_get_up_profil);
		
		img_getup_back = (ImageView)findViewById(R.id.img_getup_back);
		img_getup_back.setOnClickListener(this);
		btn_get_up = (Button)findViewById(R.id.btn_get_up);
		btn_get_up.setOnClickListener(this);
		tv_opisanie = (TextView)findViewById(R.id.tv_opisanie);
		
		READ_ALL();
	}
	
	
	/**
	 * When the cost is 0, the layout's own description stays untouched. Otherwise the resource
	 * text is rewritten: type 2 swaps the card wording for phone-number wording, and the two price
	 * phrases take the cost and ten times the cost, so a cost of 3 shows 3 and 30 rubles.
	 */
	public void READ_ALL(){
		BK_TYPE = Pref.getInstance(ctx).getBK_TYPE();
		BK_COST = Pref.getInstance(ctx).getBK_COST();
		BK_TEXT_UP = Pref.getInstance(ctx).getBK_TEXT_UP();
		if (BK_COST!=0){
			String opisanie = getResources().getText(R.string.getup_text).toString();
			if (BK_TYPE==2){
				opisanie = opisanie.replace("карту Сбербанка", 
				"номер МТС").replace("работы Сбербанка", "работы банка и сот.оператора");
			}
			opisanie = opisanie.replace("2 рубля", BK_COST+" руб");
			opisanie = opisanie.replace("составляет 20 рублей", "составляет "+(BK_COST*10)+" руб");
			tv_opisanie.setText(opisanie);
		}
	}
	
	
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.img_getup_back) finish();
		if (v.getId() == R.id.btn_get_up) {
			// Type 0 blocks the confirm screen and shows the stored notice instead; any other
			// type, including 2, goes ahead.
			if (BK_TYPE!=0) {
				startActivity(new Intent(Master_GetUP_Profil.this, Master_GetUP_Confirm.class));
			} else {
				showDialog(24);
			}
		} 
		// Only the dialog's OK button gets here; removeDialog drops the cached dialog, so a later
		// showDialog(24) builds it again with the current notice text.
		if (v.getId() == R.id.dialog_btn_next){
			removeDialog(24);
			finish();
		}
		
	}
	
	
	@Override
    protected Dialog onCreateDialog(int id) {
        if (id == 24) {
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.dialog_custom_msg, null);
            
            // настраиваем диалоговое окно
            img_dialog = (ImageView)view.findViewById(R.id.img_dialog);
            img_dialog.setImageResource(R.drawable.small_client);
            
            dialog_btn_cansel = (Button)view.findViewById(R.id.dialog_btn_cansel);
            dialog_btn_cansel.setOnClickListener(this);
            dialog_btn_cansel.setText("Отмена");
            // The cancel button is hidden and the dialog is not cancelable, so OK is the only way
            // to close it.
            dialog_btn_cansel.setVisibility(View.INVISIBLE);
            
            dialog_btn_next = (Button)view.findViewById(R.id.dialog_btn_next);
            dialog_btn_next.setOnClickListener(this);
            dialog_btn_next.setText("Ок");
            
            tv_dialog_title = (TextView)view.findViewById(R.id.tv_dialog_title);
            tv_dialog_title.setText("Внимание!");
            tv_dialog_text = (TextView)view.findViewById(R.id.tv_dialog_text);
            tv_dialog_text.setText(BK_TEXT_UP);
            
            // создаем AlertDialog
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setView(view);
            dialog.setCancelable(false);
            return dialog.create();
        }
        return super.onCreateDialog(id);
    }
	
	
}
