// Stand-in for Xiaomi's MiMo ad SDK (an ad service, not to be had): a video ad worker, as the plug-in calls it.
package com.miui.zeus.mimo.sdk.ad;

import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.listener.MimoVideoListener;

public interface IVideoAdWorker extends IAdWorker {
    void setListener(MimoVideoListener listener);

    void load();

    void show(ViewGroup container);

    void play();
}
