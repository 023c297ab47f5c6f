/*
 * Runs interstitial and video ads through the mimo ad SDK behind the host's IPlugin interface. The
 * constructor reads the miad_params JSON from service.config and, when c1 is non-zero and an
 * activity exists, schedules init_ad(). init_ad() builds one ADInfo per configured position,
 * groups them by code in the ad map, and gives each an SDK worker plus a listener. Each listener
 * flips the position's ready flag and reports ready, show, click, close, finish or error events as
 * JSON to the stored reply object or UP.client. exec() answers has_ad and get_ad by picking a
 * ready position at random, weighted by its count, and on get_ad shows it on the UI thread.
 * onResume and onPause start initialisation while init_flag is still 0, and onDestroy recycles the
 * workers.
 */
package com.eq4096.up.miad;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eq4096.up.core.IPlugin;
import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.eq4096.up.core.service_callback;
import com.eq4096.up.debug.debug;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.ad.IVideoAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.miui.zeus.mimo.sdk.listener.MimoVideoListener;
import com.xiaomi.ad.common.pojo.AdType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiadPlugin implements IPlugin {

    private static final int POSITION_TOP = 0;
    private static final int POSITION_BOTTOM = 1;
    private static final int POSITION_TOP_LEFT = 2;
    private static final int POSITION_TOP_RIGHT = 3;
    private static final int POSITION_BOTTOM_LEFT = 4;
    private static final int POSITION_BOTTOM_RIGHT = 5;

    /**
     * Capability JSON built by getInfo(); rebuilt on every call and returned as a string.
     */
    String info;

    /**
     * 0 means initialisation has not been scheduled. It becomes 1 when init_ad() schedules the
     * build, or when c1 is 0, which keeps the lifecycle callbacks from ever starting it.
     */
    public int init_flag = 0;

    Dialog dialog = null;

    /**
     * Maps each configured code to its positions in ad_config order. It is filled once by the
     * delayed runnable in init_ad() and read by exec() and onDestroy().
     */
    HashMap<String, List<ADInfo>> ad = new HashMap();

    /**
     * Parsed miad_params holding the ad_config array that init_ad() walks; it stays null when
     * params are empty, c1 is 0 or parsing fails.
     */
    JSONObject config;


    public MiadPlugin() {
        try {
            // An empty or missing miad_params leaves init_flag at 0 and config null.
            String params = service.config.optString("miad_params", "");
            if (!"".equals(params)) {
                // c1 == 0 sets init_flag to 1 without loading anything, so neither onResume nor
                // onPause will start loading later.
                if (service.config.optInt("c1", 0) == 0) {

                    init_flag = 1;
                } else {
                    config = new JSONObject(params);
                    // Without an activity nothing is scheduled and init_flag stays 0, so the next
                    // onResume or onPause calls init_ad() instead.
                    if (UP.act != null) {
                        init_ad();
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Schedules a one-time build of the ad map on the main looper 50 ms later and does nothing
     * once the map has entries. The config it expects looks like
     * {"ad_config":[{"code":..,"adtype":..,"ad":[{"pos":..,"count":..}]}]}.
     */
    public void init_ad() throws Exception {

        debug.out("miad init_ad====");

        if (ad.size() == 0) {
            // This is set before posting, so lifecycle callbacks arriving during the 50 ms gap,
            // while the map is still empty, don't schedule a second build.
            init_flag = 1;
            Handler mainhandler = new Handler(Looper.getMainLooper());
            // The runnable is posted to the main looper, so containers and workers are created on
            // the UI thread whichever thread called init_ad().
            mainhandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        debug.out("aaaaaaaad_config=" + config.toString());
                        // A missing ad_config throws here and the outer catch leaves the map
                        // empty; init_flag is already 1, so no lifecycle callback tries again.
                        JSONArray ad_config = config.getJSONArray("ad_config");
                        debug.out("aaaaaaaad_config=" + ad_config.toString());
                        if (ad_config != null) {

                            int length = ad_config.length();

                            // Each entry's positions become one list keyed by its code; a later
                            // entry with the same code replaces the earlier list in the map.
                            for (int i = 0; i < length; i++) {
                                JSONObject code_config = ad_config.getJSONObject(i);
                                String code = code_config.getString("code");
                                JSONArray adpos = code_config.getJSONArray("ad");
                                debug.out("code_config=" + code_config.toString());
                                int adpos_length = adpos.length();
                                List<ADInfo> add = new ArrayList<>();
                                for (int j = 0; j < adpos_length; j++) {
                                    ADInfo info = new ADInfo();
                                    info.config = code_config;

                                    info.adconfig = adpos.getJSONObject(j);
                                    // A position whose setup throws is still added, but its ready
                                    // flag stays false, so exec() gives it an empty weight range.
                                    try {
                                        debug.out("ad_config=" + info.adconfig.toString());
                                        init_ad(info);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    add.add(info);
                                }
                                ad.put(code, add);
                                init_flag = 1;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 50);
        }

    }

    /**
     * Prepares one position: it makes a fresh container and, depending on the code's adtype,
     * creates an SDK worker, stores it in ad.ad and its listener in ad.listen, and starts loading.
     * Readiness arrives later through the listener's onAdLoaded. Banner and splash get only the
     * container.
     */
    public void init_ad(final ADInfo ad) throws Exception {

        // adtype is read from the code's entry, so every position under one code shares a type; a
        // missing key throws to the caller, which logs it.
        final String type = ad.config.getString("adtype");
        // Any earlier container is hidden before createviewgroup() replaces it, so re-initialising
        // a position leaves no stray visible view.
        if (ad.container != null) {
            ad.container.setVisibility(View.GONE);
        }
        createviewgroup(ad, ad.adconfig);
        if ("banner".equals(type) || "splash".equals(type)) {

        } else if ("interstitial".equals(type)) {
            // pos is the position id passed to every load() on this interstitial worker, including
            // the reloads after click, dismiss and failure.
            final String pos = ad.adconfig.getString("pos");
            // Each callback reports to ad.req and ad.callback, which exec() sets on get_ad. Until
            // a request is attached, only onAdLoaded reports anything, and it sends a synthetic
            // get_ad message to UP.client.
            MimoAdListener mAdListener = new MimoAdListener() {
                @Override
                public void onStimulateSuccess() {

                }

                @Override
                public void onAdPresent() {
                    try {
                        debug.out("onAdPresent");

                        if (ad.req != null) {
                            JSONObject req = ad.req;
                            // req is the caller's own request JSON, reused for every event.
                            // Removing error and setting ret 0 overwrites whatever the previous
                            // event left in it.
                            req.remove("error");
                            req.put("ret", 0);
                            req.put("event", "show");
                            // Events go to the reply object saved by exec(); UP.client receives
                            // them when no reply object was stored.
                            if (ad.callback != null) {
                                service_callback.callback(ad.callback, req.toString(), 0);
                            } else {
                                service_callback.callback(UP.client, req.toString(), 0);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdClick() {
                    try {
                        debug.out("onAdClick");
                        // A click recycles the worker, detaches the container and starts a new
                        // load for the same pos. The next get_ad can show only after onAdLoaded
                        // sets ready again.
                        IAdWorker mInterstitialAd = (IAdWorker) ad.ad;

                        try {
                            mInterstitialAd.recycle();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        ViewGroup v = (ViewGroup) UP.act.getWindow().getDecorView().findViewById(android.R.id.content);
                        v.removeView(ad.container);
                        mInterstitialAd.load(pos);
                        if (ad.req != null) {
                            JSONObject req = ad.req;
                            req.remove("error");
                            req.put("ret", 0);
                            req.put("event", "click");
                            ad.ready = false;
                            if (ad.callback != null) {
                                service_callback.callback(ad.callback, req.toString(), 0);
                            } else {
                                service_callback.callback(UP.client, req.toString(), 0);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdDismissed() {
                    try {
                        debug.out("onAdDismissed");
                        // ready is cleared first, so exec() stops weighting this position until
                        // the reload started below completes.
                        ad.ready = false;
                        debug.out("onAdDismissed ad.ready===" + ad.ready);
                        IAdWorker mInterstitialAd = (IAdWorker) ad.ad;

                        try {
                            mInterstitialAd.recycle();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        ViewGroup v = (ViewGroup) UP.act.getWindow().getDecorView().findViewById(android.R.id.content);
                        v.removeView(ad.container);
                        mInterstitialAd.load(pos);
                        if (ad.req != null) {
                            JSONObject req = ad.req;
                            req.remove("error");
                            req.put("ret", 0);
                            req.put("event", "close");
                            ad.ready = false;
                            if (ad.callback != null) {
                                service_callback.callback(ad.callback, req.toString(), 0);
                            } else {
                                service_callback.callback(UP.client, req.toString(), 0);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdFailed(String s) {
                    try {
                        debug.out("onAdFailed:" + s + ";config=" + ad.config.toString());
                        ad.ready = false;
                        // After a failure the worker is recycled and detached, and the reload
                        // waits 180 * 1000 ms = 3 minutes rather than starting at once as click
                        // and dismiss do.
                        final IAdWorker mInterstitialAd = (IAdWorker) ad.ad;

                        try {
                            mInterstitialAd.recycle();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        ViewGroup v = (ViewGroup) UP.act.getWindow().getDecorView().findViewById(android.R.id.content);
                        v.removeView(ad.container);

                        Handler mainhandler = new Handler(Looper.getMainLooper());
                        mainhandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mInterstitialAd.load(pos);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 180 * 1000);
                        // The error event reaches a requester only if get_ad attached one;
                        // failures during background loading are just logged.
                        if (ad.req != null) {
                            JSONObject req = ad.req;
                            req.remove("error");
                            req.put("ret", 0);
                            req.put("event", "error");
                            ad.ready = false;
                            if (ad.callback != null) {
                                service_callback.callback(ad.callback, req.toString(), 0);
                            } else {
                                service_callback.callback(UP.client, req.toString(), 0);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onAdLoaded(int i) {
                    try {
                        debug.out("onAdLoaded:" + ad.config.toString());
                        // exec() weights positions by this flag and checks it against
                        // worker.isReady() each time it selects.
                        ad.ready = true;
                        ViewGroup v = (ViewGroup) UP.act.getWindow().getDecorView().findViewById(android.R.id.content);
                        // Removes the container that get_ad attached when it had to load instead
                        // of show. The ad is not shown from here; the caller gets a ready event
                        // and must call get_ad again.
                        v.removeView(ad.container);

                        // With no request attached yet, readiness is announced to UP.client as a
                        // get_ad message carrying this code, type interstitial and ret 0.
                        if (ad.req == null) {
                            JSONObject req = new JSONObject();
                            req.put("method", "get_ad");
                            req.put("code", ad.config.optString("code"));
                            req.put("type", "interstitial");
                            req.put("event", "ready");
                            req.put("ret", 0);
                            req.put("action", "");
                            service_callback.callback(UP.client, req.toString(), 0);
                        } else {
                            JSONObject req = ad.req;
                            req.remove("error");
                            req.put("ret", 0);
                            req.put("event", "ready");

                            IAdWorker mInterstitialAd = (IAdWorker) ad.ad;

                            // Starts another load if the worker does not report ready despite this
                            // callback.
                            if (!mInterstitialAd.isReady()) {
                                mInterstitialAd.load(pos);
                            }

                            if (ad.callback != null) {
                                service_callback.callback(ad.callback, req.toString(), 0);
                            } else {
                                service_callback.callback(UP.client, req.toString(), 0);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // The worker renders into ad.container, which get_ad adds to the activity's content
            // view before calling show().
            IAdWorker mInterstitialAd = AdWorkerFactory.getAdWorker(UP.act, ad.container, mAdListener, AdType.AD_INTERSTITIAL);
            ad.listen = mAdListener;
            mInterstitialAd.load(pos); //第三方插屏广告位的id
            ad.ad = mInterstitialAd;
        } else if ("video".equals(type)) {
            // For video, pos is bound when the worker is created, so later load() calls take no
            // argument.
            final String pos = ad.adconfig.getString("pos");

            // This follows the interstitial listener's reporting pattern and adds a finish event
            // when playback completes.
            MimoVideoListener listen = new MimoVideoListener() {

                @Override
                public void onStimulateSuccess() {

                }

                @Override
                public void onVideoStart() {
                    debug.out("onVideoStart");
                }

                @Override
                public void onVideoPause() {
                    debug.out("onVideoPause");
                }

                @Override
                public void onAdPresent() {
                    try {
                        debug.out("onAdPresent");

                        if (ad.req != null) {
                            JSONObject req = ad.req;
                            req.remove("error");
                            req.put("ret", 0);
                            req.put("event", "show");
                            if (ad.callback != null) {
                                service_callback.callback(ad.callback, req.toString(), 0);
                            } else {
                                service_callback.callback(UP.client, req.toString(), 0);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdFailed(String s) {
                    try {
                        debug.out("onAdFailed:" + s + ";config=" + ad.config.toString());
                        ad.ready = false;
                        // A failed video load recycles the worker and retries after 3 minutes.
                        // Here the container is detached only when a request is attached.
                        final IVideoAdWorker mVideoAd = (IVideoAdWorker) ad.ad;

                        try {
                            mVideoAd.recycle();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }

                        Handler mainhandler = new Handler(Looper.getMainLooper());
                        mainhandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mVideoAd.load();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 180 * 1000);
                        if (ad.req != null) {
                            JSONObject req = ad.req;
                            req.put("ret", 0);
                            req.put("event", "error");
                            ad.ready = false;
                            ViewGroup v = (ViewGroup) UP.act.getWindow().getDecorView().findViewById(android.R.id.content);
                            v.removeView(ad.container);
                            if (ad.callback != null) {
                                service_callback.callback(ad.callback, req.toString(), 0);
                            } else {
                                service_callback.callback(UP.client, req.toString(), 0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdLoaded(int i) {
                    try {
                        debug.out("onAdLoaded:" + ad.config.toString());
                        ad.ready = true;
                        // Before any get_ad, readiness goes to UP.client as a synthetic get_ad
                        // message with type video.
                        if (ad.req == null) {
                            JSONObject req = new JSONObject();
                            req.put("method", "get_ad");
                            req.put("code", ad.config.optString("code"));
                            req.put("type", "video");
                            req.put("event", "ready");
                            req.put("ret", 0);
                            req.put("action", "");
                            service_callback.callback(UP.client, req.toString(), 0);
                        } else {
                            JSONObject req = ad.req;
                            req.remove("error");
                            req.put("ret", 0);
                            req.put("event", "ready");

                            // Detaches the container that get_ad added while the video was still
                            // loading; nothing is played from here.
                            ViewGroup v = (ViewGroup) UP.act.getWindow().getDecorView().findViewById(android.R.id.content);
                            v.removeView(ad.container);


                            IVideoAdWorker mVideoAd = (IVideoAdWorker) ad.ad;

                            if (!mVideoAd.isReady()) {
                                mVideoAd.load();
                            }

                            if (ad.callback != null) {
                                service_callback.callback(ad.callback, req.toString(), 0);
                            } else {
                                service_callback.callback(UP.client, req.toString(), 0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onVideoComplete() {
                    try {
                        debug.out("onVideoComplete");

                        // The next load starts right after playback, so a later get_ad may find
                        // the worker ready. ready is cleared only when a request is attached.
                        IVideoAdWorker mVideoAd = (IVideoAdWorker) ad.ad;

                        if (!mVideoAd.isReady()) {
                            mVideoAd.load();
                        } else {
                            debug.out("onVideoComplete ready");
                        }

                        if (ad.req != null) {
                            JSONObject req = ad.req;
                            req.remove("error");
                            req.put("ret", 0);
                            req.put("event", "finish");
                            ad.ready = false;
                            ViewGroup v = (ViewGroup) UP.act.getWindow().getDecorView().findViewById(android.R.id.content);
                            v.removeView(ad.container);
                            if (ad.callback != null) {
                                service_callback.callback(ad.callback, req.toString(), 0);
                            } else {
                                service_callback.callback(UP.client, req.toString(), 0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdClick() {
                    try {
                        debug.out("onAdClick");
                        // A click recycles the worker and reloads it if needed, but leaves ready
                        // unchanged.
                        final IVideoAdWorker mVideoAd = (IVideoAdWorker) ad.ad;

                        try {
                            mVideoAd.recycle();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        if (!mVideoAd.isReady()) {
                            mVideoAd.load();
                        } else {
                            debug.out("onAdClick video ready");
                        }

                        if (ad.req != null) {
                            JSONObject req = ad.req;
                            req.remove("error");
                            req.put("ret", 0);
                            req.put("event", "click");
                            ViewGroup v = (ViewGroup) UP.act.getWindow().getDecorView().findViewById(android.R.id.content);
                            v.removeView(ad.container);
                            if (ad.callback != null) {
                                service_callback.callback(ad.callback, req.toString(), 0);
                            } else {
                                service_callback.callback(UP.client, req.toString(), 0);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdDismissed() {
                    try {
                        debug.out("onAdClick");
                        // A dismiss recycles and reloads like a click, but also clears ready and
                        // reports close when a request is attached.
                        final IVideoAdWorker mVideoAd = (IVideoAdWorker) ad.ad;

                        try {
                            mVideoAd.recycle();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        if (!mVideoAd.isReady()) {
                            mVideoAd.load();
                        } else {
                            debug.out("onAdClick video ready");
                        }
                        if (ad.req != null) {
                            JSONObject req = ad.req;
                            req.remove("error");
                            req.put("ret", 0);
                            req.put("event", "close");
                            ad.ready = false;
                            ViewGroup v = (ViewGroup) UP.act.getWindow().getDecorView().findViewById(android.R.id.content);
                            v.removeView(ad.container);
                            if (ad.callback != null) {
                                service_callback.callback(ad.callback, req.toString(), 0);
                            } else {
                                service_callback.callback(UP.client, req.toString(), 0);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // The worker uses the plaster video ad type. The listener is set before load(), so the
            // first load result reaches it.
            final IVideoAdWorker mVideoAd = AdWorkerFactory.getVideoAdWorker(UP.act, pos, AdType.AD_PLASTER_VIDEO);
            ad.listen = listen;
            mVideoAd.setListener(listen);
            mVideoAd.load();
            ad.ad = mVideoAd;
        }
    }

    /**
     * Returns the capability JSON the host reads: name MIAD, methods start_app, exit_game, get_ad
     * and has_ad, and types interstitial and video. On a JSON error it returns the previous info,
     * or null if none was built yet.
     */
    public String getInfo() {
        try {
            JSONObject json = new JSONObject();
            json.put("name", "MIAD");
            JSONArray supportType = new JSONArray();
            supportType.put("interstitial");
            supportType.put("video");
            JSONArray support = new JSONArray();
            support.put("start_app");
            support.put("exit_game");

            support.put("get_ad");
            support.put("has_ad");

            json.put("support", support);
            json.put("supporttype", supportType);

            info = json.toString();
            debug.out("MiadPlugin getinfo");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Gives the position a new, unattached FrameLayout created on UP.act; the one argument is not
     * read.
     */
    public void createviewgroup(ADInfo ad, JSONObject one) {

        FrameLayout layout = new FrameLayout(UP.act);

        ad.container = layout;


    }

    /**
     * Handles requests of type banner, interstitial or video. It looks up the positions for
     * json.code, weights each ready position by its count and picks one at random. has_ad only
     * replies with 0 or -2. get_ad attaches the request and reply to the chosen position and shows
     * it on the UI thread; the outcome arrives later through that position's listener. Other
     * methods for a known code still attach the request but send no reply, and other types get no
     * reply at all.
     */
    @Override
    public void exec(final String src, final Object reply) {
        try {
            JSONObject json = new JSONObject(src);

            final String method = json.optString("method", "unknow");
            debug.out("miad src===" + src);
            // A missing type or code throws here, and the catch block answers with ret -2.
            final String type = json.getString("type");
            if ("banner".equals(type) || "interstitial".equals(type) || "video".equals(type)) {
                String code = json.getString("code");
                final JSONObject data = json;
                if (ad == null) {

                } else {
                    List<ADInfo> list = ad.get(code);
                    if (list != null) {
                        int max = 0;
                        final ADInfo select;
                        ADInfo t = null;
                        Iterator<ADInfo> it = list.iterator();

                        // The first pass gives each position a half-open range [count_a, count_b)
                        // on 0..max, and non-ready positions get an empty range. Example: counts 2
                        // (ready), 5 (not ready) and 3 (ready) give [0,2), [2,2), [2,5) and max 5.
                        while (it.hasNext()) {
                            ADInfo one = it.next();
                            final IAdWorker worker = (IAdWorker) one.ad;
                            one.count_a = max;
                            if (one.ready) {
                                // A position flagged ready whose worker no longer reports ready
                                // loses its flag for later calls, but it still gets weight in this
                                // one.
                                if (worker.isReady()) {
                                    debug.out("ad is ready " + one.adconfig.toString());
                                } else {
                                    debug.out("ad is not really ready " + one.adconfig.toString());
                                    one.ready = false;
                                }
                                // count defaults to 1, so positions without it are equally likely.
                                max = max + one.adconfig.optInt("count", 1);
                            }
                            one.count_b = max;
                        }
                        // With no ready position, or only zero counts, both has_ad and get_ad
                        // reply with ret -2.
                        if (max == 0) {
                            json.put("ret", -2);
                            service_callback.callback(reply, json.toString(), -2);
                        } else {
                            // weighted random pick among the ready ads
                            Random random = new Random();
                            // sel lands in exactly one non-empty range. In the example above, sel
                            // 0 or 1 picks the first position and 2 to 4 picks the third.
                            int sel = random.nextInt(max);
                            it = list.iterator();
                            while (it.hasNext()) {
                                ADInfo one = it.next();
                                if (one.count_a <= sel && sel < one.count_b) {
                                    // has_ad leaves the stored request alone, so a pending get_ad
                                    // keeps receiving its events.
                                    if (!"has_ad".equals(method)) {
                                        one.req = data;
                                        one.callback = reply;
                                    }
                                    t = one;
                                    break;
                                }
                            }
                            select = t;
                            if ("has_ad".equals(method)) {
                                // With max > 0 and non-negative counts the ranges cover 0..max-1,
                                // so a position is always found and has_ad answers 0.
                                int s = select != null ? 0 : -2;
                                json.put("ret", s);
                                service_callback.callback(reply, json.toString(), s);
                                return;
                            }
                            if ("get_ad".equals(method)) {
                                // View and worker calls run on the UI thread. No immediate reply
                                // is sent; the listener events report the outcome.
                                UP.act.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if ("interstitial".equals(type)) {

                                                ViewGroup v = (ViewGroup) UP.act.getWindow().getDecorView().findViewById(android.R.id.content);
                                                // The container is detached first because addView()
                                                // throws for a view that already has a parent.
                                                if (select.container.getParent() != null) {
                                                    v.removeView(select.container);
                                                }
                                                v.addView(select.container);
                                                IAdWorker mInterstitialAd = (IAdWorker) select.ad;
                                                // If the ad is not ready, only a load is started and
                                                // the container stays attached until onAdLoaded or
                                                // onAdFailed removes it.
                                                if (!mInterstitialAd.isReady()) {
                                                    String pos = select.adconfig.getString("pos");
                                                    mInterstitialAd.load(pos);
                                                } else {

                                                    mInterstitialAd.show();
                                                }
                                            } else if ("video".equals(type)) {
                                                ViewGroup v = (ViewGroup) UP.act.getWindow().getDecorView().findViewById(android.R.id.content);
                                                if (select.container.getParent() != null) {
                                                    v.removeView(select.container);
                                                }
                                                v.addView(select.container);
                                                final ViewGroup container = select.container;
                                                final IVideoAdWorker mVideoAd = (IVideoAdWorker) select.ad;
                                                if (!mVideoAd.isReady()) {
                                                    mVideoAd.load();
                                                }
                                                // show() and play() run on a new background thread.
                                                // If either throws, the request JSON is answered
                                                // with event error and ret 0.
                                                Thread t = new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            mVideoAd.show(container);
                                                            mVideoAd.play();
                                                        } catch (Exception e) {
                                                            try {
                                                                data.put("ret", 0);
                                                                data.put("event", "error");
                                                                service_callback.callback(reply, data.toString(), 0);
                                                            } catch (Exception e2) {

                                                            }
                                                        }
                                                    }
                                                });
                                                t.start();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // A code with no configured positions gets ret -2.
                        json.put("ret", -2);
                        service_callback.callback(reply, json.toString(), -2);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The error reply is rebuilt from the original src so it echoes the request fields;
            // pay requests become pay_result with order and orderId set to exception. If src is
            // not valid JSON, no reply is sent.
            try {
                JSONObject json = new JSONObject(src);
                final String method = json.optString("method", "unknow");
                if ("pay".equals(method)) {
                    json.put("method", "pay_result");
                    json.put("order", "exception");
                    json.put("orderId", "exception");
                }
                json.put("ret", -2);
                service_callback.callback(reply, json.toString(), -2);
            } catch (Exception e2) {

            }
        }
    }

    @Override
    public void onResume(String src, final Object reply) {
        try {
            if (init_flag == 0) {
                if (ad.size() == 0) {
                    init_ad();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause(String src, Object reply) {
        try {
            if (init_flag == 0) {
                if (ad.size() == 0) {
                    init_ad();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy(String src, Object reply) {
        try {

            for (Map.Entry<String, List<ADInfo>> entry : ad.entrySet()) {
                List<ADInfo> list = entry.getValue();
                Iterator<ADInfo> it = list.iterator();
                while (it.hasNext()) {
                    ADInfo one = it.next();
                    IAdWorker worker = (IAdWorker) one.ad;
                    try {
                        worker.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(String src, final Object reply) {

    }

    @Override
    public void onActivityResult(String s, Object o) {

    }

}
