/*
 * Edits a master's offer for ten fixed services. Each row pairs a picture and a name from a
 * Services instance with a checkbox, a cost field and a description field, and all of these values
 * persist through the Pref singleton. onCreate binds the views, registers this activity as click,
 * checked-change, key and text listener, then calls fill_spec_box to load the stored state;
 * apply_change writes it back after normalising the costs. The flag field plus a field-by-field
 * comparison against Pref decide whether leaving exits at once or goes through managed dialog 12.
 * That dialog's three buttons route back into onClick to discard, stay, or save and close.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One activity instance is the listener for every row, so each callback tells rows apart by view
 * id or, for text changes, by the identity of the Editable; adding a row means extending every one
 * of these id chains and field lists.
 */
public class Master_Spec extends Activity implements
 View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnKeyListener, TextWatcher{
	
	/**
	 * Header back arrow; its click runs the same unsaved-changes check as the system Back key.
	 */
	ImageView img_spec_back;
	/**
	 * Header save button; its click calls apply_change and then clears flag.
	 */
	ImageView img_profil_apply;
	
	/**
	 * Row pictures; imgN shows services.pic[N-1].
	 */
	ImageView img1;
	ImageView img2;
	ImageView img3;
	ImageView img4;
	ImageView img5;
	ImageView img6;
	ImageView img7;
	ImageView img8;
	ImageView img9;
	ImageView img10;
	
	/**
	 * Row titles; nameN shows services.services[N-1].
	 */
	TextView name1;
	TextView name2;
	TextView name3;
	TextView name4;
	TextView name5;
	TextView name6;
	TextView name7;
	TextView name8;
	TextView name9;
	TextView name10;
	
	/**
	 * Row switches; while a box is unchecked its cost and description fields are disabled, and
	 * saving with it unchecked stores empty strings for both.
	 */
	CheckBox chk1;
	CheckBox chk2;
	CheckBox chk3;
	CheckBox chk4;
	CheckBox chk5;
	CheckBox chk6;
	CheckBox chk7;
	CheckBox chk8;
	CheckBox chk9;
	CheckBox chk10;
	
	Context ctx;
	
	/**
	 * Cost inputs, stored as text; apply_change turns an empty one into "0" and strips leading
	 * zeros before storing it.
	 */
	EditText ed_spec_cost1;
	EditText ed_spec_cost2;
	EditText ed_spec_cost3;
	EditText ed_spec_cost4;
	EditText ed_spec_cost5;
	EditText ed_spec_cost6;
	EditText ed_spec_cost7;
	EditText ed_spec_cost8;
	EditText ed_spec_cost9;
	EditText ed_spec_cost10;
	
	/**
	 * Description inputs, capped at maxLengthEdit characters by an InputFilter and watched by
	 * afterTextChanged to refresh their counters.
	 */
	EditText ed_spec_text1;
	EditText ed_spec_text2;
	EditText ed_spec_text3;
	EditText ed_spec_text4;
	EditText ed_spec_text5;
	EditText ed_spec_text6;
	EditText ed_spec_text7;
	EditText ed_spec_text8;
	EditText ed_spec_text9;
	EditText ed_spec_text10;
	
	/**
	 * Character counters in the form "typed/limit", one per description field: tv_0N belongs to
	 * ed_spec_textN and tv_10 to the tenth.
	 */
	TextView tv_01;
	TextView tv_02;
	TextView tv_03;
	TextView tv_04;
	TextView tv_05;
	TextView tv_06;
	TextView tv_07;
	TextView tv_08;
	TextView tv_09;
	TextView tv_10;
	
	/**
	 * Supplies the pic and services arrays that onCreate reads at indexes 0 to 9, so both need at
	 * least ten entries.
	 */
	Services services = new Services();
	
	/**
	 * Shared by the length filters and the counter text; with this limit a field holding twelve
	 * characters shows "12/300".
	 */
	int maxLengthEdit = 300;
	
	// для Диалоговых объектов
	ImageView img_dialog;
	/**
	 * Buttons of dialog 12, rebound each time onCreateDialog builds it; all of them use this
	 * activity as their click listener.
	 */
	Button dialog_btn_back;
	Button dialog_btn_agree;
	Button dialog_btn_cansel;
	TextView tv_dialog_title;
	TextView tv_dialog_text;
	
	//скрытие клавиатуры
	Hide_KeyBoard hide;
	/**
	 * Root layout passed to Hide_KeyBoard; the reference is dropped in onDestroy.
	 */
	View view;
	
	//флаг нужен для проверки, есть ли изменение в Box, если есть, то выходим через диалог
	int flag = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order below matters: listeners and length filters are attached before fill_spec_box
		// runs at the end. Because of that, the texts it loads pass through the watcher and the
		// counters are refreshed to the stored lengths.
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.master_spec);
	    
	    img_spec_back = (ImageView)findViewById(R.id.img_spec_back);
		// This click handler and the one on img_profil_apply both land in onClick, which branches
		// on view id.
		img_spec_back.setOnClickListener(this);
		
		img_profil_apply = (ImageView)findViewById(R.id.img_profil_apply);
		img_profil_apply.setOnClickListener(this);
		
		img1 = (ImageView)findViewById(R.id.img_spec_pic1);
		img2 = (ImageView)findViewById(R.id.img_spec_pic2);
		img3 = (ImageView)findViewById(R.id.img_spec_pic3);
		img4 = (ImageView)findViewById(R.id.img_spec_pic4);
		img5 = (ImageView)findViewById(R.id.img_spec_pic5);
		img6 = (ImageView)findViewById(R.id.img_spec_pic6);
		img7 = (ImageView)findViewById(R.id.img_spec_pic7);
		img8 = (ImageView)findViewById(R.id.img_spec_pic8);
		img9 = (ImageView)findViewById(R.id.img_spec_pic9);
		img10 = (ImageView)findViewById(R.id.img_spec_pic10);
		
		name1 = (TextView)findViewById(R.id.tv_spec_name1);
		name2 = (TextView)findViewById(R.id.tv_spec_name2);
		name3 = (TextView)findViewById(R.id.tv_spec_name3);
		name4 = (TextView)findViewById(R.id.tv_spec_name4);
		name5 = (TextView)findViewById(R.id.tv_spec_name5);
		name6 = (TextView)findViewById(R.id.tv_spec_name6);
		name7 = (TextView)findViewById(R.id.tv_spec_name7);
		name8 = (TextView)findViewById(R.id.tv_spec_name8);
		name9 = (TextView)findViewById(R.id.tv_spec_name9);
		name10 = (TextView)findViewById(R.id.tv_spec_name10);
		
		chk1 = (CheckBox)findViewById(R.id.chk_spec_chk1);
		chk2 = (CheckBox)findViewById(R.id.chk_spec_chk2);
		chk3 = (CheckBox)findViewById(R.id.chk_spec_chk3);
		chk4 = (CheckBox)findViewById(R.id.chk_spec_chk4);
		chk5 = (CheckBox)findViewById(R.id.chk_spec_chk5);
		chk6 = (CheckBox)findViewById(R.id.chk_spec_chk6);
		chk7 = (CheckBox)findViewById(R.id.chk_spec_chk7);
		chk8 = (CheckBox)findViewById(R.id.chk_spec_chk8);
		chk9 = (CheckBox)findViewById(R.id.chk_spec_chk9);
		chk10 = (CheckBox)findViewById(R.id.chk_spec_chk10);
		
		// Checked-change keeps each row's enabled state in step with its box, including changes
		// caused by setChecked in fill_spec_box.
		chk1.setOnCheckedChangeListener(this);
		chk2.setOnCheckedChangeListener(this);
		chk3.setOnCheckedChangeListener(this);
		chk4.setOnCheckedChangeListener(this);
		chk5.setOnCheckedChangeListener(this);
		chk6.setOnCheckedChangeListener(this);
		chk7.setOnCheckedChangeListener(this);
		chk8.setOnCheckedChangeListener(this);
		chk9.setOnCheckedChangeListener(this);
		chk10.setOnCheckedChangeListener(this);
		
		// Click listeners on the same boxes fire only for user taps, not for setChecked. That is
		// how onClick sets flag on a real edit while the programmatic loading in fill_spec_box
		// does not count as one.
		chk1.setOnClickListener(this);
		chk2.setOnClickListener(this);
		chk3.setOnClickListener(this);
		chk4.setOnClickListener(this);
		chk5.setOnClickListener(this);
		chk6.setOnClickListener(this);
		chk7.setOnClickListener(this);
		chk8.setOnClickListener(this);
		chk9.setOnClickListener(this);
		chk10.setOnClickListener(this);
		
		ed_spec_cost1 = (EditText)findViewById(R.id.ed_spec_cost1);
		ed_spec_cost2 = (EditText)findViewById(R.id.ed_spec_cost2);
		ed_spec_cost3 = (EditText)findViewById(R.id.ed_spec_cost3);
		ed_spec_cost4 = (EditText)findViewById(R.id.ed_spec_cost4);
		ed_spec_cost5 = (EditText)findViewById(R.id.ed_spec_cost5);
		ed_spec_cost6 = (EditText)findViewById(R.id.ed_spec_cost6);
		ed_spec_cost7 = (EditText)findViewById(R.id.ed_spec_cost7);
		ed_spec_cost8 = (EditText)findViewById(R.id.ed_spec_cost8);
		ed_spec_cost9 = (EditText)findViewById(R.id.ed_spec_cost9);
		ed_spec_cost10 = (EditText)findViewById(R.id.ed_spec_cost10);
		
		// onKey returns false, so these key listeners let every key reach the fields' normal
		// handling.
		ed_spec_cost1.setOnKeyListener(this);
		ed_spec_cost2.setOnKeyListener(this);
		ed_spec_cost3.setOnKeyListener(this);
		ed_spec_cost4.setOnKeyListener(this);
		ed_spec_cost5.setOnKeyListener(this);
		ed_spec_cost6.setOnKeyListener(this);
		ed_spec_cost7.setOnKeyListener(this);
		ed_spec_cost8.setOnKeyListener(this);
		ed_spec_cost9.setOnKeyListener(this);
		ed_spec_cost10.setOnKeyListener(this);
		
		// Description fields are matched to rows by the number in their id, the same number used
		// by the box, cost field and counter of that row.
		ed_spec_text1 = (EditText)findViewById(R.id.ed_spec_text1);
		ed_spec_text2 = (EditText)findViewById(R.id.ed_spec_text2);
		ed_spec_text3 = (EditText)findViewById(R.id.ed_spec_text3);
		ed_spec_text4 = (EditText)findViewById(R.id.ed_spec_text4);
		ed_spec_text5 = (EditText)findViewById(R.id.ed_spec_text5);
		ed_spec_text6 = (EditText)findViewById(R.id.ed_spec_text6);
		ed_spec_text7 = (EditText)findViewById(R.id.ed_spec_text7);
		ed_spec_text8 = (EditText)findViewById(R.id.ed_spec_text8);
		ed_spec_text9 = (EditText)findViewById(R.id.ed_spec_text9);
		ed_spec_text10 = (EditText)findViewById(R.id.ed_spec_text10);
		
		ed_spec_text1.setOnKeyListener(this);
		ed_spec_text2.setOnKeyListener(this);
		ed_spec_text3.setOnKeyListener(this);
		ed_spec_text4.setOnKeyListener(this);
		ed_spec_text5.setOnKeyListener(this);
		ed_spec_text6.setOnKeyListener(this);
		ed_spec_text7.setOnKeyListener(this);
		ed_spec_text8.setOnKeyListener(this);
		ed_spec_text9.setOnKeyListener(this);
		ed_spec_text10.setOnKeyListener(this);
		
		tv_01 = (TextView)findViewById(R.id.tv_01);
		tv_02 = (TextView)findViewById(R.id.tv_02);
		tv_03 = (TextView)findViewById(R.id.tv_03);
		tv_04 = (TextView)findViewById(R.id.tv_04);
		tv_05 = (TextView)findViewById(R.id.tv_05);
		tv_06 = (TextView)findViewById(R.id.tv_06);
		tv_07 = (TextView)findViewById(R.id.tv_07);
		tv_08 = (TextView)findViewById(R.id.tv_08);
		tv_09 = (TextView)findViewById(R.id.tv_09);
		tv_10 = (TextView)findViewById(R.id.tv_10);
		
		// Only description fields get a text watcher and a length filter; the cost fields have
		// neither.
		ed_spec_text1.addTextChangedListener(this);
		ed_spec_text1.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLengthEdit)}); // максимальная длина
		ed_spec_text2.addTextChangedListener(this);
		ed_spec_text2.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLengthEdit)}); // максимальная длина
		ed_spec_text3.addTextChangedListener(this);
		ed_spec_text3.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLengthEdit)}); // максимальная длина
		ed_spec_text4.addTextChangedListener(this);
		ed_spec_text4.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLengthEdit)}); // максимальная длина
		ed_spec_text5.addTextChangedListener(this);
		ed_spec_text5.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLengthEdit)}); // максимальная длина
		ed_spec_text6.addTextChangedListener(this);
		ed_spec_text6.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLengthEdit)}); // максимальная длина
		ed_spec_text7.addTextChangedListener(this);
		ed_spec_text7.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLengthEdit)}); // максимальная длина
		ed_spec_text8.addTextChangedListener(this);
		ed_spec_text8.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLengthEdit)}); // максимальная длина
		ed_spec_text9.addTextChangedListener(this);
		ed_spec_text9.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLengthEdit)}); // максимальная длина
		ed_spec_text10.addTextChangedListener(this);
		ed_spec_text10.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLengthEdit)}); // максимальная длина

		
		// Counters start from each field's current length; afterTextChanged updates them when
		// fill_spec_box loads the stored text and whenever the user types.
		tv_01.setText(ed_spec_text1.length()+"/"+maxLengthEdit);
		tv_02.setText(ed_spec_text2.length()+"/"+maxLengthEdit);
		tv_03.setText(ed_spec_text3.length()+"/"+maxLengthEdit);
		tv_04.setText(ed_spec_text4.length()+"/"+maxLengthEdit);
		tv_05.setText(ed_spec_text5.length()+"/"+maxLengthEdit);
		tv_06.setText(ed_spec_text6.length()+"/"+maxLengthEdit);
		tv_07.setText(ed_spec_text7.length()+"/"+maxLengthEdit);
		tv_08.setText(ed_spec_text8.length()+"/"+maxLengthEdit);
		tv_09.setText(ed_spec_text9.length()+"/"+maxLengthEdit);
		tv_10.setText(ed_spec_text10.length()+"/"+maxLengthEdit);
		
		
		// The picture and title of row N come from index N-1 of the Services arrays.
		img1.setImageResource(services.pic[0]);
		img2.setImageResource(services.pic[1]);
		img3.setImageResource(services.pic[2]);
		img4.setImageResource(services.pic[3]);
		img5.setImageResource(services.pic[4]);
		img6.setImageResource(services.pic[5]);
		img7.setImageResource(services.pic[6]);
		img8.setImageResource(services.pic[7]);
		img9.setImageResource(services.pic[8]);
		img10.setImageResource(services.pic[9]);
		
		name1.setText(services.services[0]);
		name2.setText(services.services[1]);
		name3.setText(services.services[2]);
		name4.setText(services.services[3]);
		name5.setText(services.services[4]);
		name6.setText(services.services[5]);
		name7.setText(services.services[6]);
		name8.setText(services.services[7]);
		name9.setText(services.services[8]);
		name10.setText(services.services[9]);
		
		view = findViewById(R.id.lay_master_spec); // объект который генерирует прикосновение, надо сделать внешний <View
        hide = new Hide_KeyBoard(getApplicationContext(), this, view);
		
		// Runs last, after every view is bound and every listener attached, so loading updates the
		// counters and the enabled states.
		fill_spec_box(); // заполняем Все поля
		
	}

	// освобождение памяти
	@Override
	protected void onDestroy() {
		// Drops the references to the root view and the Hide_KeyBoard object before the base class
		// finishes teardown.
		if (view != null)
		{
			view = null;
		}
		if (hide != null)
		{
			hide = null; 
		}
		super.onDestroy();
	}

	// заполняем box сохранёнными значениями из Pref
	private void fill_spec_box() {
		
		// Box states are restored first. setChecked notifies onCheckedChanged only when the state
		// actually changes, so a box that stays unchecked would leave its fields in the layout's
		// own enabled state; the explicit enable and disable blocks below cover that case.
		chk1.setChecked(Pref.getInstance(ctx).getCHK1());
		chk2.setChecked(Pref.getInstance(ctx).getCHK2());
		chk3.setChecked(Pref.getInstance(ctx).getCHK3());
		chk4.setChecked(Pref.getInstance(ctx).getCHK4());
		chk5.setChecked(Pref.getInstance(ctx).getCHK5());
		chk6.setChecked(Pref.getInstance(ctx).getCHK6());
		chk7.setChecked(Pref.getInstance(ctx).getCHK7());
		chk8.setChecked(Pref.getInstance(ctx).getCHK8());
		chk9.setChecked(Pref.getInstance(ctx).getCHK9());
		chk10.setChecked(Pref.getInstance(ctx).getCHK10());
		
		// Row 1's enabled state is set directly from its box; rows 2 to 10 repeat the same
		// pattern.
		if (chk1.isChecked()) {
			ed_spec_cost1.setEnabled(true);
			ed_spec_text1.setEnabled(true);
		}
		else{
			ed_spec_cost1.setEnabled(false);
			ed_spec_text1.setEnabled(false);
		}
		
		if (chk2.isChecked()) {
			ed_spec_cost2.setEnabled(true);
			ed_spec_text2.setEnabled(true);
		}
		else{
			ed_spec_cost2.setEnabled(false);
			ed_spec_text2.setEnabled(false);
		}
		
		if (chk3.isChecked()) {
			ed_spec_cost3.setEnabled(true);
			ed_spec_text3.setEnabled(true);
		}
		else{
			ed_spec_cost3.setEnabled(false);
			ed_spec_text3.setEnabled(false);
		}
		
		if (chk4.isChecked()) {
			ed_spec_cost4.setEnabled(true);
			ed_spec_text4.setEnabled(true);
		}
		else{
			ed_spec_cost4.setEnabled(false);
			ed_spec_text4.setEnabled(false);
		}
		
		if (chk5.isChecked()) {
			ed_spec_cost5.setEnabled(true);
			ed_spec_text5.setEnabled(true);
		}
		else{
			ed_spec_cost5.setEnabled(false);
			ed_spec_text5.setEnabled(false);
		}
		
		if (chk6.isChecked()) {
			ed_spec_cost6.setEnabled(true);
			ed_spec_text6.setEnabled(true);
		}
		else{
			ed_spec_cost6.setEnabled(false);
			ed_spec_text6.setEnabled(false);
		}
		
		if (chk7.isChecked()) {
			ed_spec_cost7.setEnabled(true);
			ed_spec_text7.setEnabled(true);
		}
		else{
			ed_spec_cost7.setEnabled(false);
			ed_spec_text7.setEnabled(false);
		}
		
		if (chk8.isChecked()) {
			ed_spec_cost8.setEnabled(true);
			ed_spec_text8.setEnabled(true);
		}
		else{
			ed_spec_cost8.setEnabled(false);
			ed_spec_text8.setEnabled(false);
		}
		
		if (chk9.isChecked()) {
			ed_spec_cost9.setEnabled(true);
			ed_spec_text9.setEnabled(true);
		}
		else{
			ed_spec_cost9.setEnabled(false);
			ed_spec_text9.setEnabled(false);
		}
		
		if (chk10.isChecked()) {
			ed_spec_cost10.setEnabled(true);
			ed_spec_text10.setEnabled(true);
		}
		else{
			ed_spec_cost10.setEnabled(false);
			ed_spec_text10.setEnabled(false);
		}
		
		// Texts are loaded into disabled fields as well, so a disabled row still shows whatever
		// Pref holds for it.
		ed_spec_cost1.setText(Pref.getInstance(ctx).getEd_spec_cost1());
		ed_spec_cost2.setText(Pref.getInstance(ctx).getEd_spec_cost2());
		ed_spec_cost3.setText(Pref.getInstance(ctx).getEd_spec_cost3());
		ed_spec_cost4.setText(Pref.getInstance(ctx).getEd_spec_cost4());
		ed_spec_cost5.setText(Pref.getInstance(ctx).getEd_spec_cost5());
		ed_spec_cost6.setText(Pref.getInstance(ctx).getEd_spec_cost6());
		ed_spec_cost7.setText(Pref.getInstance(ctx).getEd_spec_cost7());
		ed_spec_cost8.setText(Pref.getInstance(ctx).getEd_spec_cost8());
		ed_spec_cost9.setText(Pref.getInstance(ctx).getEd_spec_cost9());
		ed_spec_cost10.setText(Pref.getInstance(ctx).getEd_spec_cost10());
		        
		// Each setText here passes through afterTextChanged, which rewrites the matching counter
		// with the loaded length.
		ed_spec_text1.setText(Pref.getInstance(ctx).getEd_spec_text1());
		ed_spec_text2.setText(Pref.getInstance(ctx).getEd_spec_text2());
		ed_spec_text3.setText(Pref.getInstance(ctx).getEd_spec_text3());
		ed_spec_text4.setText(Pref.getInstance(ctx).getEd_spec_text4());
		ed_spec_text5.setText(Pref.getInstance(ctx).getEd_spec_text5());
		ed_spec_text6.setText(Pref.getInstance(ctx).getEd_spec_text6());
		ed_spec_text7.setText(Pref.getInstance(ctx).getEd_spec_text7());
		ed_spec_text8.setText(Pref.getInstance(ctx).getEd_spec_text8());
		ed_spec_text9.setText(Pref.getInstance(ctx).getEd_spec_text9());
		ed_spec_text10.setText(Pref.getInstance(ctx).getEd_spec_text10());		
	}

	// при нажатии системной кнопки Назад.
	@Override
	public void onBackPressed() {
		
		// Stored values are read fresh from Pref on every Back press, so the comparison is against
		// the last saved state, not the state when the screen opened.
		String spec_cost1 = Pref.getInstance(ctx).getEd_spec_cost1();
		String spec_cost2 = Pref.getInstance(ctx).getEd_spec_cost2();
		String spec_cost3 = Pref.getInstance(ctx).getEd_spec_cost3();
		String spec_cost4 = Pref.getInstance(ctx).getEd_spec_cost4();
		String spec_cost5 = Pref.getInstance(ctx).getEd_spec_cost5();
		String spec_cost6 = Pref.getInstance(ctx).getEd_spec_cost6();
		String spec_cost7 = Pref.getInstance(ctx).getEd_spec_cost7();
		String spec_cost8 = Pref.getInstance(ctx).getEd_spec_cost8();
		String spec_cost9 = Pref.getInstance(ctx).getEd_spec_cost9();
		String spec_cost10 = Pref.getInstance(ctx).getEd_spec_cost10();
		String spec_text1 = Pref.getInstance(ctx).getEd_spec_text1();
		String spec_text2 = Pref.getInstance(ctx).getEd_spec_text2();
		String spec_text3 = Pref.getInstance(ctx).getEd_spec_text3();
		String spec_text4 = Pref.getInstance(ctx).getEd_spec_text4();
		String spec_text5 = Pref.getInstance(ctx).getEd_spec_text5();
		String spec_text6 = Pref.getInstance(ctx).getEd_spec_text6();
		String spec_text7 = Pref.getInstance(ctx).getEd_spec_text7();
		String spec_text8 = Pref.getInstance(ctx).getEd_spec_text8();
		String spec_text9 = Pref.getInstance(ctx).getEd_spec_text9();
		String spec_text10 = Pref.getInstance(ctx).getEd_spec_text10();
		
		// если CheckBox не нажимали и все поля совпадают с сохранёнными
		if ( (flag != 1) && ed_spec_cost1.getText().toString().equals(spec_cost1) && 
				ed_spec_cost2.getText().toString().equals(spec_cost2) && 
				ed_spec_cost3.getText().toString().equals(spec_cost3) && 
				ed_spec_cost4.getText().toString().equals(spec_cost4) && 
				ed_spec_cost5.getText().toString().equals(spec_cost5) && 
				ed_spec_cost6.getText().toString().equals(spec_cost6) && 
				ed_spec_cost7.getText().toString().equals(spec_cost7) && 
				ed_spec_cost8.getText().toString().equals(spec_cost8) && 
				ed_spec_cost9.getText().toString().equals(spec_cost9) && 
				ed_spec_cost10.getText().toString().equals(spec_cost10) && 
				
				ed_spec_text1.getText().toString().equals(spec_text1) && 
				ed_spec_text2.getText().toString().equals(spec_text2) && 
				ed_spec_text3.getText().toString().equals(spec_text3) && 
				ed_spec_text4.getText().toString().equals(spec_text4) && 
				ed_spec_text5.getText().toString().equals(spec_text5) && 
				ed_spec_text6.getText().toString().equals(spec_text6) && 
				ed_spec_text7.getText().toString().equals(spec_text7) && 
				ed_spec_text8.getText().toString().equals(spec_text8) && 
				ed_spec_text9.getText().toString().equals(spec_text9) && 
				ed_spec_text10.getText().toString().equals(spec_text10)
		   ) {
			
			// Reached only when no box was tapped since the last save and all twenty fields equal
			// their Pref text exactly. One extra space, or a removed leading zero, counts as a
			// change.
			finish();
		} 
		else {
			
			// Any difference, or flag equal to 1, opens the managed dialog; the first
			// showDialog(12) builds it through onCreateDialog.
			showDialog(12); // Диалог для подтверждения сохранения и какого перехода по нажатниям.
		}

	}
	
	// при нажатии кнопок + диалоговые кнопки
	@Override
	public void onClick(View v) {
		
		// All twenty stored strings are read on every click, whichever view was clicked; only the
		// back-arrow branch below compares against them.
		String spec_cost1 = Pref.getInstance(ctx).getEd_spec_cost1();
		String spec_cost2 = Pref.getInstance(ctx).getEd_spec_cost2();
		String spec_cost3 = Pref.getInstance(ctx).getEd_spec_cost3();
		String spec_cost4 = Pref.getInstance(ctx).getEd_spec_cost4();
		String spec_cost5 = Pref.getInstance(ctx).getEd_spec_cost5();
		String spec_cost6 = Pref.getInstance(ctx).getEd_spec_cost6();
		String spec_cost7 = Pref.getInstance(ctx).getEd_spec_cost7();
		String spec_cost8 = Pref.getInstance(ctx).getEd_spec_cost8();
		String spec_cost9 = Pref.getInstance(ctx).getEd_spec_cost9();
		String spec_cost10 = Pref.getInstance(ctx).getEd_spec_cost10();
		String spec_text1 = Pref.getInstance(ctx).getEd_spec_text1();
		String spec_text2 = Pref.getInstance(ctx).getEd_spec_text2();
		String spec_text3 = Pref.getInstance(ctx).getEd_spec_text3();
		String spec_text4 = Pref.getInstance(ctx).getEd_spec_text4();
		String spec_text5 = Pref.getInstance(ctx).getEd_spec_text5();
		String spec_text6 = Pref.getInstance(ctx).getEd_spec_text6();
		String spec_text7 = Pref.getInstance(ctx).getEd_spec_text7();
		String spec_text8 = Pref.getInstance(ctx).getEd_spec_text8();
		String spec_text9 = Pref.getInstance(ctx).getEd_spec_text9();
		String spec_text10 = Pref.getInstance(ctx).getEd_spec_text10();
		
		if (v.getId() == R.id.img_spec_back){
			
			// Same test as in onBackPressed: flag is not 1 and every cost and description field
			// equals its stored text.
			if ((flag != 1) && ed_spec_cost1.getText().toString().equals(spec_cost1) && 
					ed_spec_cost2.getText().toString().equals(spec_cost2) && 
					ed_spec_cost3.getText().toString().equals(spec_cost3) && 
					ed_spec_cost4.getText().toString().equals(spec_cost4) && 
					ed_spec_cost5.getText().toString().equals(spec_cost5) && 
					ed_spec_cost6.getText().toString().equals(spec_cost6) && 
					ed_spec_cost7.getText().toString().equals(spec_cost7) && 
					ed_spec_cost8.getText().toString().equals(spec_cost8) && 
					ed_spec_cost9.getText().toString().equals(spec_cost9) && 
					ed_spec_cost10.getText().toString().equals(spec_cost10) && 
					
					ed_spec_text1.getText().toString().equals(spec_text1) && 
					ed_spec_text2.getText().toString().equals(spec_text2) && 
					ed_spec_text3.getText().toString().equals(spec_text3) && 
					ed_spec_text4.getText().toString().equals(spec_text4) && 
					ed_spec_text5.getText().toString().equals(spec_text5) && 
					ed_spec_text6.getText().toString().equals(spec_text6) && 
					ed_spec_text7.getText().toString().equals(spec_text7) && 
					ed_spec_text8.getText().toString().equals(spec_text8) && 
					ed_spec_text9.getText().toString().equals(spec_text9) && 
					ed_spec_text10.getText().toString().equals(spec_text10)
			   ) {
				
				finish();
			} 
			else {			
				showDialog(12); // Диалог для подтверждения сохранения и какого перехода по нажатниям.
			}
		}
		
		if (v.getId() == R.id.img_profil_apply){			
			
			apply_change();
			// Cleared only after apply_change has written every row, so a later exit with fields
			// equal to the stored ones skips the dialog.
			flag = 0;
		}
		
		// отмечаем изменение CheckBox
		if ( v.getId() == R.id.chk_spec_chk1 ||
				v.getId() == R.id.chk_spec_chk2 ||
				v.getId() == R.id.chk_spec_chk3 ||
				v.getId() == R.id.chk_spec_chk4 ||
				v.getId() == R.id.chk_spec_chk5 ||
				v.getId() == R.id.chk_spec_chk6 ||
				v.getId() == R.id.chk_spec_chk7 ||
				v.getId() == R.id.chk_spec_chk8 ||
				v.getId() == R.id.chk_spec_chk9 ||
				v.getId() == R.id.chk_spec_chk10){
			
			// Any tap on a box marks the screen as changed, even a second tap that returns the box
			// to its saved state; only a save clears the mark.
			flag = 1;
		}
		
		
		/*
		 * для Диалогового объекта.
		 */
		
		// НЕТ, уходим без сохранения
		if (v.getId() == R.id.dialog_btn_back1) { 
			
			// "No": removeDialog discards the cached dialog so the next showDialog(12) builds it
			// again. The activity then closes without writing to Pref.
			removeDialog(12);
			finish();
		}
		// Отмена. остаемся где сидим "в родных пенатах"
		if (v.getId() == R.id.dialog_btn_cansel1) {
			
			// "Cancel": the dialog goes away, and the edits and flag stay as they are.
			removeDialog(12);
		}
		// ДА , сохраняем и уходим
		if (v.getId() == R.id.dialog_btn_agree1) { 
			
			// "Yes": apply_change stores every row and shows its toast, then the activity closes.
			apply_change();
			finish();
		}
		/*
		 *  конец
		 */
	}
	
	// убираем ведущие нули из поля стоимости
	private String CHECK_FIRST_ZERO(EditText ed){
		
		// Holds the field text, re-read from the field on each pass of the loop below.
		String prov_zero;
		boolean flag_prov = false;
		
		// Each pass strips one leading '0', writes the result back into the field and reads it
		// again, stopping when the first character is not '0' or only one character remains. For
		// example, "0070" becomes "070" and then "70"; "000" ends as "0".
		do {
			
			prov_zero = ed.getText().toString();
			// 48 is the char code of '0'. The length check stops at a single character, so a lone
			// "0" is kept as the value zero.
			if ((prov_zero.length() > 1) && (prov_zero.toCharArray()[0] == 48)){
				
				prov_zero = prov_zero.substring(1, prov_zero.length());
				ed.setText(prov_zero);
				flag_prov = true;
			}
			else{
				flag_prov = false;
			}
					
		} while (flag_prov == true);
		// The field already holds this final text when it is returned.
		return prov_zero;
	}
	
	// сохраняем данные 
	private void apply_change() {
		
		// Every row follows the same order: store the box state, normalise the cost field in
		// place, then save the cost and description read back from the fields, so the screen and
		// Pref hold the same cost text.
		if (chk1.isChecked()) {
			
			Pref.getInstance(ctx).setCHK1(true);
			// проверка на ноль перед сохранением
			if (ed_spec_cost1.getText().toString().equals("")){
				// An empty cost is written into the field as "0" before saving, so the later Back
				// comparison sees the same text on screen and in Pref.
				ed_spec_cost1.setText("0");
			}
			else{
				CHECK_FIRST_ZERO(ed_spec_cost1);
			}
			Pref.getInstance(ctx).setEd_spec_cost1(ed_spec_cost1.getText().toString());	
			
			Pref.getInstance(ctx).setEd_spec_text1(ed_spec_text1.getText().toString());	
		} 
		else {
			
			// For an unchecked box, the row's cost and description are stored as empty strings;
			// the fields on screen keep their text.
			Pref.getInstance(ctx).setCHK1(false);
			Pref.getInstance(ctx).setEd_spec_cost1("");
			Pref.getInstance(ctx).setEd_spec_text1("");
		}
		
		// Row 2 and the rows after it repeat row 1's steps with their own fields and Pref setters.
		if (chk2.isChecked()) {
			
			Pref.getInstance(ctx).setCHK2(true);
			if (ed_spec_cost2.getText().toString().equals("")){
				ed_spec_cost2.setText("0");
			}
			else{
				CHECK_FIRST_ZERO(ed_spec_cost2);
			}
			Pref.getInstance(ctx).setEd_spec_cost2(ed_spec_cost2.getText().toString());		
			
			Pref.getInstance(ctx).setEd_spec_text2(ed_spec_text2.getText().toString());	
		} 
		else {
			
			Pref.getInstance(ctx).setCHK2(false);
			Pref.getInstance(ctx).setEd_spec_cost2("");
			Pref.getInstance(ctx).setEd_spec_text2("");
		}
		
		if (chk3.isChecked()) {
			
			Pref.getInstance(ctx).setCHK3(true);
			if (ed_spec_cost3.getText().toString().equals("")){
				ed_spec_cost3.setText("0");
			}
			else{
				CHECK_FIRST_ZERO(ed_spec_cost3);
			}
			Pref.getInstance(ctx).setEd_spec_cost3(ed_spec_cost3.getText().toString());		
			
			Pref.getInstance(ctx).setEd_spec_text3(ed_spec_text3.getText().toString());	
		} else {
			
			Pref.getInstance(ctx).setCHK3(false);
			Pref.getInstance(ctx).setEd_spec_cost3("");
			Pref.getInstance(ctx).setEd_spec_text3("");
		}
		
		if (chk4.isChecked()) {
			
			Pref.getInstance(ctx).setCHK4(true);
			if (ed_spec_cost4.getText().toString().equals("")){
				ed_spec_cost4.setText("0");
			}
			else{
				CHECK_FIRST_ZERO(ed_spec_cost4);
			}
			Pref.getInstance(ctx).setEd_spec_cost4(ed_spec_cost4.getText().toString());		
			
			Pref.getInstance(ctx).setEd_spec_text4(ed_spec_text4.getText().toString());	
		} else {
			
			Pref.getInstance(ctx).setCHK4(false);
			Pref.getInstance(ctx).setEd_spec_cost4("");
			Pref.getInstance(ctx).setEd_spec_text4("");
		}
		
		if (chk5.isChecked()) {
			
			Pref.getInstance(ctx).setCHK5(true);
			if (ed_spec_cost5.getText().toString().equals("")){
				ed_spec_cost5.setText("0");
			}
			else{
				CHECK_FIRST_ZERO(ed_spec_cost5);
			}
			Pref.getInstance(ctx).setEd_spec_cost5(ed_spec_cost5.getText().toString());	
			
			Pref.getInstance(ctx).setEd_spec_text5(ed_spec_text5.getText().toString());	
		} else {
			
			Pref.getInstance(ctx).setCHK5(false);
			Pref.getInstance(ctx).setEd_spec_cost5("");
			Pref.getInstance(ctx).setEd_spec_text5("");
		}
		
		if (chk6.isChecked()) {
			
			Pref.getInstance(ctx).setCHK6(true);
			if (ed_spec_cost6.getText().toString().equals("")){
				ed_spec_cost6.setText("0");
			}
			else{
				CHECK_FIRST_ZERO(ed_spec_cost6);
			}
			Pref.getInstance(ctx).setEd_spec_cost6(ed_spec_cost6.getText().toString());		
			
			Pref.getInstance(ctx).setEd_spec_text6(ed_spec_text6.getText().toString());	
		} 
		else {
			
			Pref.getInstance(ctx).setCHK6(false);
			Pref.getInstance(ctx).setEd_spec_cost6("");
			Pref.getInstance(ctx).setEd_spec_text6("");
		}
		
		if (chk7.isChecked()) {
			
			Pref.getInstance(ctx).setCHK7(true);
			if (ed_spec_cost7.getText().toString().equals("")){
				ed_spec_cost7.setText("0");
			}
			else{
				CHECK_FIRST_ZERO(ed_spec_cost7);
			}
			Pref.getInstance(ctx).setEd_spec_cost7(ed_spec_cost7.getText().toString());		
			
			Pref.getInstance(ctx).setEd_spec_text7(ed_spec_text7.getText().toString());	
		} 
		else {
			
			Pref.getInstance(ctx).setCHK7(false);
			Pref.getInstance(ctx).setEd_spec_cost7("");
			Pref.getInstance(ctx).setEd_spec_text7("");
		}
		
		if (chk8.isChecked()) {
			
			Pref.getInstance(ctx).setCHK8(true);
			if (ed_spec_cost8.getText().toString().equals("")){
				
				ed_spec_cost8.setText("0");
			}
			else{
				CHECK_FIRST_ZERO(ed_spec_cost8);
			}		
			Pref.getInstance(ctx).setEd_spec_cost8(ed_spec_cost8.getText().toString());	
			
			Pref.getInstance(ctx).setEd_spec_text8(ed_spec_text8.getText().toString());		
		} 
		else {
			
			Pref.getInstance(ctx).setCHK8(false);
			Pref.getInstance(ctx).setEd_spec_cost8("");	
			Pref.getInstance(ctx).setEd_spec_text8("");	
		}
		
		if (chk9.isChecked()) {
			
			Pref.getInstance(ctx).setCHK9(true);
			if (ed_spec_cost9.getText().toString().equals("")){
				
				ed_spec_cost9.setText("0");
			}
			else{
				CHECK_FIRST_ZERO(ed_spec_cost9);
			}		
			Pref.getInstance(ctx).setEd_spec_cost9(ed_spec_cost9.getText().toString());	
			
			Pref.getInstance(ctx).setEd_spec_text9(ed_spec_text9.getText().toString());	
		} 
		else {
			
			Pref.getInstance(ctx).setCHK9(false);
			Pref.getInstance(ctx).setEd_spec_cost9("");	
			Pref.getInstance(ctx).setEd_spec_text9("");	
		}
		
		if (chk10.isChecked()) {
			
			Pref.getInstance(ctx).setCHK10(true);
			if (ed_spec_cost10.getText().toString().equals("")){
				
				ed_spec_cost10.setText("0");
			}
			else{
				CHECK_FIRST_ZERO(ed_spec_cost10);
			}		
			Pref.getInstance(ctx).setEd_spec_cost10(ed_spec_cost10.getText().toString());	
			
			Pref.getInstance(ctx).setEd_spec_text10(ed_spec_text10.getText().toString());	
		} 
		else {
			
			Pref.getInstance(ctx).setCHK10(false);
			Pref.getInstance(ctx).setEd_spec_cost10("");	
			Pref.getInstance(ctx).setEd_spec_text10("");	
		}
		// Shown once, after all ten rows are written; the last argument is the type string passed
		// to CustomToast.
		CustomToast.makeText(this, "Сохранено", Toast.LENGTH_SHORT, "information").show();
	}

	// когда какая-либо CheckBox принимает новое состояние
	@Override
	public void onCheckedChanged(CompoundButton keyChk, boolean isCheked) {
		
		// Each branch matches the box that fired and sets both fields of its row to that box's
		// checked state; the isCheked argument carries the same value as isChecked here.
		if (keyChk.getId() == R.id.chk_spec_chk1) {
			
			if (chk1.isChecked()){
				ed_spec_cost1.setEnabled(true);
				ed_spec_text1.setEnabled(true);
			}
			else{
				ed_spec_cost1.setEnabled(false);
				ed_spec_text1.setEnabled(false);
			}
		}
		
		if (keyChk.getId() == R.id.chk_spec_chk2) {
			
			if (chk2.isChecked()){
				ed_spec_cost2.setEnabled(true);
				ed_spec_text2.setEnabled(true);
			}
			else{
				ed_spec_cost2.setEnabled(false);
				ed_spec_text2.setEnabled(false);
			}
		}
		
		if (keyChk.getId() == R.id.chk_spec_chk3) {
			
			if (chk3.isChecked()){
				ed_spec_cost3.setEnabled(true);
				ed_spec_text3.setEnabled(true);
			}
			else{
				ed_spec_cost3.setEnabled(false);
				ed_spec_text3.setEnabled(false);
			}
		}
		
		if (keyChk.getId() == R.id.chk_spec_chk4) {
			
			if (chk4.isChecked()){
				ed_spec_cost4.setEnabled(true);
				ed_spec_text4.setEnabled(true);
			}
			else{
				ed_spec_cost4.setEnabled(false);
				ed_spec_text4.setEnabled(false);
			}
		}
		
		if (keyChk.getId() == R.id.chk_spec_chk5) {
			
			if (chk5.isChecked()){
				ed_spec_cost5.setEnabled(true);
				ed_spec_text5.setEnabled(true);
			}
			else{
				ed_spec_cost5.setEnabled(false);
				ed_spec_text5.setEnabled(false);
			}
		}
		
		if (keyChk.getId() == R.id.chk_spec_chk6) {
			
			if (chk6.isChecked()){
				ed_spec_cost6.setEnabled(true);
				ed_spec_text6.setEnabled(true);
			}
			else{
				ed_spec_cost6.setEnabled(false);
				ed_spec_text6.setEnabled(false);
			}
		}
		
		if (keyChk.getId() == R.id.chk_spec_chk7) {
			
			if (chk7.isChecked()){
				ed_spec_cost7.setEnabled(true);
				ed_spec_text7.setEnabled(true);
			}
			else{
				ed_spec_cost7.setEnabled(false);
				ed_spec_text7.setEnabled(false);
			}
		}
		
		if (keyChk.getId() == R.id.chk_spec_chk8) {
			
			if (chk8.isChecked()){
				ed_spec_cost8.setEnabled(true);
				ed_spec_text8.setEnabled(true);
			}
			else{
				ed_spec_cost8.setEnabled(false);
				ed_spec_text8.setEnabled(false);
			}
		}
		
		if (keyChk.getId() == R.id.chk_spec_chk9) {
			
			if (chk9.isChecked()){
				ed_spec_cost9.setEnabled(true);
				ed_spec_text9.setEnabled(true);
			}
			else{
				ed_spec_cost9.setEnabled(false);
				ed_spec_text9.setEnabled(false);
			}
		}
		
		if (keyChk.getId() == R.id.chk_spec_chk10) {
			
			if (chk10.isChecked()){
				ed_spec_cost10.setEnabled(true);
				ed_spec_text10.setEnabled(true);
			}
			else{
				ed_spec_cost10.setEnabled(false);
				ed_spec_text10.setEnabled(false);
			}
		}		
	}

	/*
	 *  Диалоговые объекты. для INFO и кнопок переходов,
	 *  действия при Нажатиях.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// showDialog calls this the first time an id is shown, or again after removeDialog; id 12
		// builds the save prompt and any other id goes to the base class.
		Dialog dialog = null;

		switch (id) {

		case 12:
			// The custom layout is inflated without a parent because AlertDialog.Builder.setView
			// attaches it to the dialog.
			LayoutInflater lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dv = lInflater.inflate(R.layout.dialog_custom_msg1, null);

			img_dialog = (ImageView) dv.findViewById(R.id.img_dialog1);
			img_dialog.setImageResource(R.drawable.small_client);

			// Each build rebinds the three dialog buttons and sets their labels and listener
			// again, since a rebuilt dialog has new views.
			dialog_btn_back = (Button) dv.findViewById(R.id.dialog_btn_back1);
			dialog_btn_back.setOnClickListener(this);
			dialog_btn_back.setText("Нет");

			dialog_btn_cansel = (Button) dv
					.findViewById(R.id.dialog_btn_cansel1);
			dialog_btn_cansel.setOnClickListener(this);
			dialog_btn_cansel.setText("Отмена");

			dialog_btn_agree = (Button) dv
					.findViewById(R.id.dialog_btn_agree1);
			dialog_btn_agree.setOnClickListener(this);
			dialog_btn_agree.setText("Да");

			tv_dialog_title = (TextView) dv
					.findViewById(R.id.tv_dialog_title1);
			tv_dialog_title.setText("Внимание!");

			tv_dialog_text = (TextView) dv.findViewById(R.id.tv_dialog_text1);
			tv_dialog_text.setText("Желаете сохранить изменения?");

			AlertDialog.Builder finishDialog = new AlertDialog.Builder(this);
			finishDialog.setView(dv);
			// Not cancellable, so the Back key and outside touches do nothing while it is open;
			// one of the three buttons must be chosen, and onClick handles each one.
			finishDialog.setCancelable(false);
			dialog = finishDialog.create();
			break;

		default:
			// Any other id falls through to the default Activity behaviour.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	//перехват клавиш при нажатиях
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		// Returning false marks the key event as unhandled, so the field processes it as usual.
		return false;
	}

	// не используем
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	// выводит колличество введенных знаков для каждого текстового поля
	@Override
	public void afterTextChanged(Editable s) {
		
		// The watcher receives the Editable of the field that changed, so comparing references
		// with each field's getEditableText finds which counter to update. The count is the field
		// length after the change, for example "45/300".
		if (ed_spec_text1.getEditableText() == s) {
			tv_01.setText(ed_spec_text1.length()+"/"+maxLengthEdit);
		}
		
		if (ed_spec_text2.getEditableText() == s) {
			tv_02.setText(ed_spec_text2.length()+"/"+maxLengthEdit);
		}
		
		if (ed_spec_text3.getEditableText() == s) {
			tv_03.setText(ed_spec_text3.length()+"/"+maxLengthEdit);
		}
		
		if (ed_spec_text4.getEditableText() == s) {
			tv_04.setText(ed_spec_text4.length()+"/"+maxLengthEdit);
		}
		
		if (ed_spec_text5.getEditableText() == s) {
			tv_05.setText(ed_spec_text5.length()+"/"+maxLengthEdit);
		}
		
		if (ed_spec_text6.getEditableText() == s) {
			tv_06.setText(ed_spec_text6.length()+"/"+maxLengthEdit);
		}
		
		if (ed_spec_text7.getEditableText() == s) {
			tv_07.setText(ed_spec_text7.length()+"/"+maxLengthEdit);
		}
		
		if (ed_spec_text8.getEditableText() == s) {
			tv_08.setText(ed_spec_text8.length()+"/"+maxLengthEdit);
		}
		
		if (ed_spec_text9.getEditableText() == s) {
			tv_09.setText(ed_spec_text9.length()+"/"+maxLengthEdit);
		}
		
		if (ed_spec_text10.getEditableText() == s) {
			tv_10.setText(ed_spec_text10.length()+"/"+maxLengthEdit);
		}
	}

	// не используем изменение текста
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
}
