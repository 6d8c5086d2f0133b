/*
 * An about screen for the master, showing static layout text, an advertising banner and a back
 * arrow that closes it.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.yandex.mobile.ads.banner.BannerAdView;

/**
 * О программе для Мастера: текст и рекламный баннер, кнопка назад (двойник Client_About).
 */
public class Master_About extends Activity implements View.OnClickListener{

	BannerAdView mBannerAdView;

	ImageView img_master_about_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_about);

		//  Advert
		mBannerAdView = (BannerAdView) findViewById(R.id.banner_ad_view_about);
		// The banner view and the size string "320x50" are handed to YandexAdBanner; nothing else
		// here refers to the ad again.
		new YandexAdBanner(mBannerAdView, "320x50");

		img_master_about_back = (ImageView)findViewById(R.id.img_master_about_back);
		img_master_about_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// The back arrow is the only view registered with this listener, so it is the only case
		// handled.
		switch (id) {
			case R.id.img_master_about_back:
				finish();
				break;
		}
	}
}
