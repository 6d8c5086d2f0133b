/*
 * Shows a settings screen with a version label, a small banner ad, a back arrow, a button to a
 * further settings screen and two on/off radio pairs for message and order sounds. onCreate loads
 * both sound values from Pref into SOUND_MSG and SOUND_ORDER, then radio_buttons checks and
 * colours each pair from them. From then on every checked-state change updates the matching field
 * and writes both fields back through SAVE_SETTINGS. In both fields 0 means sound on and 1 means
 * sound off.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.yandex.mobile.ads.banner.BannerAdView;

public class Settings_Main extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

ImageView img_settings_main_back;
    TextView tv_cur_ver;
    Button btn_settings_main;
    RadioButton r_sound_msg_on_main, r_sound_msg_off_main;
    RadioButton r_sound_order_on_main, r_sound_order_off_main;
    /**
     * Sound flags shared by the load, display and save steps: 0 selects the on button and 1 the
     * off button, while any other value leaves the pair unchecked in radio_buttons.
     */
    int SOUND_MSG, SOUND_ORDER;
    Context ctx;
    BannerAdView mBannerAdView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_main);

        // реклама YANDEX banner
        mBannerAdView = (BannerAdView) findViewById(R.id.banner_ad_view_small);
        // Any exception while setting up the banner is swallowed, so the rest of the screen still
        // initialises.
        try {
            new YandexAdBanner(mBannerAdView,"320x50");
        } catch (Exception e) {
        }

        img_settings_main_back = (ImageView) findViewById(R.id.img_settings_main_back);
        img_settings_main_back.setOnClickListener(this);

        btn_settings_main = (Button) findViewById(R.id.btn_settings_main);
        btn_settings_main.setOnClickListener(this);

        // индикатор текущей версии приложения
        tv_cur_ver = (TextView) findViewById(R.id.tv_cur_ver);
        tv_cur_ver.setText(getResources().getText(R.string.version).toString());

        // настройка звуков на входящие сообщения и заявки
        r_sound_msg_on_main = (RadioButton) findViewById(R.id.r_sound_msg_on_main);
        r_sound_msg_off_main = (RadioButton) findViewById(R.id.r_sound_msg_off_main);
        r_sound_order_on_main = (RadioButton) findViewById(R.id.r_sound_order_on_main);
        r_sound_order_off_main = (RadioButton) findViewById(R.id.r_sound_order_off_main);

        r_sound_msg_on_main.setOnCheckedChangeListener(this);
        r_sound_msg_off_main.setOnCheckedChangeListener(this);
        // Clicks on the radio buttons also reach onClick, which matches none of their ids, so
        // their effect comes only through onCheckedChanged.
        r_sound_msg_on_main.setOnClickListener(this);
        r_sound_msg_off_main.setOnClickListener(this);

        r_sound_order_on_main.setOnCheckedChangeListener(this);
        r_sound_order_off_main.setOnCheckedChangeListener(this);
        r_sound_order_on_main.setOnClickListener(this);
        r_sound_order_off_main.setOnClickListener(this);
        // Both values must be loaded before radio_buttons runs: its setChecked calls fire
        // onCheckedChanged, which saves both fields, so a field still at its default 0 would
        // overwrite the stored value.
        SOUND_MSG = (Pref.getInstance(ctx).getSOUND_MSG());
        SOUND_ORDER = (Pref.getInstance(ctx).getSOUND_ORDER());
        radio_buttons();
    }


    @Override
    public void onClick(View v) {


        if (v.getId() == R.id.img_settings_main_back) {
            finish();            //  закрыть активность
        }


        if (v.getId() == R.id.btn_settings_main) {
            Intent intent = new Intent(Settings_Main.this, Settings_M_C.class);
            startActivity(intent);                    //  запустить экран настроек Settings_M_C
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


        if (buttonView.getId() == R.id.r_sound_msg_on_main) {                // включить звуковое оповещение на входящие сообщения
            // The handler runs for both unchecking and checking; only a newly checked button
            // changes the flag, while either case recolours the text, white for checked and black
            // for unchecked.
            if (buttonView.isChecked()) {
                SOUND_MSG = 0;
                r_sound_msg_on_main.setTextColor(0xFFFFFFFF);
            } else {
                r_sound_msg_on_main.setTextColor(0xFF000000);
            }
        }
        if (buttonView.getId() == R.id.r_sound_msg_off_main) {                // отключить звуковое оповещение на входящие сообщения
            if (buttonView.isChecked()) {
                SOUND_MSG = 1;
                r_sound_msg_off_main.setTextColor(0xFFFFFFFF);
            } else {
                r_sound_msg_off_main.setTextColor(0xFF000000);
            }
        }

        if (buttonView.getId() == R.id.r_sound_order_on_main) {                // включить звуковое оповещение на входящие заказы
            if (buttonView.isChecked()) {
                SOUND_ORDER = 0;
                r_sound_order_on_main.setTextColor(0xFFFFFFFF);
            } else {
                r_sound_order_on_main.setTextColor(0xFF000000);
            }
        }
        if (buttonView.getId() == R.id.r_sound_order_off_main) {                // отключить звуковое оповещение на входящие заказы
            if (buttonView.isChecked()) {
                SOUND_ORDER = 1;
                r_sound_order_off_main.setTextColor(0xFFFFFFFF);
            } else {
                r_sound_order_off_main.setTextColor(0xFF000000);
            }
        }

        // Runs on every checked-state change, including those caused by radio_buttons during
        // onCreate, and writes both flags even when only one changed.
        SAVE_SETTINGS();                // сохранить настройки
    }


    // настроить положение кнопок
    private void radio_buttons() {

        // Example: SOUND_MSG 1 checks the off button; if that changes its state, the listener sets
        // SOUND_MSG to 1 again and saves, so the stored value is rewritten unchanged. The explicit
        // colours here keep the look right when setChecked causes no change event.
        if (SOUND_MSG == 0) {
            r_sound_msg_on_main.setChecked(true);
            r_sound_msg_off_main.setChecked(false);
            r_sound_msg_on_main.setTextColor(0xFFFFFFFF);
            r_sound_msg_off_main.setTextColor(0xFF000000);
        } else if (SOUND_MSG == 1) {
            r_sound_msg_on_main.setChecked(false);
            r_sound_msg_off_main.setChecked(true);
            r_sound_msg_on_main.setTextColor(0xFF000000);
            r_sound_msg_off_main.setTextColor(0xFFFFFFFF);
        }

        if (SOUND_ORDER == 0) {
            r_sound_order_on_main.setChecked(true);
            r_sound_order_off_main.setChecked(false);
            r_sound_order_on_main.setTextColor(0xFFFFFFFF);
            r_sound_order_off_main.setTextColor(0xFF000000);
        } else if (SOUND_ORDER == 1) {
            r_sound_order_on_main.setChecked(false);
            r_sound_order_off_main.setChecked(true);
            r_sound_order_on_main.setTextColor(0xFF000000);
            r_sound_order_off_main.setTextColor(0xFFFFFFFF);
        }
    }


    // сохраняем настройки звуков сообщений и заказов
    private void SAVE_SETTINGS() {
        Pref.getInstance(ctx).setSOUND_MSG(SOUND_MSG);
        Pref.getInstance(ctx).setSOUND_ORDER(SOUND_ORDER);
    }
}
