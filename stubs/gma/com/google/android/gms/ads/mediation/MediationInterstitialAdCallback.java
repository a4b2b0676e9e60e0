/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): only what this project calls. */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationInterstitialAdCallback {
    void onAdOpened();

    void reportAdImpression();

    void reportAdClicked();

    void onAdClosed();

    void onAdFailedToShow(AdError error);
}
