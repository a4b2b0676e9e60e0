/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): only what this project calls. */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

/** Shared by the four full-screen stand-in ads: listeners, load delivery and the show sequence. */
public abstract class FullScreenAdBase {
    private static final RewardItem REWARD = new RewardItem() {
        @Override
        public String getType() {
            return "reward";
        }

        @Override
        public int getAmount() {
            return 1;
        }
    };

    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;

    protected FullScreenAdBase() {
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    /** Posts onAdLoaded(ad), or the invalid-ad-unit failure when the id is blank. */
    protected static <T> void deliverLoad(String adUnitId, AdLoadCallback<T> callback, T ad) {
        LoadAdError error = StandInSupport.checkAdUnitId(adUnitId);
        StandInSupport.post(() -> {
            if (error != null) {
                callback.onAdFailedToLoad(error);
            } else {
                callback.onAdLoaded(ad);
            }
        });
    }

    /** Posts showed, impression, the reward (when a listener is given), then dismissed. */
    protected void present(OnUserEarnedRewardListener rewardListener) {
        StandInSupport.post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback != null
                    ? fullScreenContentCallback
                    : new FullScreenContentCallback() { };
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            if (rewardListener != null) {
                rewardListener.onUserEarnedReward(REWARD);
            }
            callback.onAdDismissedFullScreenContent();
        });
    }
}
