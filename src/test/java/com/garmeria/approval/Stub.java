package com.garmeria.approval;

import android.app.Dialog;
import android.os.Looper;

import com.garmeria.common.AppUtil;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Callable;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stub server of stubs/ on the port of the shipped settings for one test, gives the app
 * other settings for that test, and waits for the app's background work.
 */
public class Stub extends ExternalResource {

    public StubServer server;
    private final Properties changed = new Properties();

    @Override
    protected void before() throws Throwable {
        // dmax SpotsDialog animates forever; a paused Choreographer lets the screens come up.
        ShadowChoreographer.setPaused(true);
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @Override
    protected void after() {
        server.stop();
        settings().putAll(changed);
    }

    /** Gives the app another setting for this test only (the settings AppUtil has read). */
    public void setting(String key, String value) {
        changed.putIfAbsent(key, settings().getProperty(key));
        settings().setProperty(key, value);
    }

    private static Properties settings() {
        AppUtil.getConfig(RuntimeEnvironment.getApplication(), "");
        return ReflectionHelpers.getStaticField(AppUtil.class, "settings");
    }

    /** Launches Main and waits until its sign-in has ended. */
    public ActivityController<Main> launch() throws Exception {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        Dialog welcome = ShadowDialog.getLatestDialog();
        waitFor(() -> !welcome.isShowing());
        // the location permission's request
        shadowOf(main.get()).getNextStartedActivity();
        return main;
    }

    /** Runs the main looper until the condition holds (at most twenty seconds). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // A frame's time: the paused Choreographer then draws, which lifts its sync barrier.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
