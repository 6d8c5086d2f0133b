package ru.dorvivia.t_muzh_na_chas;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;

/**
 * Like YandexAdInterstitial, this loads and then shows at once. onRewarded does nothing, so no
 * reward reaches the app.
 */
public class YandexAdRewarded {

    private static final String AdUnitId = "YOUR_REWARDED_AD_UNIT_ID";
    /**
     * Final, so the listener can call show() on this same instance.
     */
    private final RewardedAd mRewardedAd;

    public YandexAdRewarded(Context mCtx) {

        // Creating a RewardedAd object
        mRewardedAd = new RewardedAd(mCtx);
        // The unit id must be set before loadAd below.
        mRewardedAd.setAdUnitId(AdUnitId);

        // Create an ad targeting request
        final AdRequest adRequest = new AdRequest.Builder().build();

        // Register for ad lifecycle notifications
        mRewardedAd.setRewardedAdEventListener(new RewardedAdEventListener() {
            @Override
            public void onAdLoaded() {
                // Called when an ad is loaded.
                mRewardedAd.show();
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
                // Called when an ad is shown.
            }

            @Override
            public void onAdDismissed() {
                // Called when ad is dismissed.
            }

            // Empty body: watching the ad to the end changes no app state.
            @Override
            public void onRewarded(final Reward reward) {
                // Called when the user recived the reward.
            }
        });

        // Beginning an ad loading:
        mRewardedAd.loadAd(adRequest);
    }
}
