/*
 * Profile editor screen for a master account. It loads the stored MASTER_Profil row and preference
 * values into the form, then lets the user edit the names, the about text, the visibility and
 * phone-sharing radio pairs and seven photo slots. Picked photos are scaled, compressed to JPEG,
 * Base64-encoded, written to files under the app's external files folder and uploaded at once
 * through MyClientTaskf. Text fields and specializations are stored only when the user applies or
 * agrees to save. Every server exchange opens a fresh Socket inside an AsyncTask and frames
 * strings with writeUTF/readUTF; replies end in answer or restore_profil_from_server_answer, while
 * the fields flag, flag_*, exit_save, FLAG_DLG and repeat carry state between clicks, dialogs, the
 * picker result and the background tasks.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as click, key, text-change and checked-change listener for its own
 * widgets and for the dialog buttons, so every handler below tells its sources apart by view id.
 */
public class Master_Profil extends Activity implements View.OnClickListener,
        View.OnKeyListener, TextWatcher, CompoundButton.OnCheckedChangeListener {
	Context ctx;
	TextView tv_count_view, tv_last_view;
	LinearLayout show_view_count;
	LinearLayout.LayoutParams lParams;
	Button dialog_btn_back1, dialog_btn_cansel1, dialog_btn_agree1;
	Button dialog_btn_cansel, dialog_btn_next;
	ImageView img_dialog, img_dialog1;
	TextView tv_dialog_text, tv_dialog_title, tv_dialog_text1, tv_dialog_title1;
	/**
	 * Account values read in onCreate from Pref and the DB_PREF store; A_First_PHONE identifies
	 * the user in every server request, and city and region are read again in onStart.
	 */
	String A_First_PHONE, A_First_IP_SERVER, A_First_IP_CLIENT, A_First_CITY;
	String A_First_REGION_CODE, A_First_REGION, A_First_TYPE;
	int A_First_id_REG;
	long A_First_CODE;
	ProgressBar progress_add_profil;
	// радио кнопки для видимость и отправка номера
	RadioButton r_visible_on, r_visible_off, r_send_phone_on, r_send_phone_off;
	String str_surname = "", str_name = "", str_otchestvo = "", str_about = "";
	EditText ed_surname, ed_name, ed_otchestvo, ed_about;
	View view;
	Hide_KeyBoard hide;
	// если произошло изменение в текстовых полях То flag=1
	int flag = 0;
	// настройки профиля
	int SETTINGS_CHECK, SOUND_MSG, SOUND_ORDER, VISIBLE_OR_NOT, SEND_PHONE;
	/**
	 * PORT_SERVER carries the save, photo and delete requests; only the restore request in
	 * GET_PROFIL_FROM_SERVER goes to PORT_SERVER1.
	 */
	int PORT_SERVER = 15000;
	int PORT_SERVER1 = 15051;
	String rating;
	// статус блокировки мастера
	int block_unblock;
	// фото
	ImageView photo_profil, photo_pasport, img_work1, img_work2, img_work3,
			img_work4, img_work5;
	File file;
	/**
	 * Fixed file names inside the storage folder; each slot always writes to and reads from the
	 * same path, so a new pick overwrites the previous file of that slot.
	 */
	String path_avatar, path_pasport, path_work1, path_work2, path_work3,
			path_work4, path_work5;
	/**
	 * Per-photo state read by save_to_local_bd: 0 leaves the stored column untouched, 1 writes the
	 * file path and 2 writes NULL. Example: picking a new avatar sets flag_avatar to 1, and
	 * backing out of the picker for it sets 2.
	 */
	int flag_avatar = 0, flag_pasport = 0, flag_work1 = 0, flag_work2 = 0,
			flag_work3 = 0, flag_work4 = 0, flag_work5 = 0;
	// переменные для кнопок
	Button btn_master_spec, btn_del_profil;
	ImageView img_master_edit_city, img_profil_back, img_profil_apply;
	TextView tv_your_city, tv_your_region, tv_rating_master, tv_status_master;
	int maxLengthEdit = 200;
	// показывать ли статистику (количество и дата последнего просмотра)
	TextView tv_01_profil;
	/**
	 * 1 shows the view-count block with values from Pref; any other value collapses the block in
	 * onCreate.
	 */
	int SHOW_STAT_COUNT = 0;
	Regions regions = new Regions();
	/**
	 * Retry counter shared by all four socket tasks. A failing task raises it and starts a new
	 * attempt, and only a task that reaches onPostExecute sets it back to 0.
	 */
	int repeat = 0;
	/**
	 * Base64 JPEG of the most recently picked photo, or an empty string after a removal; with
	 * foto_type it is what MyClientTaskf resends on retry, so only the latest pick is retried.
	 */
	String foto_strBase64 = null;
	String foto_type = "";
	/**
	 * Set to 1 whenever the save-changes dialog is built; while it is 1, any reply handled by
	 * answer finishes the activity. Cancel and a failed check in that dialog put it back to 0.
	 */
	int exit_save = 0;
	/**
	 * Binds views and listeners, reads account data and settings, builds the photo paths and fills
	 * the form from the database. The paths must exist before load_photo_from_bd runs, and
	 * radio_buttons runs after the listeners are attached because its setChecked calls fire
	 * onCheckedChanged.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_profil);
		ctx = this;
		progress_add_profil =  findViewById(R.id.progress_add_profil);
		show_view_count =  findViewById(R.id.show_view_count);
		lParams = (LinearLayout.LayoutParams) show_view_count
				.getLayoutParams();
		tv_count_view =  findViewById(R.id.tv_count_view);
		tv_last_view =  findViewById(R.id.tv_last_view);
		// радио кнопки для видимость и отправка номера
		r_visible_on =  findViewById(R.id.r_visible_on);
		r_visible_off =  findViewById(R.id.r_visible_off);
		r_visible_on.setOnCheckedChangeListener(this);
		r_visible_off.setOnCheckedChangeListener(this);
		r_visible_on.setOnClickListener(this);
		r_visible_off.setOnClickListener(this);
		r_send_phone_on =  findViewById(R.id.r_send_phone_on);
		r_send_phone_off =  findViewById(R.id.r_send_phone_off);
		r_send_phone_on.setOnCheckedChangeListener(this);
		r_send_phone_off.setOnCheckedChangeListener(this);
		r_send_phone_on.setOnClickListener(this);
		r_send_phone_off.setOnClickListener(this);
		tv_01_profil =  findViewById(R.id.tv_01_profil);
		tv_your_city =  findViewById(R.id.tv_your_city);
		tv_your_region =  findViewById(R.id.tv_your_region);
		// кнопки
		btn_del_profil =  findViewById(R.id.btn_del_profil);
		btn_del_profil.setOnClickListener(this);
		btn_master_spec =  findViewById(R.id.btn_master_spec);
		btn_master_spec.setOnClickListener(this);
		img_profil_back =  findViewById(R.id.img_profil_back);
		img_profil_back.setOnClickListener(this);
		img_profil_apply =  findViewById(R.id.img_profil_apply);
		img_profil_apply.setOnClickListener(this);
		img_master_edit_city =  findViewById(R.id.img_master_edit_city);
		img_master_edit_city.setOnClickListener(this);
		// фото
		photo_profil =  findViewById(R.id.photo_profil);
		photo_profil.setOnClickListener(this);
		photo_pasport =  findViewById(R.id.photo_pasport);
		photo_pasport.setOnClickListener(this);
		img_work1 =  findViewById(R.id.img_work1);
		img_work1.setOnClickListener(this);
		img_work2 =  findViewById(R.id.img_work2);
		img_work2.setOnClickListener(this);
		img_work3 =  findViewById(R.id.img_work3);
		img_work3.setOnClickListener(this);
		img_work4 =  findViewById(R.id.img_work4);
		img_work4.setOnClickListener(this);
		img_work5 =  findViewById(R.id.img_work5);
		img_work5.setOnClickListener(this);
		// текстовые поля
		ed_surname =  findViewById(R.id.ed_surname);
		ed_name =  findViewById(R.id.ed_name);
		ed_otchestvo =  findViewById(R.id.ed_otchestvo);
		ed_about =  findViewById(R.id.ed_about);
		ed_surname.setOnKeyListener(this);
		ed_name.setOnKeyListener(this);
		ed_otchestvo.setOnKeyListener(this);
		ed_about.setOnKeyListener(this);
		ed_about.addTextChangedListener(this);
		// LengthFilter caps the about text at maxLengthEdit characters; the counter starts from
		// the current length, for example 0/200 on an empty field, and afterTextChanged keeps it
		// current.
		ed_about.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthEdit)});
		tv_01_profil.setText(ed_about.length()+"/"+maxLengthEdit);
		// читаем данные необходимые для добавления профиля
		A_First_PHONE = Pref.getInstance(ctx).getPHONE();
		A_First_IP_CLIENT = Pref.getInstance(ctx).getIP_CLIENT();
		A_First_IP_SERVER = Pref.getInstance(ctx).getIP_SERVER();
		A_First_CITY = new DBUse(ctx, "DB_PREF").DB_READ_PREF("city");
		A_First_REGION_CODE = new DBUse(ctx, "DB_PREF")
				.DB_READ_PREF("region_code");
		A_First_REGION = regions.getRegionByCode(A_First_REGION_CODE);
		// parseInt needs the stored id_REG text to be a decimal integer; anything else throws out
		// of onCreate.
		A_First_id_REG = Integer.parseInt(new DBUse(ctx, "DB_PREF")
				.DB_READ_PREF("id_REG"));
		A_First_CODE = Pref.getInstance(ctx).getCODE();
		A_First_TYPE = new DBUse(ctx, "DB_PREF").DB_READ_PREF("type");
		// ------------------------------------------------------------------
		// получаем данные о последнем просмотре своего профиля и
		// количестве просмотров
		VISIBLE_OR_NOT = Pref.getInstance(ctx).getVISIBLE_OR_NOT();
		SEND_PHONE = Pref.getInstance(ctx).getSEND_PHONE();
		SHOW_STAT_COUNT = Pref.getInstance(ctx).getSHOW_STAT_COUNT();
		// When statistics are hidden the block stays in the layout but is invisible, 1 pixel high
		// and without top margin, so it takes almost no space; the existing layout params object
		// is edited in place.
		if (SHOW_STAT_COUNT == 1)
		{
			show_view_count.setVisibility(View.VISIBLE);
			lParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			lParams.topMargin = 5;
			tv_count_view.setText("" + Pref.getInstance(ctx).getCount_view());
			tv_last_view.setText(Pref.getInstance(ctx).getDate_last_view());

		} else
		{
			tv_last_view.setText("- - -");
			show_view_count.setVisibility(View.INVISIBLE);
			lParams.height = 1;
			lParams.topMargin = 0;
		}
		// ---------------------------------------------------------------------
		A_First_TYPE = "master";
		tv_your_city.setText(A_First_CITY);
		tv_your_region.setText(A_First_REGION);
		// заполняем поля рейтинга и статуса
		rating = Pref.getInstance(ctx).getRating();
		block_unblock = Pref.getInstance(ctx).getBlock_unblock();
		tv_rating_master =  findViewById(R.id.tv_rating_master);
		tv_status_master =  findViewById(R.id.tv_status_master);
		tv_rating_master.setText(rating);
		// block_unblock maps -1 to undefined, 1 to blocked and 0 to active; any other value leaves
		// the status text as the layout defines it.
		if (block_unblock == -1)
			tv_status_master.setText("Неопределен");
		if (block_unblock == 1)
			tv_status_master.setText("Заблокирован");
		if (block_unblock == 0)
			tv_status_master.setText("Активен");
		view =  findViewById(R.id.lay_master_profil);
		hide = new Hide_KeyBoard(getApplicationContext(), this, view);
		// ----------------------------------------------------
		// работа с фото провил, создаем родительскую папку и сиязываем с ней
		// путь к файлам фото
		file = getMuzhStorageDir(this, "muzh_na_chas");
		path_avatar = file.getPath() + "/avatar.jpg";
		path_pasport = file.getPath() + "/pasport.jpg";
		path_work1 = file.getPath() + "/work1.jpg";
		path_work2 = file.getPath() + "/work2.jpg";
		path_work3 = file.getPath() + "/work3.jpg";
		path_work4 = file.getPath() + "/work4.jpg";
		path_work5 = file.getPath() + "/work5.jpg";
		// грузим из БД фото (пути)
		load_photo_from_bd();
		// устанавливаем RadioButton согласно настройкам
		radio_buttons();
		// если профиль НЕ был успешно создан и на сервере он существует
		// предлагаем пользоваться им
		if (IS_PROFIL_EXISTS() == 0)
		{
			// A restore is offered only when the local MASTER_Profil table is empty and the
			// preference counter says the server holds a profile; dialog 32 then lets the user
			// call GET_PROFIL_FROM_SERVER.
			if (Pref.getInstance(ctx).get_FLAG_PROFIL_EXISTS() > 0) 
			{
				showDialog(32);
			}
		}
	}
	//-----------------------------------------------------------------------------
	@Override
	protected void onStart() {
		// City and region are reloaded on every start, so coming back from Master_Change_City
		// shows the new values without recreating the activity.
		super.onStart();
		A_First_CITY = new DBUse(ctx, "DB_PREF").DB_READ_PREF("city");
		A_First_REGION_CODE = new DBUse(ctx, "DB_PREF")
				.DB_READ_PREF("region_code");
		A_First_REGION = regions.getRegionByCode(A_First_REGION_CODE);
		tv_your_city.setText(A_First_CITY);
		tv_your_region.setText(A_First_REGION);
	}
	//-----------------------------------------------------------------------------
	private void radio_buttons()
	{
		// Applies the stored settings to the radio pairs: visibility 0 checks the "on" button and
		// 1 the "off" button, while phone sharing uses 1 for on and 0 for off. Other values leave
		// that pair as it is; checked buttons get white text and unchecked ones black.
		if (VISIBLE_OR_NOT == 0)
		{
			r_visible_on.setChecked(true);
			r_visible_off.setChecked(false);
			r_visible_on.setTextColor(Color.WHITE);
			r_visible_off.setTextColor(Color.BLACK);
		} else if (VISIBLE_OR_NOT == 1)
		{
			r_visible_on.setChecked(false);
			r_visible_off.setChecked(true);
			r_visible_on.setTextColor(Color.BLACK);
			r_visible_off.setTextColor(Color.WHITE);
		}
		if (SEND_PHONE == 0)
		{
			r_send_phone_on.setChecked(false);
			r_send_phone_off.setChecked(true);
			r_send_phone_on.setTextColor(Color.BLACK);
			r_send_phone_off.setTextColor(Color.WHITE);
		} else if (SEND_PHONE == 1)
		{
			r_send_phone_on.setChecked(true);
			r_send_phone_off.setChecked(false);
			r_send_phone_on.setTextColor(Color.WHITE);
			r_send_phone_off.setTextColor(Color.BLACK);
		}
		// The setChecked calls above fire onCheckedChanged, which sets flag to 1; clearing it here
		// keeps the mere opening of the screen from counting as an edit.
		flag = 0;
	}
	// ------------------------------------------
	@Override
	protected void onDestroy()
	{
		// Drops the references to the root view and the keyboard helper before the activity goes
		// away.
		if (view != null)
			view = null;
		if (hide != null)
			hide = null;
		super.onDestroy();
	}
	// -----------------------------------------
	public int SPEC_CHECK()
	{
		// Returns 1 when at least one of the ten specialization cost strings in Pref is non-empty,
		// else 0; both save paths refuse to save on 0. Only the costs are checked, not the CHK
		// boxes or the texts.
		int g = 0;
		String s1 = Pref.getInstance(ctx).getEd_spec_cost1();
		String s2 = Pref.getInstance(ctx).getEd_spec_cost2();
		String s3 = Pref.getInstance(ctx).getEd_spec_cost3();
		String s4 = Pref.getInstance(ctx).getEd_spec_cost4();
		String s5 = Pref.getInstance(ctx).getEd_spec_cost5();
		String s6 = Pref.getInstance(ctx).getEd_spec_cost6();
		String s7 = Pref.getInstance(ctx).getEd_spec_cost7();
		String s8 = Pref.getInstance(ctx).getEd_spec_cost8();
		String s9 = Pref.getInstance(ctx).getEd_spec_cost9();
		String s10 = Pref.getInstance(ctx).getEd_spec_cost10();
		if (s1.isEmpty() && s2.isEmpty() && s3.isEmpty() && s4.isEmpty()
				&& s5.isEmpty() && s6.isEmpty() && s7.isEmpty() && s8.isEmpty()
				&& s9.isEmpty() && s10.isEmpty())
		{
			g = 0;
		} else
		{
			g = 1;
		}

		return g;
	}
	// если в flag значение 1, а другими словами произошли изменения
	// то после нажатия кнопки возврат, будет показано диалоговое окно
	// внимание, хотите ли вы сохранить внесенные изменения?
	// НЕТ ОТМЕНА ДА
	@Override
	public void onBackPressed()
	{
		// A pending change is either flag, set by radio, photo, specialization or restore actions,
		// or any text field that differs from the str_* values last loaded or saved. Example: with
		// surname IVANOV loaded and nothing typed the screen simply closes; changing one letter
		// shows dialog 3.
		if (flag == 1 || !ed_surname.getText().toString().equals(str_surname)
				|| !ed_name.getText().toString().equals(str_name)
				|| !ed_otchestvo.getText().toString().equals(str_otchestvo)
				|| !ed_about.getText().toString().equals(str_about))
		{
			showDialog(3);
		} else
		{
			finish();
		}
	}
	//---------------------------------------------------------------------
	public void onClick(View v)
	{
		// Single handler for all clickable views of the screen and of its dialogs; the branches
		// are separate ifs, but the ids differ, so at most one matches a click. The back arrow
		// uses the same change test as onBackPressed.
		if (v.getId() == R.id.img_profil_back)
		{
			if (flag == 1 || !ed_surname.getText().toString().equals(str_surname)
					|| !ed_name.getText().toString().equals(str_name)
					|| !ed_otchestvo.getText().toString().equals(str_otchestvo)
					|| !ed_about.getText().toString().equals(str_about))
			{
				showDialog(3);
			} else
			{
				finish();
			}
		}
		if (v.getId() == R.id.img_master_edit_city)
		{
			startActivity(new Intent(this, Master_Change_City.class));
		}
		// Specializations are edited in Master_Spec and kept only in Pref, so opening that screen
		// marks the profile as changed, which makes leaving ask to save them.
		if (v.getId() == R.id.btn_master_spec)
		{
			startActivity(new Intent(this, Master_Spec.class));
			flag = 1;
		}
		// Each photo view opens the gallery with its own request code: 1 avatar, 2 passport, 3 to
		// 7 the five work photos; onActivityResult uses the code to choose the slot.
		if (v.getId() == R.id.photo_profil)
		{
			load_photo_profil(1);
		}
		if (v.getId() == R.id.photo_pasport)
		{
			load_photo_profil(2);
		}
		if (v.getId() == R.id.img_work1)
			load_photo_profil(3);
		if (v.getId() == R.id.img_work2)
			load_photo_profil(4);
		if (v.getId() == R.id.img_work3)
			load_photo_profil(5);
		if (v.getId() == R.id.img_work4)
			load_photo_profil(6);
		if (v.getId() == R.id.img_work5)
			load_photo_profil(7);
		if (v.getId() == R.id.img_profil_apply)
		{
			// проверка ФИО
			String s;
			// Names are cleaned and written back before validation, so a name made only of
			// disallowed characters becomes empty and fails the check below.
			if (ed_surname.getText() != null)
			{
				s = CHECK_NAME_SURNAME(ed_surname.getText().toString());
				ed_surname.setText(s);
			}
			if (ed_name.getText() != null)
			{
				s = CHECK_NAME_SURNAME(ed_name.getText().toString());
				ed_name.setText(s);
			}
			if (ed_otchestvo.getText() != null)
			{
				s = CHECK_NAME_SURNAME(ed_otchestvo.getText().toString());
				ed_otchestvo.setText(s);
			}
			// Saving needs a non-empty surname and name after cleaning plus at least one
			// specialization cost; otherwise only a warning toast appears and nothing is stored or
			// sent.
			if (!ed_surname.getText().toString().isEmpty()
					&& !ed_name.getText().toString().isEmpty())
			{
				if (SPEC_CHECK() == 0)
				{
					CustomToast.makeText(Master_Profil.this,
							"Вам нужно выбрать хотя бы одну специализацию", Toast.LENGTH_SHORT,
							"warning").show();
				} else
				{
					save_to_local_bd();
					// после отправки сбрасываем flag после сохранения
					flag = 0;
				}
			} else
			{
				CustomToast.makeText(Master_Profil.this,
						"Проверьте Вашу Фамилию и/или Имя", Toast.LENGTH_SHORT, "warning")
						.show();
			}
			try
			{
				// The sleep runs on the UI thread and holds the screen for half a second after the
				// save request has been started.
				TimeUnit.MILLISECONDS.sleep(500);
			} catch (Exception e)
			{
			}
		}
		// кнопка удаление профиля
		if (v.getId() == R.id.btn_del_profil)
		{
			// Deletion is offered only when a local profile row exists.
			if (IS_PROFIL_EXISTS() > 0)
			{
				showDialog(5);
			} else
			{
				CustomToast.makeText(Master_Profil.this, "Создайте Профиль", Toast.LENGTH_SHORT,
						"warning").show();
			}
		}
		// A tap on a radio button that is already checked fires no onCheckedChanged, but it still
		// reaches this branch and sets flag.
		if (v.getId() == R.id.r_visible_on || v.getId() == R.id.r_visible_off)
		{
			flag = 1;
		}
		if (v.getId() == R.id.r_send_phone_on || v.getId() == R.id.r_send_phone_off)
		{
			flag = 1;
		}
		// НЕТ если произошли изменения в профиле
		if (v.getId() == R.id.dialog_btn_back1)
		{
			// The No button of dialog 3 leaves without saving.
			removeDialog(3);
			finish();
		}
		// ОТМЕНА если произошли изменения в профиле
		if (v.getId() == R.id.dialog_btn_cansel1)
		{
			// Cancel closes dialog 3 and clears exit_save, so later server replies no longer close
			// the screen.
			removeDialog(3);
			exit_save = 0;
		}
		// ДА если произошли изменения в профиле
		if (v.getId() == R.id.dialog_btn_agree1)
		{
			// Yes repeats the apply checks. On success save_to_local_bd starts the upload, and
			// exit_save, still 1 from building the dialog, makes answer close the screen when the
			// reply arrives; on failure exit_save is cleared so the user stays to fix the form.
			if (!ed_surname.getText().toString().isEmpty()
					&& !ed_name.getText().toString().isEmpty())
			{
				if (SPEC_CHECK() == 0)
				{
					CustomToast.makeText(
							getApplicationContext(),
							"Вам нужно выбрать хотя бы одну специализацию", Toast.LENGTH_SHORT,
							"warning").show();
					exit_save = 0;
				} else
				{
					save_to_local_bd();
					// после отправки сбрасываем flag после сохранения
					flag = 0;
				}
			} else
			{
				CustomToast.makeText(
						getApplicationContext(),
						"Вы забыли указать Вашу Фамилию и/или Имя", Toast.LENGTH_SHORT,
						"warning").show();
				exit_save = 0;
			}
			// removeDialog discards the dialog, so the next showDialog(3) rebuilds it through
			// onCreateDialog and sets exit_save to 1 again.
			removeDialog(3);
			try
			{
				TimeUnit.MILLISECONDS.sleep(250);
			} catch (InterruptedException e)
			{
			}
		}
		// НЕТ в диалогах удаления и загрузки профиля
		if (v.getId() == R.id.dialog_btn_cansel)
		{
			// Dialogs 5 and 32 share one layout and the same button ids, so FLAG_DLG, set when
			// either dialog is built, tells which dialog the button belongs to.
			if (FLAG_DLG == 5)
				removeDialog(5);
			if (FLAG_DLG == 32)
				removeDialog(32);
		}
		// ДА в диалогах удаления и загрузки профиля
		if (v.getId() == R.id.dialog_btn_next)
		{
			// Confirming deletion resets local data, starts the server delete and closes the
			// screen after a short pause.
			if (FLAG_DLG == 5)
			{
				removeDialog(5);
				btn_del_profil();
				try
				{
					TimeUnit.MILLISECONDS.sleep(250);
				} catch (InterruptedException e)
				{
				}
				finish();
			}
			// если на сервере есть профиль, то просто пользуемся им
			if (FLAG_DLG == 32)
			{
				// Restore asks the server for the profile; photos and then the text fields are
				// filled in as the data arrives.
				removeDialog(32);
				GET_PROFIL_FROM_SERVER();
			}
		}
	}

	//-----------------------------------------------------------------------------
	public String CHECK_NAME_SURNAME(String s)
	{
		// Keeps only Russian and Latin letters, hyphens and spaces, collapses runs of spaces and
		// trims the ends. Returns null for null or empty input and an empty string when nothing
		// allowed remains. Example: "  Iv4an   Petr " filters to "  Ivan   Petr ", which has 6
		// spaces, so up to 5 passes give " Ivan Petr " and the trim gives "Ivan Petr".
		StringBuilder m = null;
		if (s != null && s.length() > 0)
		{
			try
			{
				m = new StringBuilder();
				String allowable = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя"
						+ "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ"
						+ "abcdefghijklmnopqrstuvwxyz"
						+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
						+ "- ";
				// проверяем допустимые символы
				for (char ch : s.toCharArray())
				{
					if (allowable.contains(String.valueOf(ch)))
					{
						m.append(ch);
					}
				}
				// проверяем большое ли кол-во пробелов
				int spaces = 0;
				for (char c : s.toCharArray())
				{
					if (c == ' ')
						spaces++;
				}
				// One replace pass only shortens a run of spaces, for instance 4 spaces become 2,
				// so the pass is repeated once per space minus one; no run can be longer than the
				// total number of spaces, so this count is enough.
				for (int i = 0; i < spaces - 1; i++)
				{
					m = new StringBuilder(m.toString().replace("  ", " "));
				}
				// убираем пробелы с начала и конца
				if (m.length() > 0)
					m = new StringBuilder(m.toString().trim());
			} catch (Exception e)
			{
				return null;
			}
			//получение результата
			s = m.toString();
			//передача строки
			return s;
		} else
		{
			return null;
		}
	}
	/**
	 * Id of the last built dialog among 5 and 32, read by the shared dialog buttons in onClick.
	 */
	int FLAG_DLG = 0;
	//-----------------------------------------------------------------------------
	public int IS_PROFIL_EXISTS()
	{
		// Returns the number of rows in MASTER_Profil, where 0 means there is no local profile. If
		// the writable database can't be opened it falls back to a readable one, which is enough
		// for this count query.
		DBHelper helper = new DBHelper(Master_Profil.this);
		int count_ = 0;
		SQLiteDatabase db = null;
		try
		{
			db = helper.getWritableDatabase();
		} catch (SQLiteException ex)
		{
			db = helper.getReadableDatabase();
		}
		Cursor c = db.rawQuery("select count(*) as count_ from MASTER_Profil;",
				null);
		if (c != null)
		{
			// устанавливаем курсор на первую запись
			if (c.moveToFirst())
			{
				do
				{
					count_ = c.getInt(c.getColumnIndexOrThrow("count_"));
				} while (c.moveToNext());
			}
			// закрываем курсор
			c.close();
		}
		db.close();
		helper.close();
		return count_;
	}
	//-----------------------------------------------------------------------------
	private void load_photo_profil(int type_photo)
	{
		// Opens any app that can pick an image; the result comes to onActivityResult with
		// type_photo as request code. flag is set as soon as the picker opens, because even
		// backing out of it removes that slot's photo.
		try
		{
			Intent galleryIntent = new Intent(Intent.ACTION_PICK);
			galleryIntent.setType("image/*");
			startActivityForResult(galleryIntent, type_photo);
			flag = 1;		
		} catch (Exception e)
		{
			CustomToast.makeText(
					this,
					"Не удалось загрузить фото. Попробуйте еще раз или выберите другое",
					Toast.LENGTH_LONG, "error").show();
		}
	}
	//-----------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// requestCode: 1-аватар мастера, 2-паспорт мастера,
		// 3..7 - фото работ мастера
		if (requestCode == 1)
		{
			// Avatar slot. On RESULT_OK the picked image is scaled, saved to file and uploaded;
			// any other result, such as backing out of the picker, clears the avatar locally and
			// sends an empty photo so the server copy is removed as well.
			try
			{
				int width, height;
				// foto_type is set before the result is checked, so a retry in MyClientTaskf
				// resends under this slot's name in both the add and the remove case.
				foto_type = "photo_master";
				if (resultCode == RESULT_OK)
				{
					Uri selectedImageUri = data.getData();
					try
					{
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(
								getContentResolver(), selectedImageUri);
						flag_avatar = 1;
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						width = bitmap.getWidth();
						height = bitmap.getHeight();
						// картинка растянута по горизонтали
						if (width > height)
						{
							// если ширина картинки больше 400, то
							if (width > 400)
							{
								// целочисленный коэффициент уменьшения
								double a = width / 400;
								// a comes from integer division, so the factor is a whole number
								// and a longer side above 400 ends between 400 and 799. Example:
								// 1000x600 gives a = 2 and 500x300; 1300x900 gives a = 3 and
								// 433x300; 700x500 gives a = 1 and stays as it is.
								width = (int) (width / a);
								a = (double) height / a;
								height = (int) a;
							}
							// картинка квадратная либо растянута по вертикали
						} else
						{
							// если высота картинки больше 400, то
							if (height > 400)
							{
								// Same rule on the height for square or tall images. Example:
								// 900x1300 gives a = 3 and 300x433.
								double a = height / 400;
								width = (int) (width / a);
								a = (double) height / a;
								height = (int) a;
							}
						}
						// With filter false the scaling samples pixels without smoothing; the
						// result is compressed to JPEG at quality 50 and Base64-encoded with
						// Base64.DEFAULT, which inserts line breaks.
						Bitmap b = Bitmap.createScaledBitmap(bitmap, width,
								height, false);
						b.compress(CompressFormat.JPEG, 50, stream);
						foto_strBase64 = Base64.encodeToString(
								stream.toByteArray(), Base64.DEFAULT);
						// The scaled bitmap is shown, saveTOfile decodes the same Base64 string
						// back to the JPEG bytes for the file, and that string goes to the server,
						// so screen, file and upload hold the same image.
						photo_profil.setImageBitmap(b);
						// заносим все байты строки в файл
						saveTOfile(path_avatar, foto_strBase64);
						// отправляем байты строки на сервер
						SEND_PHOTO_TO_SERVER("photo_master", foto_strBase64);
					} catch (IOException e)
					{
					}
				} else
				{
					// Non-OK result: the slot counts as removed. flag_avatar 2 makes the next save
					// write NULL into photo_master, and the avatar file is deleted.
					foto_strBase64 = "";
					// ставим вот такой аватар
					photo_profil.setImageResource(R.drawable.no_photo);
					// отправляем байты строки на сервер
					SEND_PHOTO_TO_SERVER("photo_master", foto_strBase64);
					flag_avatar = 2;
					delTOfile(path_avatar);
				}
			} catch (Exception e)
			{
				// Any other failure in this branch, such as a null data intent, ends in this
				// toast.
				CustomToast.makeText(
						this,
						"Не удалось загрузить фото. Попробуйте еще раз или выберите другое",
						Toast.LENGTH_LONG, "error").show();
			}
		} else if (requestCode == 2)
		{
			// Passport slot, request code 2: the same steps as the avatar, with photo_pasport as
			// server name, path_pasport as file and no_photo1 as placeholder.
			try
			{
				int width, height;
				foto_type = "photo_pasport";
				if (resultCode == RESULT_OK)
				{
					Uri selectedImageUri = data.getData();
					try
					{
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(
								getContentResolver(), selectedImageUri);
						flag_pasport = 1;
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						width = bitmap.getWidth();
						height = bitmap.getHeight();
						// картинка растянута по горизонтали
						if (width > height)
						{
							// если ширина картинки больше 400, то
							if (width > 400)
							{
								double a = width / 400;
								width = (int) (width / a);
								a = (double) height / a;
								height = (int) a;
							}
							// картинка квадратная либо растянута по вертикали
						} else
						{
							// если высота картинки больше 400, то
							if (height > 400)
							{
								double a = height / 400;
								width = (int) (width / a);
								a = (double) height / a;
								height = (int) a;
							}
						}
						Bitmap b = Bitmap.createScaledBitmap(bitmap, width,
								height, false);
						b.compress(CompressFormat.JPEG, 50, stream);
						foto_strBase64 = Base64.encodeToString(
								stream.toByteArray(), Base64.DEFAULT);
						photo_pasport.setImageBitmap(b);
						// заносим все байты строки в файл
						saveTOfile(path_pasport, foto_strBase64);
						// отправляем байты строки на сервер
						SEND_PHOTO_TO_SERVER("photo_pasport", foto_strBase64);
					} catch (IOException e)
					{
					}
				} else
				{
					foto_strBase64 = "";
					// ставим вот такой аватар
					photo_pasport.setImageResource(R.drawable.no_photo1);
					// отправляем байты строки на сервер
					SEND_PHOTO_TO_SERVER("photo_pasport", foto_strBase64);
					flag_pasport = 2;
					delTOfile(path_pasport);
				}
			} catch (Exception e)
			{
				CustomToast.makeText(
						this,
						"Не удалось загрузить фото. Попробуйте еще раз или выберите другое",
						Toast.LENGTH_LONG, "error").show();
			}
		} else if (requestCode == 3)
		{
			// Request codes 3 to 7 repeat the same flow for the work photos; each pairs the server
			// name photo_workN with path_workN, img_workN and flag_workN.
			try
			{
				int width, height;
				foto_type = "photo_work1";
				if (resultCode == RESULT_OK)
				{
					Uri selectedImageUri = data.getData();
					try
					{
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(
								getContentResolver(), selectedImageUri);
						flag_work1 = 1;
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						width = bitmap.getWidth();
						height = bitmap.getHeight();
						// картинка растянута по горизонтали
						if (width > height)
						{
							// если ширина картинки больше 400, то
							if (width > 400)
							{
								double a = width / 400;
								width = (int) (width / a);
								a = (double) height / a;
								height = (int) a;
							}
							// картинка квадратная либо растянута по вертикали
						} else
						{
							// если высота картинки больше 400, то
							if (height > 400)
							{
								double a = height / 400;
								width = (int) (width / a);
								a = (double) height / a;
								height = (int) a;
							}
						}
						Bitmap b = Bitmap.createScaledBitmap(bitmap, width,
								height, false);
						b.compress(CompressFormat.JPEG, 50, stream);
						foto_strBase64 = Base64.encodeToString(
								stream.toByteArray(), Base64.DEFAULT);
						img_work1.setImageBitmap(b);
						// заносим все байты строки в файл
						saveTOfile(path_work1, foto_strBase64);
						// отправляем байты строки на сервер
						SEND_PHOTO_TO_SERVER("photo_work1", foto_strBase64);
					} catch (IOException e)
					{
					}
				} else
				{
					foto_strBase64 = "";
					// ставим вот такой аватар
					img_work1.setImageResource(R.drawable.no_photo1);
					// отправляем байты строки на сервер
					SEND_PHOTO_TO_SERVER("photo_work1", foto_strBase64);
					flag_work1 = 2;
					delTOfile(path_work1);
				}
			} catch (Exception e)
			{
				CustomToast.makeText(
						this,
						"Не удалось загрузить фото. Попробуйте еще раз или выберите другое",
						Toast.LENGTH_LONG, "error").show();
			}
		} else if (requestCode == 4)
		{
			// Request code 4: second work photo.
			try
			{
				int width, height;
				foto_type = "photo_work2";
				if (resultCode == RESULT_OK)
				{
					Uri selectedImageUri = data.getData();
					try
					{
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(
								getContentResolver(), selectedImageUri);
						flag_work2 = 1;
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						width = bitmap.getWidth();
						height = bitmap.getHeight();
						// картинка растянута по горизонтали
						if (width > height)
						{
							// если ширина картинки больше 400, то
							if (width > 400)
							{
								double a = width / 400;
								width = (int) (width / a);
								a = (double) height / a;
								height = (int) a;
							}
							// картинка квадратная либо растянута по вертикали
						} else
						{
							// если высота картинки больше 400, то
							if (height > 400)
							{
								double a = height / 400;
								width = (int) (width / a);
								a = (double) height / a;
								height = (int) a;
							}
						}
						Bitmap b = Bitmap.createScaledBitmap(bitmap, width,
								height, false);
						b.compress(CompressFormat.JPEG, 50, stream);
						foto_strBase64 = Base64.encodeToString(
								stream.toByteArray(), Base64.DEFAULT);
						img_work2.setImageBitmap(b);
						// заносим все байты строки в файл
						saveTOfile(path_work2, foto_strBase64);
						// отправляем байты строки на сервер
						SEND_PHOTO_TO_SERVER("photo_work2", foto_strBase64);
					} catch (IOException e)
					{
					}
				} else
				{
					foto_strBase64 = "";
					// ставим вот такой аватар
					img_work2.setImageResource(R.drawable.no_photo1);
					// отправляем байты строки на сервер
					SEND_PHOTO_TO_SERVER("photo_work2", foto_strBase64);
					flag_work2 = 2;
					delTOfile(path_work2);
				}
			} catch (Exception e)
			{
				CustomToast.makeText(
						this,
						"Не удалось загрузить фото. Попробуйте еще раз или выберите другое",
						Toast.LENGTH_LONG, "error").show();
			}
		} else if (requestCode == 5)
		{
			// Request code 5: third work photo.
			try
			{
				int width, height;
				foto_type = "photo_work3";
				if (resultCode == RESULT_OK)
				{
					Uri selectedImageUri = data.getData();
					try
					{
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(
								getContentResolver(), selectedImageUri);
						flag_work3 = 1;
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						width = bitmap.getWidth();
						height = bitmap.getHeight();
						// картинка растянута по горизонтали
						if (width > height)
						{
							// если ширина картинки больше 400, то
							if (width > 400)
							{
								double a = width / 400;
								width = (int) (width / a);
								a = (double) height / a;
								height = (int) a;
							}
							// картинка квадратная либо растянута по вертикали
						} else
						{
							// если высота картинки больше 400, то
							if (height > 400)
							{
								double a = height / 400;
								width = (int) (width / a);
								a = (double) height / a;
								height = (int) a;
							}
						}
						Bitmap b = Bitmap.createScaledBitmap(bitmap, width,
								height, false);
						b.compress(CompressFormat.JPEG, 50, stream);
						foto_strBase64 = Base64.encodeToString(
								stream.toByteArray(), Base64.DEFAULT);
						img_work3.setImageBitmap(b);
						// заносим все байты строки в файл
						saveTOfile(path_work3, foto_strBase64);
						// отправляем байты строки на сервер
						SEND_PHOTO_TO_SERVER("photo_work3", foto_strBase64);
					} catch (IOException e)
					{
					}
				} else
				{
					foto_strBase64 = "";
					// ставим вот такой аватар
					img_work3.setImageResource(R.drawable.no_photo1);
					// отправляем байты строки на сервер
					SEND_PHOTO_TO_SERVER("photo_work3", foto_strBase64);
					flag_work3 = 2;
					delTOfile(path_work3);
				}
			} catch (Exception e)
			{
				CustomToast.makeText(
						this,
						"Не удалось загрузить фото. Попробуйте еще раз или выберите другое",
						Toast.LENGTH_LONG, "error").show();
			}
		} else if (requestCode == 6)
		{
			// Request code 6: fourth work photo.
			try
			{
				int width, height;
				foto_type = "photo_work4";
				if (resultCode == RESULT_OK)
				{
					Uri selectedImageUri = data.getData();
					try
					{
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(
								getContentResolver(), selectedImageUri);
						flag_work4 = 1;
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						width = bitmap.getWidth();
						height = bitmap.getHeight();
						// картинка растянута по горизонтали
						if (width > height)
						{
							// если ширина картинки больше 400, то
							if (width > 400)
							{
								double a = width / 400;
								width = (int) (width / a);
								a = (double) height / a;
								height = (int) a;
							}
							// картинка квадратная либо растянута по вертикали
						} else
						{
							// если высота картинки больше 400, то
							if (height > 400)
							{
								double a = height / 400;
								width = (int) (width / a);
								a = (double) height / a;
								height = (int) a;
							}
						}
						Bitmap b = Bitmap.createScaledBitmap(bitmap, width,
								height, false);
						b.compress(CompressFormat.JPEG, 50, stream);
						foto_strBase64 = Base64.encodeToString(
								stream.toByteArray(), Base64.DEFAULT);
						img_work4.setImageBitmap(b);
						// заносим все байты строки в файл
						saveTOfile(path_work4, foto_strBase64);
						// отправляем байты строки на сервер
						SEND_PHOTO_TO_SERVER("photo_work4", foto_strBase64);
					} catch (IOException e)
					{
					}
				} else
				{
					foto_strBase64 = "";
					// ставим вот такой аватар
					img_work4.setImageResource(R.drawable.no_photo1);
					// отправляем байты строки на сервер
					SEND_PHOTO_TO_SERVER("photo_work4", foto_strBase64);
					flag_work4 = 2;
					delTOfile(path_work4);
				}
			} catch (Exception e)
			{
				CustomToast.makeText(
						this,
						"Не удалось загрузить фото. Попробуйте еще раз или выберите другое",
						Toast.LENGTH_LONG, "error").show();
			}
		} else if (requestCode == 7)
		{
			// Request code 7: fifth work photo.
			try
			{
				int width, height;
				foto_type = "photo_work5";
				if (resultCode == RESULT_OK)
				{
					Uri selectedImageUri = data.getData();
					try
					{
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(
								getContentResolver(), selectedImageUri);
						flag_work5 = 1;
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						width = bitmap.getWidth();
						height = bitmap.getHeight();
						// картинка растянута по горизонтали
						if (width > height)
						{
							// если ширина картинки больше 400, то
							if (width > 400)
							{
								double a = width / 400;
								width = (int) (width / a);
								a = (double) height / a;
								height = (int) a;
							}
							// картинка квадратная либо растянута по вертикали
						} else
						{
							// если высота картинки больше 400, то
							if (height > 400)
							{
								double a = height / 400;
								width = (int) (width / a);
								a = (double) height / a;
								height = (int) a;
							}
						}
						Bitmap b = Bitmap.createScaledBitmap(bitmap, width,
								height, false);
						b.compress(CompressFormat.JPEG, 50, stream);
						foto_strBase64 = Base64.encodeToString(
								stream.toByteArray(), Base64.DEFAULT);
						img_work5.setImageBitmap(b);
						// заносим все байты строки в файл
						saveTOfile(path_work5, foto_strBase64);
						// отправляем байты строки на сервер
						SEND_PHOTO_TO_SERVER("photo_work5", foto_strBase64);
					} catch (IOException e)
					{
					}
				} else
				{
					foto_strBase64 = "";
					// ставим вот такой аватар
					img_work5.setImageResource(R.drawable.no_photo1);
					// отправляем байты строки на сервер
					SEND_PHOTO_TO_SERVER("photo_work5", foto_strBase64);
					flag_work5 = 2;
					delTOfile(path_work5);
				}
			} catch (Exception e)
			{
				CustomToast.makeText(
						this,
						"Не удалось загрузить фото. Попробуйте еще раз или выберите другое",
						Toast.LENGTH_LONG, "error").show();
			}
		}
	}
	//-----------------------------------------------------------------------------
	// ****************** ОБНУЛЕНИЕ ПРОФИЛЯ И ЕГО ЧИСТКА НА СЕРВЕРЕ
	private void btn_del_profil()
	{
		// Resets the local profile by dropping and recreating MASTER_Profil, so the table comes
		// back empty with the columns the rest of this class reads and writes. Specialization
		// costs, texts and checkboxes are cleared, sound, visibility, phone and settings values go
		// to 0, and set_FLAG_PROFIL_EXISTS(0) stops onCreate from offering a restore. The server
		// is told last through DelProfilFromServer, whose retry path calls this method again.
		DBHelper helper = new DBHelper(Master_Profil.this);
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
		} catch(SQLiteException ex) {
			db = helper.getReadableDatabase();
		}
		db.beginTransaction();
		String str = "drop table MASTER_Profil";
		// удаляем таблицу
		db.execSQL(str);
		// recreate table
		str = "create table MASTER_Profil (_id integer primary key, photo_master text, surname text,name text,otchestvo text, about text, photo_pasport text, specializacii text, photo_work1 text, photo_work2 text, photo_work3 text, photo_work4 text, photo_work5 text, aaa integer, bbb text, mark text); ";
		db.execSQL(str);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		helper.close();
		// очищаем переменные содержащие данные о специализациях
		Pref.getInstance(ctx).setEd_spec_cost1("");
		Pref.getInstance(ctx).setEd_spec_cost2("");
		Pref.getInstance(ctx).setEd_spec_cost3("");
		Pref.getInstance(ctx).setEd_spec_cost4("");
		Pref.getInstance(ctx).setEd_spec_cost5("");
		Pref.getInstance(ctx).setEd_spec_cost6("");
		Pref.getInstance(ctx).setEd_spec_cost7("");
		Pref.getInstance(ctx).setEd_spec_cost8("");
		Pref.getInstance(ctx).setEd_spec_cost9("");
		Pref.getInstance(ctx).setEd_spec_cost10("");
		Pref.getInstance(ctx).setEd_spec_text1("");
		Pref.getInstance(ctx).setEd_spec_text2("");
		Pref.getInstance(ctx).setEd_spec_text3("");
		Pref.getInstance(ctx).setEd_spec_text4("");
		Pref.getInstance(ctx).setEd_spec_text5("");
		Pref.getInstance(ctx).setEd_spec_text6("");
		Pref.getInstance(ctx).setEd_spec_text7("");
		Pref.getInstance(ctx).setEd_spec_text8("");
		Pref.getInstance(ctx).setEd_spec_text9("");
		Pref.getInstance(ctx).setEd_spec_text10("");
		Pref.getInstance(ctx).setCHK1(false);
		Pref.getInstance(ctx).setCHK2(false);
		Pref.getInstance(ctx).setCHK3(false);
		Pref.getInstance(ctx).setCHK4(false);
		Pref.getInstance(ctx).setCHK5(false);
		Pref.getInstance(ctx).setCHK6(false);
		Pref.getInstance(ctx).setCHK7(false);
		Pref.getInstance(ctx).setCHK8(false);
		Pref.getInstance(ctx).setCHK9(false);
		Pref.getInstance(ctx).setCHK10(false);
		SOUND_MSG = 0;
		SOUND_ORDER = 0;
		VISIBLE_OR_NOT = 0;
		SETTINGS_CHECK = 0;
		SEND_PHONE = 0;
		Pref.getInstance(ctx).setSOUND_MSG(SOUND_MSG);
		Pref.getInstance(ctx).setSOUND_ORDER(SOUND_ORDER);
		Pref.getInstance(ctx).setVISIBLE_OR_NOT(VISIBLE_OR_NOT);
		Pref.getInstance(ctx).setSEND_PHONE(SEND_PHONE);
		Pref.getInstance(ctx).setSETTINGS_CHECK(SETTINGS_CHECK);
		Pref.getInstance(ctx).set_FLAG_PROFIL_EXISTS(0);
		// The delete request carries only the command and the phone number.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("command", "del_profil_from_server");
			obj.put("phone", A_First_PHONE);
		} catch (JSONException ex)
		{
		}
		// The reply is handled by answer, where Del_Profil_Ok closes the activity.
		new DelProfilFromServer(A_First_IP_SERVER, PORT_SERVER, obj.toString())
				.execute();
	}
	//---------------------------------------------------------------------------------------
	// *****************ОТПРАВКА НА СЕРВЕР ТОЛЬКО ФОТО (СТРОКУ, path в виде строки)
	private void SEND_PHOTO_TO_SERVER(String name_photo,
			String photo_strBase64)
	{
		// Builds the save_photo request with the whole photo as one Base64 string; MyClientTaskf
		// takes it out of the JSON and streams it in chunks. An empty string marks a removal, and
		// answer shows toasts for the Photo_saved and Photo_deleted replies.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("command", "save_photo");
			obj.put("name_photo", name_photo);
			obj.put("photo", photo_strBase64);
			obj.put("phone", A_First_PHONE);
		} catch (JSONException ex)
		{
		}
		new MyClientTaskf(A_First_IP_SERVER, PORT_SERVER, obj.toString())
				.execute();
		// The progress bar is hidden again in the task's onPostExecute.
		progress_add_profil.setVisibility(View.VISIBLE);
	}
	//-----------------------------------------------------------------------------------------
	// сохранение данных с кнопки В БД И ОТПРАВКА ПОЧТУДНОСТИ НА СЕРВЕР
	private void save_to_local_bd()
	{
		// Persists the form. The radio settings go to Pref, while photos, names, about text and
		// the specialization JSON go into the MASTER_Profil row, and the same data is then sent as
		// add_profil_master. Photo columns are included only for flags 1 (path) and 2 (NULL), so
		// an update leaves untouched photos as they were.
		Pref.getInstance(ctx).setVISIBLE_OR_NOT(VISIBLE_OR_NOT);
		Pref.getInstance(ctx).setSEND_PHONE(SEND_PHONE);
		DBHelper helper = new DBHelper(this);
		int count_ = 0;
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
		} catch(SQLiteException ex) {
			db = helper.getReadableDatabase();
		}
		// готовим значения для записи
		ContentValues cv = new ContentValues();
		// проверка на количество строк в БД
		Cursor c = db.rawQuery("select count(*) as count_ from MASTER_Profil",
				null);
		// count_ decides between an insert into an empty table and an update of the existing row.
		if (c != null)
		{
			// устанавливаем курсор на первую запись
			if (c.moveToFirst())
			{
				count_ = c.getInt(c.getColumnIndexOrThrow("count_"));
			}
			// закрываем курсор
			c.close();
		}
		// -----------------------------------------------
		if (flag_avatar == 1)
		{
			// значение аватара
			cv.put("photo_master", path_avatar);
		}
		if (flag_pasport == 1)
		{
			// значение паспорта подтверждающего личность
			cv.put("photo_pasport", path_pasport);
		}
		if (flag_work1 == 1)
		{
			// значение фото работ мастера
			cv.put("photo_work1", path_work1);
		}
		if (flag_work2 == 1)
		{
			// значение фото работ мастера
			cv.put("photo_work2", path_work2);
		}
		if (flag_work3 == 1)
		{
			// значение фото работ мастера
			cv.put("photo_work3", path_work3);
		}
		if (flag_work4 == 1)
		{
			// значение фото работ мастера
			cv.put("photo_work4", path_work4);
		}
		if (flag_work5 == 1)
		{
			// значение фото работ мастера
			cv.put("photo_work5", path_work5);
		}
		if (flag_avatar == 2)
		{
			// значение аватара
			cv.putNull("photo_master");
		}
		if (flag_pasport == 2)
		{
			// значение паспорта подтверждающего личность
			cv.putNull("photo_pasport");
		}
		if (flag_work1 == 2)
		{
			// значение фото работ мастера
			cv.putNull("photo_work1");
		}
		if (flag_work2 == 2)
		{
			// значение фото работ мастера
			cv.putNull("photo_work2");
		}
		if (flag_work3 == 2)
		{
			// значение фото работ мастера
			cv.putNull("photo_work3");
		}
		if (flag_work4 == 2)
		{
			// значение фото работ мастера
			cv.putNull("photo_work4");
		}
		if (flag_work5 == 2)
		{
			// значение фото работ мастера
			cv.putNull("photo_work5");
		}
		// -------------------
		// запоминаем сохраняемые значения текстовых полей
		str_surname = ed_surname.getText().toString();
		// The str_* copies become the new baseline for the back-button change test; they keep the
		// text as typed, while the database and the server get surname, name and patronymic in
		// upper case.
		str_name = ed_name.getText().toString();
		str_otchestvo = ed_otchestvo.getText().toString();
		str_about = ed_about.getText().toString();
		// значение фамилии
		cv.put("surname", ed_surname.getText().toString()
				.toUpperCase(Locale.getDefault()));
		// значение имени
		cv.put("name", ed_name.getText().toString()
				.toUpperCase(Locale.getDefault()));
		// значение отчества
		cv.put("otchestvo", ed_otchestvo.getText().toString()
				.toUpperCase(Locale.getDefault()));
		// значение о себе
		cv.put("about", ed_about.getText().toString());
		// спецификации
		cv.put("specializacii", json_spec());
		// если записей в профиле нет, создаем первую запись
		if (count_ == 0)
		{
			// The update has no WHERE clause and so rewrites every row; the table holds one row
			// because rows are inserted only when it is empty.
			db.beginTransaction();
			db.insert("MASTER_Profil", null, cv);
			db.setTransactionSuccessful();
			db.endTransaction();
			// если записи в профиле есть, обновляем данные в БД
		} else
		{
			db.beginTransaction();
			db.update("MASTER_Profil", cv, null, null);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		// A JSON error or one of the declared exceptions skips the send without notice; the
		// database is closed in either case.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("command", "add_profil_master");
			obj.put("surname", ed_surname.getText().toString()
					.toUpperCase(Locale.getDefault()));
			obj.put("name", ed_name.getText().toString()
					.toUpperCase(Locale.getDefault()));
			obj.put("otchestvo", ed_otchestvo.getText().toString()
					.toUpperCase(Locale.getDefault()));
			obj.put("about", ed_about.getText().toString());
			obj.put("specializacii", json_spec());
			obj.put("phone", A_First_PHONE);
			obj.put("ip_client", A_First_IP_CLIENT);
			obj.put("city", A_First_CITY);
			obj.put("type", A_First_TYPE);
			obj.put("code", A_First_CODE);
			obj.put("visible_or_not", VISIBLE_OR_NOT);
			obj.put("send_phone", SEND_PHONE);
			ADD_PROFIL_MASTER(obj.toString());
		} catch (JSONException | InterruptedException | ExecutionException
				| TimeoutException ex)
		{
		}
		db.close();
		helper.close();
	}
	//------------------------
	private String json_spec()
	{
		// Serialises the ten specialization slots from Pref as {"json_chk": [10 booleans],
		// "json_spec_cost": [10 strings], "json_spec_text": [10 strings]}, index 0 being slot 1.
		// restore_profil_from_server_answer reads this exact shape back by index, so the order and
		// the count of ten must stay in step.
		boolean bb;
		// спецификации
		JSONObject obj = new JSONObject();
		JSONArray json_chk = new JSONArray();
		JSONArray json_spec_cost = new JSONArray();
		JSONArray json_spec_text = new JSONArray();
		try
		{
			// боксы
			bb = Pref.getInstance(ctx).getCHK1();
			json_chk.put(bb);
			bb = Pref.getInstance(ctx).getCHK2();
			json_chk.put(bb);
			bb = Pref.getInstance(ctx).getCHK3();
			json_chk.put(bb);
			bb = Pref.getInstance(ctx).getCHK4();
			json_chk.put(bb);
			bb = Pref.getInstance(ctx).getCHK5();
			json_chk.put(bb);
			bb = Pref.getInstance(ctx).getCHK6();
			json_chk.put(bb);
			bb = Pref.getInstance(ctx).getCHK7();
			json_chk.put(bb);
			bb = Pref.getInstance(ctx).getCHK8();
			json_chk.put(bb);
			bb = Pref.getInstance(ctx).getCHK9();
			json_chk.put(bb);
			bb = Pref.getInstance(ctx).getCHK10();
			json_chk.put(bb);
			// стоимость услуг
			json_spec_cost.put(Pref.getInstance(ctx).getEd_spec_cost1());
			json_spec_cost.put(Pref.getInstance(ctx).getEd_spec_cost2());
			json_spec_cost.put(Pref.getInstance(ctx).getEd_spec_cost3());
			json_spec_cost.put(Pref.getInstance(ctx).getEd_spec_cost4());
			json_spec_cost.put(Pref.getInstance(ctx).getEd_spec_cost5());
			json_spec_cost.put(Pref.getInstance(ctx).getEd_spec_cost6());
			json_spec_cost.put(Pref.getInstance(ctx).getEd_spec_cost7());
			json_spec_cost.put(Pref.getInstance(ctx).getEd_spec_cost8());
			json_spec_cost.put(Pref.getInstance(ctx).getEd_spec_cost9());
			json_spec_cost.put(Pref.getInstance(ctx).getEd_spec_cost10());
			// описание услуг
			json_spec_text.put(Pref.getInstance(ctx).getEd_spec_text1());
			json_spec_text.put(Pref.getInstance(ctx).getEd_spec_text2());
			json_spec_text.put(Pref.getInstance(ctx).getEd_spec_text3());
			json_spec_text.put(Pref.getInstance(ctx).getEd_spec_text4());
			json_spec_text.put(Pref.getInstance(ctx).getEd_spec_text5());
			json_spec_text.put(Pref.getInstance(ctx).getEd_spec_text6());
			json_spec_text.put(Pref.getInstance(ctx).getEd_spec_text7());
			json_spec_text.put(Pref.getInstance(ctx).getEd_spec_text8());
			json_spec_text.put(Pref.getInstance(ctx).getEd_spec_text9());
			json_spec_text.put(Pref.getInstance(ctx).getEd_spec_text10());
			obj.put("json_chk", json_chk);
			obj.put("json_spec_cost", json_spec_cost);
			obj.put("json_spec_text", json_spec_text);
		} catch (JSONException ex)
		{
		}
		return obj.toString();
	}
	//---------------------------------------------------------------------------------------
	// вывод в фото профиля и паспорта данные с БД
	private void load_photo_from_bd()
	{
		// Reads the first MASTER_Profil row; without a row every value stays an empty string.
		// Photo columns hold file paths written by save_to_local_bd, and an empty or NULL path
		// shows the placeholder. The text columns fill both the edit fields and the str_* baseline
		// of the change test.
		String photo_master = "";
		String photo_pasport_path = "";
		String photo_work1 = "";
		String photo_work2 = "";
		String photo_work3 = "";
		String photo_work4 = "";
		String photo_work5 = "";
		Bitmap img;
		DBHelper helper = new DBHelper(Master_Profil.this);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.rawQuery("select * from MASTER_Profil", null);
		if (c != null)
		{
			// устанавливаем курсор на первую запись
			if (c.moveToFirst())
			{
				// фото профиля
				photo_master = c.getString(c
						.getColumnIndexOrThrow("photo_master"));
				// фото паспорта
				photo_pasport_path = c.getString(c
						.getColumnIndexOrThrow("photo_pasport"));
				// фото работ мастера
				photo_work1 = c.getString(c
						.getColumnIndexOrThrow("photo_work1"));
				photo_work2 = c.getString(c
						.getColumnIndexOrThrow("photo_work2"));
				photo_work3 = c.getString(c
						.getColumnIndexOrThrow("photo_work3"));
				photo_work4 = c.getString(c
						.getColumnIndexOrThrow("photo_work4"));
				photo_work5 = c.getString(c
						.getColumnIndexOrThrow("photo_work5"));
				// фамилия
				str_surname = c.getString(c.getColumnIndexOrThrow("surname"));
				// имя
				str_name = c.getString(c.getColumnIndexOrThrow("name"));
				// отчество
				str_otchestvo = c.getString(c
						.getColumnIndexOrThrow("otchestvo"));
				// о себе
				str_about = c.getString(c.getColumnIndexOrThrow("about"));
			}
			// закрываем курсор
			c.close();
		}
		if (photo_master != null && !photo_master.isEmpty())
		{
			// BitmapFactory.decodeFile returns null when the file is missing or can't be decoded,
			// for example after delTOfile removed it.
			img = BitmapFactory.decodeFile(photo_master);
			photo_profil.setImageBitmap(img);
		} else
			photo_profil.setImageResource(R.drawable.no_photo);
		if (photo_pasport_path != null && !photo_pasport_path.isEmpty())
		{
			img = BitmapFactory.decodeFile(photo_pasport_path);
			photo_pasport.setImageBitmap(img);
		} else
			photo_pasport.setImageResource(R.drawable.no_photo1);
		if (photo_work1 != null && !photo_work1.isEmpty())
		{
			img = BitmapFactory.decodeFile(photo_work1);
			img_work1.setImageBitmap(img);
		} else
			img_work1.setImageResource(R.drawable.no_photo1);
		if (photo_work2 != null && !photo_work2.isEmpty())
		{
			img = BitmapFactory.decodeFile(photo_work2);
			img_work2.setImageBitmap(img);
		} else
			img_work2.setImageResource(R.drawable.no_photo1);
		if (photo_work3 != null && !photo_work3.isEmpty())
		{
			img = BitmapFactory.decodeFile(photo_work3);
			img_work3.setImageBitmap(img);
		} else
			img_work3.setImageResource(R.drawable.no_photo1);
		if (photo_work4 != null && !photo_work4.isEmpty())
		{
			img = BitmapFactory.decodeFile(photo_work4);
			img_work4.setImageBitmap(img);
		} else
			img_work4.setImageResource(R.drawable.no_photo1);
		if (photo_work5 != null && !photo_work5.isEmpty())
		{
			img = BitmapFactory.decodeFile(photo_work5);
			img_work5.setImageBitmap(img);
		} else
			img_work5.setImageResource(R.drawable.no_photo1);
		ed_surname.setText(str_surname);
		ed_name.setText(str_name);
		ed_otchestvo.setText(str_otchestvo);
		ed_about.setText(str_about);
		db.close();
		helper.close();
	}
	//---------------------------------------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// окно сохранения изменений профиля
		if (id == 3)
		{
			// Dialog 3 offers No, Cancel and Yes for unsaved edits, and its buttons are handled in
			// onClick. Building it sets exit_save, which is why each use ends with removeDialog:
			// the next showDialog(3) runs this code again.
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater.inflate(R.layout.dialog_custom_msg1,
					null);
			img_dialog1 = (ImageView) dialogView.findViewById(R.id.img_dialog1);
			img_dialog1.setImageResource(R.drawable.small_client);
			dialog_btn_back1 = (Button) dialogView
					.findViewById(R.id.dialog_btn_back1);
			dialog_btn_back1.setOnClickListener(this);
			dialog_btn_back1.setText("Нет");
			dialog_btn_cansel1 = (Button) dialogView
					.findViewById(R.id.dialog_btn_cansel1);
			dialog_btn_cansel1.setOnClickListener(this);
			dialog_btn_cansel1.setText("Отмена");
			dialog_btn_agree1 = (Button) dialogView
					.findViewById(R.id.dialog_btn_agree1);
			dialog_btn_agree1.setOnClickListener(this);
			dialog_btn_agree1.setText("Да");
			tv_dialog_title1 = (TextView) dialogView
					.findViewById(R.id.tv_dialog_title1);
			tv_dialog_title1.setText("Внимание!");
			tv_dialog_text1 = (TextView) dialogView
					.findViewById(R.id.tv_dialog_text1);
			tv_dialog_text1
					.setText("Желаете сохранить изменения в своем Профиле?");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(dialogView);
			builder.setCancelable(false);
			exit_save = 1;
			return builder.create();
		}
		// если пользователь нажал удалить, удаляем мастером и на сервере
		else if (id == 5)
		{
			// Each button path of dialogs 5 and 32 ends with removeDialog and neither dialog is
			// cancelable, so every showDialog rebuilds the dialog here and refreshes FLAG_DLG.
			FLAG_DLG = 5;
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater
					.inflate(R.layout.dialog_custom_msg, null);
			img_dialog = (ImageView) dialogView.findViewById(R.id.img_dialog);
			img_dialog.setImageResource(R.drawable.small_client);
			dialog_btn_cansel = (Button) dialogView
					.findViewById(R.id.dialog_btn_cansel);
			dialog_btn_cansel.setOnClickListener(this);
			dialog_btn_cansel.setText("Отмена");
			dialog_btn_next = (Button) dialogView
					.findViewById(R.id.dialog_btn_next);
			dialog_btn_next.setOnClickListener(this);
			dialog_btn_next.setText("Да");
			tv_dialog_title = (TextView) dialogView
					.findViewById(R.id.tv_dialog_title);
			tv_dialog_title.setText("Внимание!");
			tv_dialog_text = (TextView) dialogView
					.findViewById(R.id.tv_dialog_text);
			tv_dialog_text.setText("Вы уверены, что хотите удалить свой профиль?");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(dialogView);
			builder.setCancelable(false);
			return builder.create();
		} else if (id == 32)
		{
			// Dialog 32 reuses the layout of dialog 5 with restore wording; its load button calls
			// GET_PROFIL_FROM_SERVER.
			FLAG_DLG = 32;
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater
					.inflate(R.layout.dialog_custom_msg, null);
			img_dialog = (ImageView) dialogView.findViewById(R.id.img_dialog);
			img_dialog.setImageResource(R.drawable.small_client);
			dialog_btn_cansel = (Button) dialogView
					.findViewById(R.id.dialog_btn_cansel);
			dialog_btn_cansel.setOnClickListener(this);
			dialog_btn_cansel.setText("Нет, не надо");
			dialog_btn_next = (Button) dialogView
					.findViewById(R.id.dialog_btn_next);
			dialog_btn_next.setOnClickListener(this);
			dialog_btn_next.setText("Загрузить");
			tv_dialog_title = (TextView) dialogView
					.findViewById(R.id.tv_dialog_title);
			tv_dialog_title.setText("Внимание!");
			tv_dialog_text = (TextView) dialogView
					.findViewById(R.id.tv_dialog_text);
			tv_dialog_text
					.setText("На сервере имеется копия Вашего профиля, созданного ранее.\nЖелаете его загрузить?");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(dialogView);
			builder.setCancelable(false);
			return builder.create();
		} else
		{
			return super.onCreateDialog(id);
		}
	}
	// отправка профиля мастера на сервер
	private void ADD_PROFIL_MASTER(String str_myJson) throws InterruptedException,
			ExecutionException, TimeoutException
	{
		// execute returns at once; the reply arrives later through MyClientTask.onPostExecute,
		// which also hides the progress bar.
		new MyClientTask(A_First_IP_SERVER, PORT_SERVER, str_myJson).execute();
		progress_add_profil.setVisibility(View.VISIBLE);
	}
	/**
	 * One request, one reply: the JSON is sent with writeUTF on a fresh socket and a single
	 * readUTF reply is awaited. writeUTF prefixes a 2-byte length, so one string is limited to
	 * 65535 encoded bytes; photos, which can be larger, go through MyClientTaskf in chunks.
	 */
	public class MyClientTask extends AsyncTask<Void, Void, String> {
		String dstAddress;
		int dstPort;
		String response = "";
		String msgToServer;

		MyClientTask(String addr, int port, String msgTo) {
			dstAddress = addr;
			dstPort = port;
			response = "";
			msgToServer = msgTo;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			Socket socket = null;
			DataOutputStream dataOutputStream = null;
			DataInputStream dataInputStream = null;
			try {
				socket = new Socket(dstAddress, dstPort);
				dataOutputStream = new DataOutputStream(socket.getOutputStream());
				dataInputStream = new DataInputStream(socket.getInputStream());
				// отсылаем данные
				if (msgToServer != null) {
					dataOutputStream.writeUTF(msgToServer);
					dataOutputStream.flush();
				}
				// получаем данные с сервера
				response = dataInputStream.readUTF();
			} catch (UnknownHostException e) {

			} catch (IOException e) {
				// увеличиваем значение повтора запроса
				try {
					// On an I/O error the task waits 2 seconds, cancels itself so that
					// onPostExecute is skipped, and retries by calling save_to_local_bd, which
					// rewrites the local row and starts a new MyClientTask. As repeat is reset
					// only in onPostExecute, failures add up: starting from 0, six failures retry
					// and the seventh opens No_Connection with the unsent message.
					if (repeat <= 5) {
						repeat++;
						// ждем 2 секунды для следующей попытки
						try {
							TimeUnit.MILLISECONDS.sleep(2000);
						} catch (InterruptedException ie) {
						}
						cancel(true);
						save_to_local_bd();
					} else {// иначе посылаем ему сообщение СвязьНеУстановлена
						Intent intent = new Intent(Master_Profil.this,
								No_Connection.class);
						intent.putExtra("name_page",
								"Master_Profil->ADD_PROFIL_MASTER(String str_myJson)");
						intent.putExtra("msgToServer", msgToServer);
						startActivity(intent);
					}
				} catch (Exception ex) {
					cancel(true);
					Intent intent = new Intent(Master_Profil.this,
							No_Connection.class);
					intent.putExtra("name_page",
							"Master_Profil->ADD_PROFIL_MASTER(String str_myJson)");
					intent.putExtra("msgToServer", msgToServer);
					startActivity(intent);
				}
			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
				if (dataOutputStream != null) {
					try {
						dataOutputStream.close();
					} catch (IOException e) {
					}
				}
				if (dataInputStream != null) {
					try {
						dataInputStream.close();
					} catch (IOException e) {
					}
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread after a completed task. An empty reply, as after an unknown
			// host, fails to parse in answer, so only its exit_save check can act.
			progress_add_profil.setVisibility(View.INVISIBLE);
			answer(response);
			// чистим счтечик повторов соединения с сервером
			repeat = 0;
		}
	}

	/**
	 * Photo upload: the JSON header goes first, without the photo but with a parts count, then the
	 * Base64 photo follows as writeUTF strings of at most 5000 characters, then one reply is read.
	 */
	public class MyClientTaskf extends AsyncTask<Void, Void, String> {
		String dstAddress;
		int dstPort;
		String response = "";
		String msgToServer;

		MyClientTaskf(String addr, int port, String msgTo) {
			dstAddress = addr;
			dstPort = port;
			response = "";
			msgToServer = msgTo;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			Socket socket = null;
			DataOutputStream dataOutputStream = null;
			DataInputStream dataInputStream = null;
			try {
				socket = new Socket(dstAddress, dstPort);
				dataOutputStream = new DataOutputStream(socket.getOutputStream());
				dataInputStream = new DataInputStream(socket.getInputStream());
				// отсылаем данные
				if (msgToServer != null) {
					try {
						JSONObject jsonObject = new JSONObject(msgToServer);
						String photo = jsonObject.getString("photo");
						ArrayList<String> photo_parts = new ArrayList<String>();
						// parts is the length divided by 5000, at least 1 for a non-empty photo
						// and 0 for an empty one; the loop then writes parts + 1 strings, the last
						// possibly empty. Example: 12000 characters give parts 2 and chunks
						// 0-5000, 5000-10000 and 10000-12000; 3000 give parts 1 and chunks of 3000
						// and 0 characters. RESTORE_PROFIL reads with the same count-plus-one
						// rule.
						int parts = photo.isEmpty() ? 0 : Math.max(1, photo.length() / 5000);
						jsonObject.remove("photo");
						jsonObject.put("parts", parts);
						dataOutputStream.writeUTF(jsonObject.toString());
						dataOutputStream.flush();
						if (parts != 0) {
							for (int y = 0; y < parts + 1; y++) {
								int end_line = (y + 1) * 5000;
								// Math.min keeps the start index inside the string when y * 5000
								// passes the length, which makes the last chunk empty instead of
								// throwing.
								String s1 = end_line < photo.length() ? photo
										.substring(y * 5000, end_line) : photo
										.substring(Math.min(y * 5000, photo.length()), photo.length());
								photo_parts.add(s1);
							}
							// отсылаем
							for (int t = 0; t < photo_parts.size(); t++) {
								dataOutputStream.writeUTF(photo_parts.get(t));
								dataOutputStream.flush();
							}
						}
					} catch (JSONException e) {
					}
				}
				// получаем данные с сервера
				response = dataInputStream.readUTF();
			} catch (UnknownHostException e) {

			} catch (IOException e) {
				// увеличиваем значение повтора запроса
				try {
					// The retry resends foto_type and foto_strBase64, the fields of the most
					// recent pick, rather than this task's msgToServer; the counting over repeat
					// is the same as in MyClientTask.
					if (repeat <= 5) {
						repeat++;
						// ждем 2 секунды для следующей попытки
						try {
							TimeUnit.MILLISECONDS.sleep(2000);
						} catch (InterruptedException ie) {
						}
						cancel(true);
						SEND_PHOTO_TO_SERVER(foto_type, foto_strBase64);
					} else {// иначе посылаем ему сообщение СвязьНеУстановлена
						Intent intent = new Intent(Master_Profil.this,
								No_Connection.class);
						intent.putExtra("name_page",
								"Master_Profil->SEND_PHOTO_TO_SERVER(String str_myJson)");
						intent.putExtra("msgToServer", msgToServer);
						startActivity(intent);
					}
				} catch (Exception ex) {
					cancel(true);
					Intent intent = new Intent(Master_Profil.this,
							No_Connection.class);
					intent.putExtra("name_page",
							"Master_Profil->SEND_PHOTO_TO_SERVER(String str_myJson)");
					intent.putExtra("msgToServer", msgToServer);
					startActivity(intent);
				}
			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
				if (dataOutputStream != null) {
					try {
						dataOutputStream.close();
					} catch (IOException e) {
					}
				}
				if (dataInputStream != null) {
					try {
						dataInputStream.close();
					} catch (IOException e) {
					}
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progress_add_profil.setVisibility(View.INVISIBLE);
			answer(response);
			// чистим счтечик повторов соединения с сервером
			repeat = 0;
		}
	}
	// ------------------------------------------
	public class RESTORE_PROFIL extends AsyncTask<Void, JSONObject, String> {
		String dstAddress;
		int dstPort;
		String response = "";
		String msgToServer;
		String res_text = "";

		RESTORE_PROFIL(String addr, int port, String msgTo) {
			dstAddress = addr;
			dstPort = port;
			response = "";
			msgToServer = msgTo;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			Socket socket = null;
			DataOutputStream dataOutputStream = null;
			DataInputStream dataInputStream = null;
			try {
				socket = new Socket(dstAddress, dstPort);
				dataOutputStream = new DataOutputStream(socket.getOutputStream());
				dataInputStream = new DataInputStream(socket.getInputStream());
				// отсылаем данные
				if (msgToServer != null) {
					dataOutputStream.writeUTF(msgToServer);
					dataOutputStream.flush();
				}
				response = dataInputStream.readUTF();
				// если что-то пришло
				if (response != null) {
					try {
						res_text = response;
						JSONArray jar = new JSONObject(response).getJSONArray("list_id");
						ArrayList<Integer> list = new ArrayList<Integer>();
						// Example: list_id [1,0,1,0,0,0,0] yields slots 0 and 2, so two photo
						// blocks follow in that order, the avatar and then the first work photo.
						for (int i = 0; i < jar.length(); i++) {
							int g = jar.getInt(i);
							if (g == 1) {
								list.add(i);
							}
						}
						if (list.size() != 0) {
							// получаем строки
							for (int i = 0; i < list.size(); i++) {
								String s = dataInputStream.readUTF();
								int length = 0;
								// An empty count string leaves length 0, so no chunk lines are
								// read and the slot is published with an empty photo.
								if (!s.isEmpty()) {
									// количество частей фото
									length = Integer.parseInt(s);
								}
								StringBuilder sb = new StringBuilder();
								if (length != 0) {
									// получаем строки
									for (int y = 0; y < length + 1; y++) {
										// читаем строку пришедшую от сервера
										String line = dataInputStream
												.readUTF();
										sb.append(line);
									}
								}
								JSONObject obj = new JSONObject();
								obj.put("i", list.get(i));
								obj.put("photo", sb.toString());
								publishProgress(obj);
							}
						}
						list.clear();
					} catch (Exception e) {
					}
				}
			} catch (UnknownHostException e) {

			} catch (IOException e) {
				// увеличиваем значение повтора запроса
				try {
					if (repeat <= 5) {
						repeat++;
						// ждем 2 секунды для следующей попытки
						try {
							TimeUnit.MILLISECONDS.sleep(2000);
						} catch (InterruptedException ie) {
						}
						cancel(true);
						// The retry runs GET_PROFIL_FROM_SERVER again, with a new task and the
						// same counting over repeat.
						GET_PROFIL_FROM_SERVER();
					} else {// иначе посылаем ему сообщение СвязьНеУстановлена
						Intent intent = new Intent(Master_Profil.this,
								No_Connection.class);
						intent.putExtra("name_page",
								"Master_Profil->restore_profil_from_server(String str_myJson)");
						intent.putExtra("msgToServer", msgToServer);
						startActivity(intent);
					}
				} catch (Exception ex) {
					cancel(true);
					Intent intent = new Intent(Master_Profil.this,
							No_Connection.class);
					intent.putExtra("name_page",
							"Master_Profil->restore_profil_from_server(String str_myJson)");
					intent.putExtra("msgToServer", msgToServer);
					startActivity(intent);
				}
			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
				if (dataOutputStream != null) {
					try {
						dataOutputStream.close();
					} catch (IOException e) {
					}
				}
				if (dataInputStream != null) {
					try {
						dataInputStream.close();
					} catch (IOException e) {
					}
				}
			}
			return res_text;
		}
		@Override
		protected void onProgressUpdate(JSONObject... values) {
			// Runs on the UI thread for each received photo. position follows list_id: 0 avatar, 1
			// passport, 2 to 6 work photos 1 to 5; each shows the bitmap, writes the file and sets
			// its flag to 1 so that the next save stores the path.
			super.onProgressUpdate(values);
			// вывод полученного фото и запись его в файл
			try {
				String photo = values[0].getString("photo");
				int position = values[0].getInt("i");
				byte[] bytes_ = Base64.decode(photo, Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes_, 0,
						bytes_.length);
				// для файла
				String strBase64 = Base64.encodeToString(bytes_, Base64.DEFAULT);
				if (position == 0) {
					photo_profil.setImageBitmap(bitmap);
					// заносим все байты строки в файл
					saveTOfile(path_avatar, strBase64);
					flag_avatar = 1;
				}
				if (position == 1) {
					photo_pasport.setImageBitmap(bitmap);
					// заносим все байты строки в файл
					saveTOfile(path_pasport, strBase64);
					flag_pasport = 1;
				}
				if (position == 2) {
					img_work1.setImageBitmap(bitmap);
					// заносим все байты строки в файл
					saveTOfile(path_work1, strBase64);
					flag_work1 = 1;
				}
				if (position == 3) {
					img_work2.setImageBitmap(bitmap);
					// заносим все байты строки в файл
					saveTOfile(path_work2, strBase64);
					flag_work2 = 1;
				}
				if (position == 4) {
					img_work3.setImageBitmap(bitmap);
					// заносим все байты строки в файл
					saveTOfile(path_work3, strBase64);
					flag_work3 = 1;
				}
				if (position == 5) {
					img_work4.setImageBitmap(bitmap);
					// заносим все байты строки в файл
					saveTOfile(path_work4, strBase64);
					flag_work4 = 1;
				}
				if (position == 6) {
					img_work5.setImageBitmap(bitmap);
					// заносим все байты строки в файл
					saveTOfile(path_work5, strBase64);
					flag_work5 = 1;
				}
			} catch (JSONException e) {
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// res_text is the first reply string, or empty when the connection failed before it
			// arrived.
			restore_profil_from_server_answer(res_text);
			// чистим счтечик повторов соединения с сервером
			repeat = 0;
			progress_add_profil.setVisibility(View.INVISIBLE);
		}
	}
	// -----------------------------------------------------------------------------------------
	public class DelProfilFromServer extends AsyncTask<Void, Void, String> {
		String dstAddress;
		int dstPort;
		String response = "";
		String msgToServer;

		DelProfilFromServer(String addr, int port, String msgTo) {
			dstAddress = addr;
			dstPort = port;
			response = "";
			msgToServer = msgTo;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			Socket socket = null;
			DataOutputStream dataOutputStream = null;
			DataInputStream dataInputStream = null;
			try {
				socket = new Socket(dstAddress, dstPort);
				dataOutputStream = new DataOutputStream(socket.getOutputStream());
				dataInputStream = new DataInputStream(socket.getInputStream());
				// отсылаем данные
				if (msgToServer != null) {
					dataOutputStream.writeUTF(msgToServer);
					dataOutputStream.flush();
				}
				// получаем данные с сервера
				response = dataInputStream.readUTF();
			} catch (UnknownHostException e) {

			} catch (IOException e) {
				// увеличиваем значение повтора запроса
				try {
					if (repeat <= 5) {
						repeat++;
						// ждем 2 секунды для следующей попытки
						try {
							TimeUnit.MILLISECONDS.sleep(2000);
						} catch (InterruptedException ie) {
						}
						cancel(true);
						btn_del_profil();
					} else {// иначе посылаем ему сообщение СвязьНеУстановлена
						Intent intent = new Intent(Master_Profil.this,
								No_Connection.class);
						intent.putExtra("name_page",
								"Master_Profil->btn_del_profil(String str_myJson)");
						intent.putExtra("msgToServer", msgToServer);
						startActivity(intent);
					}
				} catch (Exception ex) {
					cancel(true);
					Intent intent = new Intent(Master_Profil.this,
							No_Connection.class);
					intent.putExtra("name_page",
							"Master_Profil->btn_del_profil(String str_myJson)");
					intent.putExtra("msgToServer", msgToServer);
					startActivity(intent);
				}
			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
				if (dataOutputStream != null) {
					try {
						dataOutputStream.close();
					} catch (IOException e) {
					}
				}
				if (dataInputStream != null) {
					try {
						dataInputStream.close();
					} catch (IOException e) {
					}
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// answer handles Del_Profil_Ok by closing the screen; other replies only toast.
			answer(response);
			// чистим счтечик повторов соединения с сервером
			repeat = 0;
		}
	}

	// ----------------------------------------------------------------------------
	public void answer(String str_myJson) {
		// получаем сообщение и вызываем метод определения операции и
		// перезаписи присылаемых данных
		try {
			// Dispatches on the reply's msg field. Create, Welcome and Comeback store the reply's
			// message as a local notice and construct NetReceiveMSG, Welcome_new only constructs
			// NetReceiveMSG, Photo_saved and Photo_deleted only toast, and Del_Profil_Ok finishes
			// the activity. Replies that don't parse or lack msg are ignored.
			JSONObject jObject = new JSONObject(str_myJson);
			String msg = jObject.getString("msg");
			if (msg.equals("Create")) {
				CustomToast.makeText(Master_Profil.this,
						"Профиль успешно сохранен!", Toast.LENGTH_SHORT, "information").show();
				//добавляем данные для последующих загрузок уведомлений с сервера
				ADD_NEW_MESSAGE_TO_BD_MASTER(jObject.getString("message"));
				try {
					TimeUnit.MILLISECONDS.sleep(200);
				} catch (InterruptedException e) {
				}
				// The 200 ms sleep runs on the UI thread, after the notice has been written to the
				// database.
				new NetReceiveMSG(getApplicationContext(), null);
			}
			if (msg.equals("Welcome")) {
				ADD_NEW_MESSAGE_TO_BD_MASTER(jObject.getString("message"));
				CustomToast.makeText(Master_Profil.this,
						"Профиль успешно сохранен", Toast.LENGTH_SHORT, "information").show();
				try {
					TimeUnit.MILLISECONDS.sleep(200);
				} catch (InterruptedException e) {
				}
				new NetReceiveMSG(getApplicationContext(), null);
			}
			if (msg.equals("Photo_saved")) {
				CustomToast.makeText(Master_Profil.this, "Фото загружено", Toast.LENGTH_SHORT,
						"information").show();
			}
			if (msg.equals("Photo_deleted")) {
				CustomToast.makeText(Master_Profil.this, "Фото удалено", Toast.LENGTH_SHORT,
						"information").show();
			}
			if (msg.equals("Welcome_new")) {
				CustomToast.makeText(Master_Profil.this,
						"Профиль успешно сохранен", Toast.LENGTH_SHORT, "information").show();
				try {
					TimeUnit.MILLISECONDS.sleep(200);
				} catch (InterruptedException e) {
				}
				new NetReceiveMSG(getApplicationContext(), null);
			}
			if (msg.equals("Comeback")) {
				ADD_NEW_MESSAGE_TO_BD_MASTER(jObject.getString("message"));
				CustomToast.makeText(Master_Profil.this,
						"Профиль успешно сохранен", Toast.LENGTH_SHORT, "information").show();
				try {
					TimeUnit.MILLISECONDS.sleep(200);
				} catch (InterruptedException e) {
				}
				new NetReceiveMSG(getApplicationContext(), null);
			}
			if (msg.equals("Del_Profil_Ok")) {
				CustomToast.makeText(Master_Profil.this,
						"Профиль успешно Удален", Toast.LENGTH_SHORT, "information").show();
				finish();
				try {
					new YandexAdRewarded(Master_Profil.this);
				} catch (Exception ex) {
				}
			}
		} catch (JSONException e) {
		}
		//если пользователь нажал закончить выолнение Activity после сохранения Профиля
		if(exit_save==1)
		{
			// Checked after every reply, parsed or not, so after Yes in dialog 3 the first reply
			// of any task closes the screen.
			finish();
		}
	}

	// ---------------------------------------------------------------------------
	private void ADD_NEW_MESSAGE_TO_BD_MASTER(String message)
	{
		// Inserts a server message into MASTER_Message as unread (flag 1), titled as a welcome
		// when the table was empty and as a profile update otherwise, and stamped with the current
		// time as dd.MM.yyyy HH:mm. Then it stores the unread count in Pref and posts a
		// notification.
		int count_msg = 0;
		DBHelper helper = new DBHelper(this);
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
		} catch(SQLiteException ex) {
			db = helper.getReadableDatabase();
		}
		ContentValues cv = new ContentValues();
		Date date = new Date();
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
		String date_ = dateFormatter.format(date);
		// если это первый старт и запись в БД нет, тогда добавляем Заголовок
		// Добро пожаловать! иначе добавляем Ваш профиль успешно обновлен
		String c = "select count(*) as count_ from MASTER_Message;";
		Cursor cursor1 = db.rawQuery(c, null);
		if (cursor1 != null) {
			if (cursor1.moveToFirst()) {
				count_msg = cursor1.getInt(cursor1.getColumnIndexOrThrow("count_"));
			}
			cursor1.close();
		}
		if (count_msg == 0) {
			c = "Добро пожаловать!";
		} else {
			c = "Ваш профиль успешно обновлен!";
		}
		// count_msg is reused for the unread count below, so it is cleared first; if the count
		// query returns no row, 0 is stored.
		count_msg = 0;
		cv.put("date", date_);
		cv.put("msg_title", c);
		// текст сообщения
		cv.put("message", message);
		// значение статуса сообщения [прочитано пользователем]
		// [0-прочитано, 1-не прочитано]
		cv.put("flag", 1);
		db.beginTransaction();
		db.insert("MASTER_Message", null, cv);
		db.setTransactionSuccessful();
		db.endTransaction();
		// если происходит добавление нового сообщения посылаем Notify на экран
		// проверяем количество не прочитанных сообщений
		String cc = "select count(k.flag) as count_ from MASTER_Message as k where k.flag=? ;";
		Cursor cursor = db.rawQuery(cc,
				new String[] { Integer.toString(1) });
		if (cursor != null) {
			// устанавливаем курсор на первую запись
			if (cursor.moveToFirst()) {
				count_msg = cursor.getInt(cursor.getColumnIndexOrThrow("count_"));
			}
			// закрываем курсор
			cursor.close();
		}
		Pref.getInstance(ctx).setCount_msg(count_msg);
		// Нотификацию
		NEW_MSG_NOTIFY();
		db.close();
		helper.close();
	}
	// -------------------------------------------------
	private void NEW_MSG_NOTIFY()
	{
		// Posts a notification that opens A_First with title and text extras. From Android 12 (API
		// level 31, S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
		// there.
		String title = "Муж на час";
		String msg = "Ваш профиль успешно обновлен!";
		Intent intent = new Intent(this, A_First.class);
		// Отправляем в намерение данные из экрана
		intent.putExtra("title", title);
		intent.putExtra("text", msg);
		// Возвращает объект, отложенное намерение.
		PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// строим уведомление
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.small_client)
				.setTicker(title)
				// текст всплывающей подсказки
				.setContentTitle(title)
				// заголовок уведомления
				.setContentText(msg)
				// описание уведомления
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		// если звук
		int SOUND_MSG = Pref.getInstance(ctx).getSOUND_MSG();
		// SOUND_MSG 0 calls setDefaults(0) and 1 removes the sound; other values change nothing
		// here.
		if (SOUND_MSG == 0) { // сбрасываем настройки по умолчанию
			builder.setDefaults(0);
		} else if (SOUND_MSG == 1) { // звука нет
			builder.setSound(null);
		}
		// отправляем уведомление
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id -1 makes each new notice replace the previous one instead of adding
		// another.
		int NOTIFY_ID = -1;
		notificationManager.notify(NOTIFY_ID, builder.build());
	}
	// ----------------
	// ****************************************************************************************
	public File getMuzhStorageDir(Context context, String name)
	{
		// папка с указанным именем в каталоге файлов приложения
		File file = new File(
				context.getExternalFilesDir(null),
				name);

		// Folder under the app-specific external files directory; mkdirs also creates any missing
		// parent folders.
		if (!file.exists())
		{
			file.mkdirs();
		}
		return file;
	}
	// ------------------------
	public void saveTOfile(String path_, String foto_back)
	{
		// Decodes the Base64 text and overwrites the file at path_ with the bytes; I/O errors are
		// swallowed, and the finally block closes the stream if the write threw before close.
		FileOutputStream os = null;
		File file = new File(path_);
		try {
			// переводим строку в массив байт
			byte[] buff = Base64.decode(foto_back, Base64.DEFAULT);
			// запись байт в файл
			os = new FileOutputStream(file);
			os.write(buff);
			os.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}
	public void delTOfile(String path_)
	{
		// Nothing happens when the file doesn't exist.
		File file = new File(path_);
		if (file.exists())
			file.delete();
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
	                              int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
	@Override
	public void afterTextChanged(Editable s)
	{
		// The watcher is added only to the about field, and the check keeps the counter tied to
		// it. Example: 57 characters show 57/200.
		if (ed_about.getEditableText() == s)
		{
			tv_01_profil.setText(ed_about.length()+"/"+maxLengthEdit);
		}
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Every checked or unchecked event marks the form changed, but only a checked event writes
		// a setting: visibility on stores 0 and off stores 1, phone on stores 1 and off stores 0.
		// The values reach Pref and the server only in save_to_local_bd.
		flag = 1;
		if (buttonView.getId() == R.id.r_visible_on)
		{
			if (buttonView.isChecked())
			{
				VISIBLE_OR_NOT = 0;
				r_visible_on.setTextColor(0xFFFFFFFF);
			} else
				r_visible_on.setTextColor(0xFF000000);
		}
		if (buttonView.getId() == R.id.r_visible_off)
		{
			if (buttonView.isChecked())
			{
				VISIBLE_OR_NOT = 1;
				r_visible_off.setTextColor(0xFFFFFFFF);
			} else
				r_visible_off.setTextColor(0xFF000000);
		}
		if (buttonView.getId() == R.id.r_send_phone_on)
		{
			if (buttonView.isChecked())
			{
				SEND_PHONE  = 1;
				r_send_phone_on.setTextColor(0xFFFFFFFF);
			} else
				r_send_phone_on.setTextColor(0xFF000000);
		}
		if (buttonView.getId() == R.id.r_send_phone_off)
		{
			if (buttonView.isChecked())
			{
				SEND_PHONE  = 0;
				r_send_phone_off.setTextColor(0xFFFFFFFF);
			} else
				r_send_phone_off.setTextColor(0xFF000000);
		}
	}
	//------------------------
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Returning false lets each EditText handle every key as usual.
		return false;
	}
	//------------------------------------------------------------------------
	private void GET_PROFIL_FROM_SERVER()
	{
		// Sends restore_profil with the phone and id_REG to PORT_SERVER1 and shows the progress
		// bar, which RESTORE_PROFIL hides in onPostExecute.
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("command", "restore_profil");
			obj.put("phone", A_First_PHONE);
			obj.put("id_REG", A_First_id_REG);
			new RESTORE_PROFIL(A_First_IP_SERVER, PORT_SERVER1, obj.toString())
					.execute();
			progress_add_profil.setVisibility(View.VISIBLE);
		} catch (JSONException e)
		{
		}
	}
	// ------------------------
	// добавляем полученные списки и осуществляем загрузку фото
	public void restore_profil_from_server_answer(String response) {
		// Applies the text part of a restore reply: block status, names, about text and the ten
		// specialization slots in the json_spec shape. flag is set so that leaving the screen asks
		// to save the restored data locally and to the server; until then it lives only in the
		// form and in Pref.
		int block_unblock_;
		String surname;
		boolean b;
		if (response != null) {
			// Replies of two characters or fewer, such as {} or an empty string, count as a failed
			// restore.
			if (response.length() > 2) {
				try {
					JSONObject jObject = new JSONObject(response);
					surname = jObject.getString("surname");
					String name = jObject.getString("name");
					String otchestvo = jObject.getString("otchestvo");
					String about = jObject.getString("about");
					String specializacii = jObject.getString("specializacii");
					// ПРОВЕРКА АКТИВЕН ЗАБАНЕН
					block_unblock_ = jObject.getInt("block_unblock");
					Pref.getInstance(ctx).setBlock_unblock(block_unblock_);
					// Status is stored in Pref and shown with the same mapping as in onCreate.
					if(block_unblock_==-1) tv_status_master.setText("Неопределен");
		    		if(block_unblock_==1) tv_status_master.setText("Заблокирован");
		    		if(block_unblock_==0) tv_status_master.setText("Активен");				
					ed_surname.setText(surname);
					ed_name.setText(name);
					ed_otchestvo.setText(otchestvo);
					ed_about.setText(about);
					JSONObject json_obj_spec = new JSONObject(specializacii);
					JSONArray json_chk = json_obj_spec.getJSONArray("json_chk");
					JSONArray json_spec_cost = json_obj_spec
							.getJSONArray("json_spec_cost");
					JSONArray json_spec_text = json_obj_spec
							.getJSONArray("json_spec_text");
					// боксы
					b = json_chk.getBoolean(0);
					// A missing array entry or a non-boolean value throws, and the catch below
					// then skips the remaining fields and the success toast; fields already set
					// stay set.
					if (b)
						Pref.getInstance(ctx).setCHK1(true);
					else
						Pref.getInstance(ctx).setCHK1(false);
					b = json_chk.getBoolean(1);
					if (b)
						Pref.getInstance(ctx).setCHK2(true);
					else
						Pref.getInstance(ctx).setCHK2(false);
					b = json_chk.getBoolean(2);
					if (b)
						Pref.getInstance(ctx).setCHK3(true);
					else
						Pref.getInstance(ctx).setCHK3(false);
					b = json_chk.getBoolean(3);
					if (b)
						Pref.getInstance(ctx).setCHK4(true);
					else
						Pref.getInstance(ctx).setCHK4(false);
					b = json_chk.getBoolean(4);
					if (b)
						Pref.getInstance(ctx).setCHK5(true);
					else
						Pref.getInstance(ctx).setCHK5(false);
					b = json_chk.getBoolean(5);
					if (b)
						Pref.getInstance(ctx).setCHK6(true);
					else
						Pref.getInstance(ctx).setCHK6(false);
					b = json_chk.getBoolean(6);
					if (b)
						Pref.getInstance(ctx).setCHK7(true);
					else
						Pref.getInstance(ctx).setCHK7(false);
					b = json_chk.getBoolean(7);
					if (b)
						Pref.getInstance(ctx).setCHK8(true);
					else
						Pref.getInstance(ctx).setCHK8(false);
					b = json_chk.getBoolean(8);
					if (b)
						Pref.getInstance(ctx).setCHK9(true);
					else
						Pref.getInstance(ctx).setCHK9(false);
					b = json_chk.getBoolean(9);
					if (b)
						Pref.getInstance(ctx).setCHK10(true);
					else
						Pref.getInstance(ctx).setCHK10(false);
					// стоимость услуг
					Pref.getInstance(ctx).setEd_spec_cost1(
							json_spec_cost.get(0).toString());
					Pref.getInstance(ctx).setEd_spec_cost2(
							json_spec_cost.get(1).toString());
					Pref.getInstance(ctx).setEd_spec_cost3(
							json_spec_cost.get(2).toString());
					Pref.getInstance(ctx).setEd_spec_cost4(
							json_spec_cost.get(3).toString());
					Pref.getInstance(ctx).setEd_spec_cost5(
							json_spec_cost.get(4).toString());
					Pref.getInstance(ctx).setEd_spec_cost6(
							json_spec_cost.get(5).toString());
					Pref.getInstance(ctx).setEd_spec_cost7(
							json_spec_cost.get(6).toString());
					Pref.getInstance(ctx).setEd_spec_cost8(
							json_spec_cost.get(7).toString());
					Pref.getInstance(ctx).setEd_spec_cost9(
							json_spec_cost.get(8).toString());
					Pref.getInstance(ctx).setEd_spec_cost10(
							json_spec_cost.get(9).toString());
					// описание услуг
					Pref.getInstance(ctx).setEd_spec_text1(
							json_spec_text.get(0).toString());
					Pref.getInstance(ctx).setEd_spec_text2(
							json_spec_text.get(1).toString());
					Pref.getInstance(ctx).setEd_spec_text3(
							json_spec_text.get(2).toString());
					Pref.getInstance(ctx).setEd_spec_text4(
							json_spec_text.get(3).toString());
					Pref.getInstance(ctx).setEd_spec_text5(
							json_spec_text.get(4).toString());
					Pref.getInstance(ctx).setEd_spec_text6(
							json_spec_text.get(5).toString());
					Pref.getInstance(ctx).setEd_spec_text7(
							json_spec_text.get(6).toString());
					Pref.getInstance(ctx).setEd_spec_text8(
							json_spec_text.get(7).toString());
					Pref.getInstance(ctx).setEd_spec_text9(
							json_spec_text.get(8).toString());
					Pref.getInstance(ctx).setEd_spec_text10(
							json_spec_text.get(9).toString());
					// Photos arrived earlier through onProgressUpdate, which runs before
					// onPostExecute calls this method, so this one flag also covers the restored
					// photos.
					flag=1;
					CustomToast.makeText(Master_Profil.this,
							"Профиль загружен", Toast.LENGTH_LONG, "information").show();
				} catch (Exception e)
				{
				}
			}
			else {
				CustomToast.makeText(Master_Profil.this,
						"Не удалось загрузить профиль", Toast.LENGTH_LONG, "error").show();
			}
		} else {
			CustomToast.makeText(Master_Profil.this,
					"Не удалось загрузить профиль", Toast.LENGTH_LONG, "error").show();
		}
	}
}// конец класс
