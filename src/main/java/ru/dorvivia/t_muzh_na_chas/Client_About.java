/*
 * Shows a static about screen with a banner ad loaded into its banner view. A back image closes
 * the activity.
 */
package ru.dorvivia.t_muzh_na_chas;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.yandex.mobile.ads.banner.BannerAdView;

public class Client_About extends Activity implements View.OnClickListener{

	BannerAdView mBannerAdView;

	ImageView img_client_about_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client__about);

		//  Advert
		mBannerAdView = (BannerAdView) findViewById(R.id.banner_client_about);
		// No reference to the helper is kept; the banner view is passed in together with a size
		// string.
		new YandexAdBanner(mBannerAdView, "320x50");

		img_client_about_back = (ImageView)findViewById(R.id.img_client_about_back);
		img_client_about_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Only the back image is registered with this listener, so it is the single case handled.
		switch (id) {
			case R.id.img_client_about_back:
				finish();
				break;
		}
	}
}
