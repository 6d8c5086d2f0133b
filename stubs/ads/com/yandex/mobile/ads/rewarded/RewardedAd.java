/* Stand-in for the Yandex Mobile Ads SDK (an ad service, not served here): it fetches nothing, and every load answers that no ad came. */
package com.yandex.mobile.ads.rewarded;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class RewardedAd {
    private RewardedAdEventListener listener;

    public RewardedAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setRewardedAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // This fails inside loadAd itself; the SDK reports load results later.
        if (listener != null) listener.onAdFailedToLoad(new AdRequestError("No ad"));
    }

    public void show() {
    }
}
