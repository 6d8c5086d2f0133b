/*
 * Configures a given banner view with the ad unit id and a size chosen by name, attaches an event
 * listener and starts loading at once in the constructor, so creating the object is all a caller
 * does to show a banner.
 */
package ru.dorvivia.t_muzh_na_chas;

import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public class YandexAdBanner  {
    private static final String AdUnitId = "YOUR_BANNER_AD_UNIT_ID";
    BannerAdView mBannerAdView;

    public YandexAdBanner(BannerAdView bannerAdView, String size) {
        this.mBannerAdView = bannerAdView;
        mBannerAdView.setAdUnitId(AdUnitId);

        // Setting an ad size
        if (size.equals("300x250")){
            mBannerAdView.setAdSize(AdSize.BANNER_300x250);
        }
        else if (size.equals("320x50")){
            mBannerAdView.setAdSize(AdSize.BANNER_320x50);
        }

        // Create an ad targeting request
        final AdRequest adRequest = new AdRequest.Builder().build();
        // Every callback is empty, so load failures, clicks and impressions have no effect in the
        // app.
        mBannerAdView.setBannerAdEventListener(new BannerAdEventListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onLeftApplication() {
            }

            @Override
            public void onReturnedToApplication() {
            }

            @Override
            public void onImpression(ImpressionData impressionData) {
            }
        });

        // Beginning an ad loading:
        mBannerAdView.loadAd(adRequest);
    }
}
