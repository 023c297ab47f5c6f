// Stand-in for Xiaomi's MiMo ad SDK (an ad service, not to be had): what a video ad worker tells the plug-in besides.
package com.miui.zeus.mimo.sdk.listener;

public interface MimoVideoListener extends MimoAdListener {
    void onVideoStart();

    void onVideoPause();

    void onVideoComplete();
}
