/* Stand-in for the Yandex Mobile Ads SDK (an ad service, not served here): it fetches nothing, and every load answers that no ad came. */
package com.yandex.mobile.ads.common;

public class AdRequestError {
    public static final int NO_FILL = 4;
    private final String description;

    public AdRequestError(String description) {
        this.description = description;
    }

    public int getCode() {
        // This is always NO_FILL here; the SDK gives each failure its own code.
        return NO_FILL;
    }

    public String getDescription() {
        return description;
    }
}
