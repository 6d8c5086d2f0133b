/* Stand-in for the Yandex Mobile Ads SDK (an ad service, not served here): it fetches nothing, and every load answers that no ad came. */
package com.yandex.mobile.ads.common;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
