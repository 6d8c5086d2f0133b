package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

//========================================================================================//
public class Other_Soft extends Activity implements OnClickListener {

    ImageView img_other_soft_back;
    /**
     * img_softN and tv_softN with the same N form one entry and lead to the same store page; the
     * fields are used only to attach the listener.
     */
    ImageView img_soft1, img_soft2, img_soft3, img_soft4, img_soft5;
    ImageView img_soft6, img_soft7, img_soft8, img_soft9, img_soft10;
    ImageView img_soft11;

    TextView tv_soft1, tv_soft2, tv_soft3, tv_soft4, tv_soft5;
    TextView tv_soft6, tv_soft7, tv_soft8, tv_soft9, tv_soft10;
    TextView tv_soft11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other_soft);

        // Each lookup is used at once, so every id here must exist in the other_soft layout, or
        // setOnClickListener is called on null and throws.
        img_other_soft_back = (ImageView) findViewById(R.id.img_other_soft_back);
        img_other_soft_back.setOnClickListener(this);
        img_soft1 = (ImageView) findViewById(R.id.img_soft1);
        img_soft1.setOnClickListener(this);
        img_soft2 = (ImageView) findViewById(R.id.img_soft2);
        img_soft2.setOnClickListener(this);
        img_soft3 = (ImageView) findViewById(R.id.img_soft3);
        img_soft3.setOnClickListener(this);
        img_soft4 = (ImageView) findViewById(R.id.img_soft4);
        img_soft4.setOnClickListener(this);
        img_soft5 = (ImageView) findViewById(R.id.img_soft5);
        img_soft5.setOnClickListener(this);
        img_soft6 = (ImageView) findViewById(R.id.img_soft6);
        img_soft6.setOnClickListener(this);
        img_soft7 = (ImageView) findViewById(R.id.img_soft7);
        img_soft7.setOnClickListener(this);
        img_soft8 = (ImageView) findViewById(R.id.img_soft8);
        img_soft8.setOnClickListener(this);
        img_soft9 = (ImageView) findViewById(R.id.img_soft9);
        img_soft9.setOnClickListener(this);
        img_soft10 = (ImageView) findViewById(R.id.img_soft10);
        img_soft10.setOnClickListener(this);
        img_soft11 = (ImageView) findViewById(R.id.img_soft11);
        img_soft11.setOnClickListener(this);

        // Captions get the same listener as the images, so tapping the text does the same as
        // tapping the icon.
        tv_soft1 = (TextView) findViewById(R.id.tv_soft1);
        tv_soft1.setOnClickListener(this);
        tv_soft2 = (TextView) findViewById(R.id.tv_soft2);
        tv_soft2.setOnClickListener(this);
        tv_soft3 = (TextView) findViewById(R.id.tv_soft3);
        tv_soft3.setOnClickListener(this);
        tv_soft4 = (TextView) findViewById(R.id.tv_soft4);
        tv_soft4.setOnClickListener(this);
        tv_soft5 = (TextView) findViewById(R.id.tv_soft5);
        tv_soft5.setOnClickListener(this);
        tv_soft6 = (TextView) findViewById(R.id.tv_soft6);
        tv_soft6.setOnClickListener(this);
        tv_soft7 = (TextView) findViewById(R.id.tv_soft7);
        tv_soft7.setOnClickListener(this);
        tv_soft8 = (TextView) findViewById(R.id.tv_soft8);
        tv_soft8.setOnClickListener(this);
        tv_soft9 = (TextView) findViewById(R.id.tv_soft9);
        tv_soft9.setOnClickListener(this);
        tv_soft10 = (TextView) findViewById(R.id.tv_soft10);
        tv_soft10.setOnClickListener(this);
        tv_soft11 = (TextView) findViewById(R.id.tv_soft11);
        tv_soft11.setOnClickListener(this);
    }


    //--------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------//
    @Override
    public void onClick(View v) {
        // These are separate ifs rather than else-if; finish does not return, so the later checks
        // still run, but a view id matches at most one of them.
        if (v.getId() == R.id.img_other_soft_back) {
            finish();
        }

        if ((v.getId() == R.id.img_soft1) || (v.getId() == R.id.tv_soft1)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=ru.dorvivia.vichislashka"));
            // The store page opens on top of this screen, which is not finished, so going back
            // returns here.
            startActivity(intent);
        }
        if ((v.getId() == R.id.img_soft2) || (v.getId() == R.id.tv_soft2)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=ru.dorvivia.t_find_the_pair"));
            startActivity(intent);
        }
        if ((v.getId() == R.id.img_soft3) || (v.getId() == R.id.tv_soft3)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=ru.dorvivia.add_to_contact"));
            startActivity(intent);
        }
        if ((v.getId() == R.id.img_soft4) || (v.getId() == R.id.tv_soft4)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=ru.dorvivia.t_readings_for_light"));
            startActivity(intent);
        }
        if ((v.getId() == R.id.img_soft5) || (v.getId() == R.id.tv_soft5)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=ru.dorvivia.u_my_beauty_and_health"));
            startActivity(intent);
        }
        if ((v.getId() == R.id.img_soft6) || (v.getId() == R.id.tv_soft6)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=ru.dorvivia.game_hurry_up"));
            startActivity(intent);
        }
        if ((v.getId() == R.id.img_soft7) || (v.getId() == R.id.tv_soft7)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=ru.dorvivia.t_yandex_ads"));
            startActivity(intent);
        }
        if ((v.getId() == R.id.img_soft8) || (v.getId() == R.id.tv_soft8)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=ru.dorvivia.t_baby_cards"));
            startActivity(intent);
        }
        if ((v.getId() == R.id.img_soft9) || (v.getId() == R.id.tv_soft9)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=ru.dorvivia.t_torti_tut"));
            startActivity(intent);
        }
        if ((v.getId() == R.id.img_soft10) || (v.getId() == R.id.tv_soft10)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=ru.dorvivia.dv_pokupki"));
            startActivity(intent);
        }
        // This is the last entry. Adding another takes an image and caption in the layout, their
        // fields and listener wiring in onCreate, and one more branch here.
        if ((v.getId() == R.id.img_soft11) || (v.getId() == R.id.tv_soft11)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=ru.dorvivia.my_farmer"));
            startActivity(intent);
        }
    }

}
