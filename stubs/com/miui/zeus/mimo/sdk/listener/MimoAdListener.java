// Stand-in for Xiaomi's MiMo ad SDK (an ad service, not to be had): what an ad worker tells the plug-in.
package com.miui.zeus.mimo.sdk.listener;

public interface MimoAdListener {
    void onAdPresent();

    void onAdClick();

    void onAdDismissed();

    void onAdFailed(String s);

    void onAdLoaded(int i);

    void onStimulateSuccess();
}
