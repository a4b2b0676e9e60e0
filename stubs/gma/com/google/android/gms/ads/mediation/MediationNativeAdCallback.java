/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): only what this project calls. */
package com.google.android.gms.ads.mediation;

public interface MediationNativeAdCallback {
    void reportAdImpression();

    void reportAdClicked();

    void onAdLeftApplication();
}
