/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): only what this project calls. */
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;
import com.google.android.gms.ads.AdSize;

public class MediationBannerAdConfiguration extends MediationAdConfiguration {
    private final AdSize adSize;

    public MediationBannerAdConfiguration(Context context, Bundle serverParameters,
            int taggedForChildDirectedTreatment, boolean isTestRequest, AdSize adSize) {
        super(context, serverParameters, taggedForChildDirectedTreatment, isTestRequest);
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }
}
