/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): only what this project calls. */
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

/**
 * Stores the context, server parameters, child-directed tag and test flag passed to the
 * constructor and returns each unchanged.
 */
public class MediationAdConfiguration {
    private final Context context;
    private final Bundle serverParameters;
    private final int taggedForChildDirectedTreatment;
    private final boolean testRequest;

    public MediationAdConfiguration(Context context, Bundle serverParameters,
            int taggedForChildDirectedTreatment, boolean isTestRequest) {
        this.context = context;
        this.serverParameters = serverParameters;
        this.taggedForChildDirectedTreatment = taggedForChildDirectedTreatment;
        this.testRequest = isTestRequest;
    }

    public Context getContext() {
        return context;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }

    public int taggedForChildDirectedTreatment() {
        return taggedForChildDirectedTreatment;
    }

    public boolean isTestRequest() {
        return testRequest;
    }
}
