// Stand-in for Xiaomi's MiMo ad SDK (an ad service, not to be had): an ad worker, as the plug-in calls it.
package com.miui.zeus.mimo.sdk.ad;

public interface IAdWorker {
    void load(String pos);

    void show();

    boolean isReady();

    void recycle();
}
