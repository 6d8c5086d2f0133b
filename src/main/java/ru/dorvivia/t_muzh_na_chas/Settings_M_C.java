package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Instructions for background work (opened from Settings_Main and from the reminder dialogs 39/40
 * of Client_Main and Master_Main): the button opens the system's battery-optimisation setting for
 * the app, the back icon closes the screen.
 */
public class Settings_M_C extends Activity implements OnClickListener {

    ImageView img_settings_back;
    Button btn_check_whitelist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings__m__c);

        img_settings_back = (ImageView) findViewById(R.id.img_settings_back);
        img_settings_back.setOnClickListener(this);

        btn_check_whitelist = (Button) findViewById(R.id.btn_check_whitelist);
        btn_check_whitelist.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // The two ids differ, so at most one of the branches runs per click.
        if (v.getId() == R.id.img_settings_back) {
            finish();            //  закрыть активность
        }

        if (v.getId() == R.id.btn_check_whitelist) {
            // системный запрос: разрешить приложению работу без оптимизации батареи
            try {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // This action needs the app's own package as a "package:" URI.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (Exception e) {
                CustomToast.makeText(this,
                        "Попробуйте еще раз",
                        Toast.LENGTH_SHORT, "warning").show();
            }
        }
    }
}
