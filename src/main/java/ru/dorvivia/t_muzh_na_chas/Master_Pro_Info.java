/*
 * Lets the master choose a payment method and opens the matching screen. var_pay starts at 0;
 * checking button A sets it to 1, and Next then opens Master_PRO_status. Button B would set 2 and
 * open Master_Pro_GooglePay, but it is made invisible in onCreate, so it cannot be touched.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;

public class Master_Pro_Info extends Activity implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    RadioButton radio_btn_pro_info_A, radio_btn_pro_info_B;
    Button btn_pro_info_next;
    ImageView img_PRO_info_back;

    // 0 - не выбран
    // 1 - статус выбран
    // 2 - гугл выбран
    int var_pay = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.master_pro_info);

        radio_btn_pro_info_A = (RadioButton) findViewById(R.id.radio_btn_pro_info_A);
        radio_btn_pro_info_B = (RadioButton) findViewById(R.id.radio_btn_pro_info_B);
        radio_btn_pro_info_A.setOnCheckedChangeListener(this);
        radio_btn_pro_info_B.setOnCheckedChangeListener(this);
        radio_btn_pro_info_A.setChecked(false);
        radio_btn_pro_info_B.setChecked(false);
        radio_btn_pro_info_A.setTextColor(Color.BLACK);
        radio_btn_pro_info_B.setTextColor(Color.BLACK);
        // Invisible views take no touches, so while this stands var_pay can only become 1.
        radio_btn_pro_info_B.setVisibility(View.INVISIBLE);

        btn_pro_info_next = (Button) findViewById(R.id.btn_pro_info_next);
        btn_pro_info_next.setOnClickListener(this);

        img_PRO_info_back = (ImageView) findViewById(R.id.img_PRO_info_back);
        img_PRO_info_back.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.radio_btn_pro_info_A) {
            // Unchecking only resets the text colour; var_pay keeps the last chosen value.
            if (buttonView.isChecked()) {
                var_pay = 1;
                radio_btn_pro_info_A.setTextColor(Color.WHITE);
            } else {
                radio_btn_pro_info_A.setTextColor(Color.BLACK);
            }
        }
        if (buttonView.getId() == R.id.radio_btn_pro_info_B) {
            if (buttonView.isChecked()) {
                var_pay = 2;
                radio_btn_pro_info_B.setTextColor(Color.WHITE);
            } else {
                radio_btn_pro_info_B.setTextColor(Color.BLACK);
            }
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_PRO_info_back) {
            finish();
        }
        if (v.getId() == R.id.btn_pro_info_next) {
            // With 0 the user stays here with a warning. Next never finishes this screen, so going
            // back from the opened screen returns here.
            if (var_pay == 0) {
                CustomToast.makeText(Master_Pro_Info.this, "Не выбран способ оплаты", 0, "warning").show();
            } else if (var_pay == 1) {
                Intent a = new Intent(Master_Pro_Info.this, Master_PRO_status.class);
                startActivity(a);
            } else if (var_pay == 2) {
                Intent a = new Intent(Master_Pro_Info.this, Master_Pro_GooglePay.class);
                startActivity(a);
            }
        }
    }
}
