package io.privora.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cloud.CloudServer;
import io.privora.android.core.PrivoRaAPI;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * What Android does for the app under Robolectric: it starts the cloud stand-in (a fresh store
 * from stubs/cloud/seed.json) and points the app at it, opens the manifest's launcher activity,
 * binds the API service the application asks for, runs the main looper while the app works and
 * opens each activity the app starts.
 */
public final class AppHost {
    private static int cloudPort;
    private static ServiceController<PrivoRaAPI> api;
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    private AppHost() {
    }

    /** Starts the cloud stand-in on the same port for the whole run, with its seed reloaded. */
    public static String cloud() throws Exception {
        String url = CloudServer.start(cloudPort);
        cloudPort = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
        System.setProperty("privora.api_base", url);
        return url;
    }

    /**
     * Clears the app's singletons after a test, as a new process would, so the next test's
     * application builds its own (Robolectric keeps static fields between tests of a class).
     */
    public static void reset() throws Exception {
        // The last test's screens close, so their fragments stop their refresh timers, and the
        // timers and worker threads (chart and session loaders) finish what is already set: a job
        // that ran after the clearing would build a half-made service for the old application.
        for (ActivityController<? extends Activity> c : opened) {
            Lifecycle.State state = c.get() instanceof LifecycleOwner
                    ? ((LifecycleOwner) c.get()).getLifecycle().getCurrentState() : Lifecycle.State.RESUMED;
            try {
                if (state.isAtLeast(Lifecycle.State.RESUMED)) c.pause();
                if (state.isAtLeast(Lifecycle.State.STARTED)) c.stop();
                if (state != Lifecycle.State.DESTROYED) c.destroy();
            } catch (RuntimeException closing) {
                // a screen that fails to close is left as it is
            }
        }
        try {
            runUntil(() -> false, 3);
        } catch (RuntimeException lastTestsWork) {
            // the last test's app failing on its way out is not this test's concern
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.isAlive() && ((HandlerThread) thread).getLooper() != null) {
                try {
                    shadowOf(((HandlerThread) thread).getLooper()).idle();
                } catch (RuntimeException quitting) {
                    // a looper that is quitting takes no more work
                }
            }
        }
        String[] singletons = {"core.PrivoRaService", "core.PrivoRaAPI", "core.PrivoRaCache", "core.PrivoRaBluetooth",
                "core.PrivoRaGapFill", "ssl.SslUtility", "templogmanagement.FBTempLogManager", "templogmanagement.FBTempLogDatastore",
                "analyzemanagement.controllers.AnalyzeManager", "DriveProgramManagement.DriveProgramManager"};
        for (String name : singletons) {
            java.lang.reflect.Field field = Class.forName("io.privora.android." + name).getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        if (api != null) {
            api.destroy();
            api = null;
        }
        opened.clear();
        // As in a new process, no earlier application's error handler is left to start its screens.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // The local broadcast bus is a library singleton: without this the last test's services
        // and screens stay registered and answer this test's broadcasts too.
        java.lang.reflect.Field bus = LocalBroadcastManager.class.getDeclaredField("mInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Opens the launcher activity that the manifest names, as the launcher does. */
    public static Activity launch() throws Exception {
        PrivoRaApplication app = (PrivoRaApplication) RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        Class<?> launcher = Class.forName(found.get(0).activityInfo.name);
        Activity activity = open(Robolectric.buildActivity(launcher.asSubclass(Activity.class), main));
        // The system creates a bound service once the application asks for it; the app asks in
        // PrivoRaApplication.startServices and registers through its current activity.
        api = Robolectric.buildService(PrivoRaAPI.class, new Intent(app, PrivoRaAPI.class).addCategory("fbapitag")).create().bind();
        return activity;
    }

    /**
     * For any test that needs a signed-in app: starts the cloud stand-in,
     * launches the app (Splash -> LoginActivity, as a new install has no token), fills in the
     * seed account cook@example.com / smokering1, taps Sign in and follows to MainActivity,
     * which it returns. Call AppHost.reset() in @After when a class has several tests.
     */
    public static Activity login() throws Exception {
        return login("cook@example.com", "smokering1");
    }

    /** As login(), with the given account (it must exist in the stand-in's store). */
    public static Activity login(String email, String password) throws Exception {
        cloud();
        return signIn(email, password);
    }

    /** As login(email, password) on the store as it is, e.g. changed by a test after cloud(). */
    public static Activity signIn(String email, String password) throws Exception {
        Activity screen = follow(launch(), 8);
        if (!(screen instanceof LoginActivity)) {
            throw new IllegalStateException("expected LoginActivity, reached " + screen);
        }
        ((TextView) screen.findViewById(R.id.login_email)).setText(email);
        ((TextView) screen.findViewById(R.id.login_password)).setText(password);
        screen.findViewById(R.id.action_login_submit).performClick();
        Activity[] main = {null};
        runUntil(() -> {
            Activity opened = next();
            if (opened != null && opened.getClass() == MainActivity.class) {
                main[0] = opened;
            }
            return main[0] != null;
        }, 15);
        if (main[0] == null) {
            throw new IllegalStateException("login did not reach MainActivity");
        }
        return main[0];
    }

    /**
     * Runs the main looper and the clock until the condition holds, for at most the given seconds
     * of both real time and the app's clock (a busy machine runs the clock slower).
     */
    public static boolean runUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        long clockEnd = SystemClock.uptimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end || SystemClock.uptimeMillis() < clockEnd) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Opens the next activity the app started, if any, as the system would. */
    public static Activity next() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            return open(Robolectric.buildActivity(type, started));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shows an activity; the activities that have finished by then are paused before it and
     * stopped and destroyed after it, as Android does, so a finished screen's receivers and timers
     * (e.g. Splash's poll) no longer start screens.
     */
    private static Activity open(ActivityController<? extends Activity> controller) {
        List<ActivityController<? extends Activity>> finished = new ArrayList<>();
        for (ActivityController<? extends Activity> c : opened) {
            if (c.get().isFinishing()) {
                finished.add(c.pause());
            }
        }
        opened.add(controller.setup());
        for (ActivityController<? extends Activity> c : finished) {
            c.stop().destroy();
            opened.remove(c);
        }
        return controller.get();
    }

    /**
     * Pauses, stops and destroys the activities that have finished, as
     * Android does when the screen below comes back (e.g. a form's onPause save after finish()).
     */
    public static void closeFinished() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(opened)) {
            if (c.get().isFinishing()) {
                c.pause().stop().destroy();
                opened.remove(c);
            }
        }
    }

    /**
     * Back on the top activity, as Android does it: the top one finishes
     * and is closed, and the one below comes back to the front (paused while it was covered, then
     * resumed, so it is the app's current activity again). Returns the one below.
     */
    public static Activity back(Activity top) {
        top.onBackPressed();
        closeFinished();
        ActivityController<? extends Activity> below = opened.get(opened.size() - 1);
        below.pause().resume();
        return below.get();
    }

    /** The app goes to the background and comes back, with the given activity on top. */
    public static void pauseAndResume(Activity activity) {
        for (ActivityController<? extends Activity> c : opened) {
            if (c.get() == activity) c.pause().resume();
        }
    }

    /** Follows the activities the app starts until it stays on one for the given seconds. */
    public static Activity follow(Activity current, int seconds) throws InterruptedException {
        Activity[] last = {current};
        runUntil(() -> {
            Activity opened = next();
            if (opened != null) {
                last[0] = opened;
            }
            return false;
        }, seconds);
        return last[0];
    }

    /** The texts a person sees on the activity, in screen order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                out.add("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
