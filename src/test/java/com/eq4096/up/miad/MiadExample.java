package com.eq4096.up.miad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BiConsumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the UP host's part for MiadPlugin under Robolectric: the host config from -Dconfig=,
 * one JSON request a line from -Drequests=, and every callback printed with its ret.
 */
@RunWith(RobolectricTestRunner.class)
public class MiadExample {

    @Test
    public void run() throws Exception {
        // Without -Dconfig this reads example/config.json; the whole file must be one JSON object.
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("config", "example/config.json"))));
        service.config = new JSONObject(config);
        // setup() takes the activity through to resumed. The plug-in needs UP.act before it can
        // start.
        UP.act = Robolectric.buildActivity(Activity.class).setup().get();
        BiConsumer<String, Integer> reply = (result, ret) -> System.out.println("<< ret " + ret + ": " + result);
        // Events nobody asked for go to UP.client, so they print through the same line as replies.
        UP.client = reply;

        MiadPlugin plugin = new MiadPlugin();
        System.out.println("info: " + plugin.getInfo());
        plugin.onResume("", reply);
        settle();

        for (String line : Files.readAllLines(Paths.get(System.getProperty("requests", "example/requests.txt")))) {
            // Blank lines are skipped; every other line is passed whole and must be one JSON
            // request.
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println(">> " + line);
            plugin.exec(line, reply);
            settle();
        }
        plugin.onDestroy("", reply);
    }

    /** Runs the main looper past the plug-in's start and lets the video's play thread post what it shows. */
    private static void settle() throws InterruptedException {
        // Ten rounds give 600 ms of looper time and about 200 ms of real time, so the play thread
        // can post.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            Thread.sleep(20);
        }
    }
}
