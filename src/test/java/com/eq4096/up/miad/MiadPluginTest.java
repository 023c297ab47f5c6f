/*
 * Tests MiadPlugin under Robolectric. setUp gives it a fresh activity, a config with c1 and
 * miad_params, and two recorders: one for events pushed through UP.client, one for replies to
 * exec. Each test builds a plugin, idles the main looper so the workers' posted load results reach
 * their listeners, then drives exec with JSON requests or calls a listener directly and compares
 * the recorded event names. UP.act, UP.client and service.config are static, so setUp must run
 * before every test to undo what the last test changed.
 */
package com.eq4096.up.miad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiadPluginTest {

    /**
     * Gives code pause two interstitial positions (a, b) and code reward one video position (v),
     * so a full load reports three ready events.
     */
    private static final String PARAMS = "{\"ad_config\":["
            + "{\"code\":\"pause\",\"adtype\":\"interstitial\",\"ad\":[{\"pos\":\"a\",\"count\":1},{\"pos\":\"b\",\"count\":1}]},"
            + "{\"code\":\"reward\",\"adtype\":\"video\",\"ad\":[{\"pos\":\"v\"}]}]}";

    /**
     * Holds events the plugin sends on its own through UP.client; replies holds answers to exec.
     */
    private final List<JSONObject> client = new ArrayList<>();
    private final List<JSONObject> replies = new ArrayList<>();
    private final BiConsumer<String, Integer> reply = record(replies);
    private Activity act;

    @Before
    public void setUp() throws Exception {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        UP.act = act;
        UP.client = record(client);
        // With c1 at 1 the plugin loads; startWaitsForC1AndForTheActivity shows that 0 keeps every
        // position unloaded.
        service.config = new JSONObject().put("c1", 1).put("miad_params", PARAMS);
    }

    /**
     * Checks that each result's "ret" field matches the ret argument. A failed assertEquals is an
     * Error, so the catch lets it through; only JSON parse errors are wrapped.
     */
    private static BiConsumer<String, Integer> record(List<JSONObject> into) {
        return (result, ret) -> {
            try {
                JSONObject json = new JSONObject(result);
                assertEquals(json.getInt("ret"), (int) ret);
                into.add(json);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    /**
     * Later tests never call onResume, so they rely on construction alone loading every position
     * when c1 is 1 and an activity is set; the idle runs the posted load results.
     */
    private MiadPlugin start() {
        MiadPlugin plugin = new MiadPlugin();
        idle();
        return plugin;
    }

    /**
     * Fifty milliseconds is enough for the workers' posts, which carry no delay.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private List<String> events(List<JSONObject> from) {
        List<String> out = new ArrayList<>();
        for (JSONObject json : from) {
            // A reply with no event becomes "ret" plus its code, so {"ret":-2} reads "ret -2".
            out.add(json.optString("event", "ret " + json.optInt("ret")));
        }
        return out;
    }

    private ViewGroup content() {
        return act.findViewById(android.R.id.content);
    }

    @Test
    public void startLoadsEveryPositionAndTellsTheClientReady() throws Exception {
        MiadPlugin plugin = new MiadPlugin();
        plugin.onResume("", null);
        idle();

        assertEquals(2, plugin.ad.get("pause").size());
        assertEquals(1, plugin.ad.get("reward").size());
        // One ready per position: pause's two come first, reward's last at index 2.
        assertEquals(3, client.size());
        for (JSONObject ready : client) {
            assertEquals("ready", ready.getString("event"));
            assertEquals("get_ad", ready.getString("method"));
        }
        assertEquals("pause", client.get(0).getString("code"));
        assertEquals("interstitial", client.get(0).getString("type"));
        assertEquals("reward", client.get(2).getString("code"));
        assertEquals("video", client.get(2).getString("type"));
    }

    @Test
    public void startWaitsForC1AndForTheActivity() throws Exception {
        // With c1 at 0, even onResume loads nothing and tells the client nothing.
        service.config.put("c1", 0);
        MiadPlugin off = start();
        off.onResume("", null);
        idle();
        assertTrue(off.ad.isEmpty());
        assertTrue(client.isEmpty());

        service.config.put("c1", 1);
        // No activity at construction means nothing loads until onResume runs once the activity is
        // back.
        UP.act = null;
        MiadPlugin later = start();
        assertTrue(later.ad.isEmpty());
        UP.act = act;
        later.onResume("", null);
        idle();
        assertEquals(3, client.size());
    }

    @Test
    public void getInfoNamesWhatItSupports() throws Exception {
        JSONObject info = new JSONObject(start().getInfo());

        assertEquals("MIAD", info.getString("name"));
        // Compared as JSON text, so the order of names counts too.
        assertEquals("[\"start_app\",\"exit_game\",\"get_ad\",\"has_ad\"]", info.getJSONArray("support").toString());
        assertEquals("[\"interstitial\",\"video\"]", info.getJSONArray("supporttype").toString());
    }

    @Test
    public void hasAdAnswersZeroOnceAnAdIsReadyAndMinusTwoOtherwise() {
        MiadPlugin plugin = start();
        plugin.exec("{\"method\":\"has_ad\",\"type\":\"interstitial\",\"code\":\"pause\"}", reply);
        plugin.exec("{\"method\":\"has_ad\",\"type\":\"interstitial\",\"code\":\"unknown\"}", reply);
        // Failing both pause ads makes get_ad answer -2 like an unknown code.
        for (ADInfo info : plugin.ad.get("pause")) {
            ((MimoAdListener) info.listen).onAdFailed("no fill");
        }
        plugin.exec("{\"method\":\"get_ad\",\"type\":\"interstitial\",\"code\":\"pause\"}", reply);

        assertEquals(List.of("ret 0", "ret -2", "ret -2"), events(replies));
    }

    @Test
    public void getAdShowsTheInterstitialAndReportsCloseAndError() {
        MiadPlugin plugin = start();
        plugin.exec("{\"method\":\"get_ad\",\"type\":\"interstitial\",\"code\":\"pause\"}", reply);
        idle();
        // Either ready position may be chosen, so the shown one is found by its req being set.
        ADInfo shown = plugin.ad.get("pause").get(0).req != null ? plugin.ad.get("pause").get(0) : plugin.ad.get("pause").get(1);
        assertSame(content(), shown.container.getParent());
        assertEquals(List.of("show"), events(replies));

        ((MimoAdListener) shown.listen).onAdDismissed();
        idle();
        assertNull(shown.container.getParent());
        assertEquals(List.of("show", "close", "ready"), events(replies));

        ((MimoAdListener) shown.listen).onAdFailed("no fill");
        assertFalse(shown.ready);
        assertEquals(List.of("show", "close", "ready", "error"), events(replies));
    }

    @Test
    public void getAdOnlyPicksAnAdThatIsReadyNow() {
        MiadPlugin plugin = start();
        plugin.exec("{\"method\":\"has_ad\",\"type\":\"interstitial\",\"code\":\"pause\"}", reply);
        ADInfo a = plugin.ad.get("pause").get(0);
        ADInfo b = plugin.ad.get("pause").get(1);
        ((MimoAdListener) a.listen).onAdFailed("no fill");

        plugin.exec("{\"method\":\"get_ad\",\"type\":\"interstitial\",\"code\":\"pause\"}", reply);
        idle();

        assertSame(content(), b.container.getParent());
        assertNull(a.container.getParent());
        assertEquals("show", replies.get(replies.size() - 1).optString("event"));
    }

    @Test
    public void getAdPlaysTheVideoToTheEnd() throws Exception {
        MiadPlugin plugin = start();
        plugin.exec("{\"method\":\"get_ad\",\"type\":\"video\",\"code\":\"reward\"}", reply);
        // Polls up to 100 times; the sleep gives work off the main thread time to post, and idle
        // runs what it posted.
        for (int i = 0; i < 100 && !events(replies).contains("finish"); i++) {
            Thread.sleep(20);
            idle();
        }

        // Only the first two events are compared; any that follow are not checked.
        assertEquals(List.of("show", "finish"), events(replies).subList(0, 2));
    }

    @Test
    public void requestWithoutTypeGetsRetMinusTwo() {
        // A request with no type is refused with -2 before the code is looked at.
        start().exec("{\"method\":\"has_ad\",\"code\":\"pause\"}", reply);

        assertEquals(List.of("ret -2"), events(replies));
    }

    @Test
    public void onDestroyRecyclesEveryWorker() {
        MiadPlugin plugin = start();
        // Each worker's recycle clears ready, so every position in both codes reports not ready.
        plugin.onDestroy("", null);

        for (String code : new String[]{"pause", "reward"}) {
            for (ADInfo info : plugin.ad.get(code)) {
                assertFalse(((IAdWorker) info.ad).isReady());
            }
        }
    }
}
