/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): only what this project calls. */
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

public class MediationNativeAdConfiguration extends MediationAdConfiguration {
    public MediationNativeAdConfiguration(Context context, Bundle serverParameters,
            int taggedForChildDirectedTreatment, boolean isTestRequest) {
        super(context, serverParameters, taggedForChildDirectedTreatment, isTestRequest);
    }
}
