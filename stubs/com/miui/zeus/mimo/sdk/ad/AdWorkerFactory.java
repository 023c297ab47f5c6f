// Stand-in for Xiaomi's MiMo ad SDK (an ad service, not to be had): workers that load and show with no network,
// answering their listener later on the main looper. An empty position id fails to load; any other loads.
// Clicks and closes are a person's acts on the ad: the stand-in makes none up.
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.miui.zeus.mimo.sdk.listener.MimoVideoListener;
import com.xiaomi.ad.common.pojo.AdType;

public class AdWorkerFactory {
    public static IAdWorker getAdWorker(Context context, ViewGroup container, MimoAdListener listener, AdType type) {
        Worker worker = new Worker();
        worker.listener = listener;
        return worker;
    }

    public static IVideoAdWorker getVideoAdWorker(Context context, String pos, AdType type) {
        Worker worker = new Worker();
        worker.pos = pos;
        return worker;
    }

    static class Worker implements IVideoAdWorker {
        private final Handler main = new Handler(Looper.getMainLooper());
        private MimoAdListener listener;
        private String pos;
        private boolean ready;

        @Override
        public void setListener(MimoVideoListener listener) {
            this.listener = listener;
        }

        @Override
        public void load(String pos) {
            this.pos = pos;
            load();
        }

        @Override
        public void load() {
            main.post(() -> {
                if (pos == null || pos.isEmpty()) {
                    listener.onAdFailed("no position id");
                } else {
                    ready = true;
                    listener.onAdLoaded(1);
                }
            });
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void show() {
            main.post(() -> {
                if (ready) {
                    ready = false;
                    listener.onAdPresent();
                }
            });
        }

        @Override
        public void show(ViewGroup container) {
            show();
        }

        @Override
        public void play() {
            main.post(() -> {
                ((MimoVideoListener) listener).onVideoStart();
                ((MimoVideoListener) listener).onVideoComplete();
            });
        }

        @Override
        public void recycle() {
            ready = false;
        }
    }
}
