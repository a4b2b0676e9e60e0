/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): only what this project calls. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** Helpers shared by the stand-in ads: main-looper posting and the one load failure. */
final class StandInSupport {
    private StandInSupport() {
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Returns the load error for a blank ad unit id, or null when the id is usable. */
    static LoadAdError checkAdUnitId(String adUnitId) {
        if (adUnitId == null || adUnitId.trim().isEmpty()) {
            return new LoadAdError(1, "invalid ad unit id", "com.google.android.gms.ads");
        }
        return null;
    }
}
