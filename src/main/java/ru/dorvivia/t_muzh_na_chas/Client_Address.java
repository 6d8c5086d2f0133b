/*
 * Collects a street address from the user and returns it to the calling activity as a result. The
 * city field is first filled from the stored "city" preference. Any non-empty city, street and
 * house passed in the intent then replace the field contents. Confirming with all three fields
 * filled sends back the joined address plus each part; otherwise an error toast is shown and the
 * screen stays open.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

public class Client_Address extends Activity implements View.OnClickListener{

	Intent intent;
	View view;
	Hide_KeyBoard hide;
	EditText ed_address_city, ed_address_street, ed_address_house;
	ImageView img_address_back,img_address_ok;
	String address_city = "", address_street = "", address_house = "";
	Context ctx;
	String A_First_CITY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_address);
		ctx = this;

		//Button
		img_address_back = (ImageView)findViewById(R.id.img_address_back);
		img_address_back.setOnClickListener(this);

		img_address_ok = (ImageView)findViewById(R.id.img_address_ok);
		img_address_ok.setOnClickListener(this);

		//EditText
		ed_address_city = (EditText)findViewById(R.id.ed_address_city);
		ed_address_street = (EditText)findViewById(R.id.ed_address_street);
		ed_address_house = (EditText)findViewById(R.id.ed_address_house);

		//CITY

		DBUse db_pref = new DBUse(ctx,"DB_PREF");
		// The stored city fills the field even when the caller passes no address at all.
		A_First_CITY = db_pref.DB_READ_PREF("city");

		ed_address_city.setText(A_First_CITY);

		//PUT DATA IF EXIST
		try {
			// A missing extra makes getStringExtra return null, so the equals call throws. The
			// empty catch then skips every remaining override, e.g. a missing street also leaves
			// the house field empty.
			intent = getIntent();
			address_city = intent.getStringExtra("address_city");
			address_street = intent.getStringExtra("address_street");
			address_house = intent.getStringExtra("address_house");
			if (!address_city.equals("")) {
				ed_address_city.setText(address_city);
			}
			if (!address_street.equals("")) {
				ed_address_street.setText(address_street);
			}
			if (!address_house.equals("")) {
				ed_address_house.setText(address_house);
			}
		}catch (Exception e) { }

		view = findViewById(R.id.lay_address);
		hide = new Hide_KeyBoard(getApplicationContext(),this,view);
	}

	@Override
	protected void onDestroy() {
		
		if(view!=null) {
			view =null;
		}
		if(hide!=null){
			hide=null;
		}

		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.img_address_back:
				finish();
				break;
			case R.id.img_address_ok:
				// Fields are only checked for emptiness, so a field holding just a space counts as
				// filled.
				if(!ed_address_city.getText().toString().isEmpty()
						&& !ed_address_street.getText().toString().isEmpty()
						&& !ed_address_house.getText().toString().isEmpty()) {
					// Parts are joined with comma and space, e.g. "Moscow", "Lenina" and "5" give
					// "Moscow, Lenina, 5". The separate parts go back under the same extra names
					// this screen reads when it starts.
					String address = ed_address_city.getText().toString() + ", "
							+ ed_address_street.getText().toString() + ", "
							+ ed_address_house.getText().toString();
					// This local intent shadows the field that holds the launching intent.
					Intent intent = new Intent();
					intent.putExtra("address", address);
					intent.putExtra("address_city", ed_address_city.getText().toString());
					intent.putExtra("address_street", ed_address_street.getText().toString());
					intent.putExtra("address_house", ed_address_house.getText().toString());

					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					CustomToast.makeText(Client_Address.this, "Проверьте введенные данные", Toast.LENGTH_SHORT, "error").show();
				}
				break;


		}
	}
}
