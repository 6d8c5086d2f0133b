/* Stand-in for the Yandex Mobile Ads SDK (an ad service, not served here): it fetches nothing, and every load answers that no ad came. */
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

/** An empty frame where the banner would show. */
public class BannerAdView extends FrameLayout {
    private BannerAdEventListener listener;

    public BannerAdView(Context context) {
        super(context);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // This fails inside loadAd itself; the SDK reports load results later.
        if (listener != null) listener.onAdFailedToLoad(new AdRequestError("No ad"));
    }
}
