package ru.dorvivia.t_muzh_na_chas;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;

/**
 * Builds the ad and shows it as soon as it loads. Constructing the object is enough to trigger a
 * full-screen ad.
 */
public class YandexAdInterstitial {

    private static final String AdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    /**
     * Final, so the listener can refer to it and call show() on this same instance.
     */
    private final InterstitialAd mInterstitialAd;

    public YandexAdInterstitial(Context mCtx) {
        // Creating an InterstitialAd object
        mInterstitialAd = new InterstitialAd(mCtx);
        // The unit id must be set before loadAd below.
        mInterstitialAd.setAdUnitId(AdUnitId);

        // Create an ad targeting request
        final AdRequest adRequest = new AdRequest.Builder().build();

        // Register for ad lifecycle notifications
        mInterstitialAd.setInterstitialAdEventListener(new InterstitialAdEventListener() {

            // Showing inside onAdLoaded means the ad appears whenever the load finishes, even if
            // the user has moved on by then.
            @Override
            public void onAdLoaded() {
                mInterstitialAd.show();
            }

            // Errors are ignored, so a failed load shows nothing and is not retried.
            @Override
            public void onAdFailedToLoad(final AdRequestError error) {
                // Ad failed to load with AdRequestError.
            }

            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
            }

            @Override
            public void onLeftApplication() {
                // Called when user is about to leave application.
            }

            @Override
            public void onReturnedToApplication() {
                // Called when user returned to application.
            }

            @Override
            public void onImpression(ImpressionData impressionData) {
                // Called when an impression is recorded for an ad.
            }

            @Override
            public void onAdShown() {
                // Called when ad is shown.
            }

            @Override
            public void onAdDismissed() {
                // Called when ad is dismissed.
            }
        });

        // Loading an ad
        mInterstitialAd.loadAd(adRequest);
    }
}
