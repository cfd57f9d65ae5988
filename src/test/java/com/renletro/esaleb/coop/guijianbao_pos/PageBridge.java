package com.renletro.esaleb.coop.guijianbao_pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The page's side of Cordova's bridge under Robolectric: starts MainActivity, then calls plugins as
 * cordova.js does (the exec prompt with the bridge secret) and polls the answers that come back to
 * the page. Activities that a plugin starts for a result are run and their result handed back.
 */
public class PageBridge {
    /** One plugin result as the page receives it. */
    public static class Result {
        /**
         * The id that exec made for the call this result answers.
         */
        public final String callbackId;
        /**
         * The ordinal of PluginResult.Status, as the queue sends it.
         */
        public final int status;
        /**
         * True while more answers may follow on the same callback.
         */
        public final boolean keepCallback;
        /**
         * The payload as text, with its type prefix removed by payload.
         */
        public final String message;

        Result(String callbackId, int status, boolean keepCallback, String message) {
            this.callbackId = callbackId;
            this.status = status;
            this.keepCallback = keepCallback;
            this.message = message;
        }

        public boolean ok() {
            // The queue carries the status ordinal, so success is OK's ordinal.
            return status == PluginResult.Status.OK.ordinal();
        }

        @Override
        public String toString() {
            return callbackId + " " + PluginResult.Status.values()[status] + " keep=" + keepCallback + " " + message;
        }
    }

    public final MainActivity activity;
    /** The activities now open, the top last. */
    public final List<Activity> screens = new ArrayList<>();
    /**
     * Every result from every callback, in arrival order. It is never cleared, so await filters it
     * by id.
     */
    public final List<Result> results = new ArrayList<>();
    public final CordovaWebView appView;
    private final CordovaBridge bridge;
    /**
     * Stays −1 until the first exec establishes the bridge secret; poll asks nothing while it is
     * negative.
     */
    private int secret = -1;
    /**
     * Callback ids are the service name followed by a counter, for example "ForwardPagePlugin1",
     * then "ForwardPagePlugin2".
     */
    private int nextCallback = 1;

    public PageBridge() {
        bindStandInServices();
        // The phone has an NFC reader (the ID-card readers read cards with it in reader mode).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The device plays every sound (Robolectric's MediaPlayer refuses sources it doesn't know).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // setup drives the activity through create, start and resume, so plugins set up at startup
        // are already loaded.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screens.add(activity);
        try {
            // CordovaActivity keeps appView in a private field, so it is read by reflection.
            Field view = CordovaActivity.class.getDeclaredField("appView");
            view.setAccessible(true);
            appView = (CordovaWebView) view.get(activity);
            Object engine = appView.getEngine();
            // The engine's bridge field is private too, and exec and poll go through it.
            Field field = engine.getClass().getDeclaredField("bridge");
            field.setAccessible(true);
            bridge = (CordovaBridge) field.get(engine);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Robolectric's WebView loads nothing: tell its client that the page started and finished,
        // as a WebView does, so Cordova clears its load timeout.
        WebView view = (WebView) appView.getView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Uses the same URL that url() reports, so Cordova treats its own page as the one that
        // finished loading.
        client.onPageStarted(view, url(), null);
        client.onPageFinished(view, url());
    }

    /**
     * Another app's service that the code binds by action and package is the stand-in (stubs/) that
     * the manifest declares with that action, its class's package (or the process it is declared
     * to run in) standing for the other app: each such bind, by package or by component, gets the
     * stand-in's binder, as Android would hand over the other app's.
     */
    public static void bindStandInServices() {
        // Walks the app's own declared services and maps each non-app one onto its actions.
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        try {
            ServiceInfo[] services = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            // A package with no services yields null here and is treated as an empty array.
            for (ServiceInfo service : services == null ? new ServiceInfo[0] : services) {
                // The vendor is the class name without its last segment, for example "a.b.Svc"
                // gives "a.b".
                String vendor = service.name.substring(0, service.name.lastIndexOf('.'));
                // The app's own services are bound normally and are skipped.
                if (vendor.startsWith(app.getPackageName())) {
                    continue;
                }
                // A process name outside the app's package overrides the vendor taken from the
                // class name.
                if (service.processName != null && !service.processName.startsWith(app.getPackageName())) {
                    vendor = service.processName;
                }
                Class<? extends Service> type = Class.forName(service.name).asSubclass(Service.class);
                for (IntentFilter filter : shadowOf(pm).getIntentFiltersForService(new ComponentName(app, service.name))) {
                    for (int i = 0; i < filter.countActions(); i++) {
                        // Each action gets two bindings, by package and by explicit component,
                        // both returning the same binder.
                        Intent intent = new Intent(filter.getAction(i)).setPackage(vendor);
                        ComponentName component = new ComponentName(vendor, service.name);
                        IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
                        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
                        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                                new Intent(filter.getAction(i)).setComponent(component), component, binder);
                    }
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return appView.getUrl();
    }

    /** Calls Service.action with the JSON args as cordova.exec does; returns the callback id. */
    public String exec(String service, String action, JSONArray args) {
        // On the first call the secret is established with the poll-mode init prompt, and the
        // returned number is kept for later prompts.
        if (!bridge.isSecretEstablished()) {
            // cordova.js's bridge start: polling mode (NoOpBridgeMode, index 0) and the secret.
            secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
        }
        String callbackId = service + (nextCallback++);
        // The exec prompt's head is the JSON array [secret, service, action, callbackId], and the
        // arguments travel as the prompt's default value.
        String head = new JSONArray().put(secret).put(service).put(action).put(callbackId).toString();
        // The exec prompt can answer with queued messages straight away, so its reply is parsed
        // like a poll.
        take(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", args.toString(), "gap:" + head));
        return callbackId;
    }

    /**
     * Idles the main looper and polls until callbackId has its last answer (one without
     * keep-callback), or quietMillis pass with nothing new; runs activities started for a result.
     */
    public List<Result> await(String callbackId, long quietMillis) {
        List<Result> mine = new ArrayList<>();
        long quietSince = System.currentTimeMillis();
        // Loops while there is no answer yet or the last one keeps the callback.
        while (mine.isEmpty() || mine.get(mine.size() - 1).keepCallback) {
            int before = results.size();
            // The order is deliberate: idling runs posted work, polling collects its answers,
            // started activities run, and then the camera ticks for the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            poll();
            runStartedActivities();
            CameraFeed.tick(screens);
            // Rebuilt from all results on every pass, so answers that came back during exec are
            // included.
            mine.clear();
            for (Result r : results) {
                if (r.callbackId.equals(callbackId)) {
                    mine.add(r);
                }
            }
            // New results for any callback reset the quiet timer, not only results for this id.
            if (results.size() > before) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince >= quietMillis) {
                break;
            }
            // A real 20 ms sleep gives plugin background threads time to post work.
            sleep(20);
        }
        return mine;
    }

    /** Collects what the queue holds for the page now. */
    public void poll() {
        String packed;
        do {
            // Without a secret there is nothing to poll, and null ends the loop.
            packed = secret < 0 ? null : bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_poll:" + secret);
            take(packed);
        } while (packed != null && packed.endsWith("*"));
    }

    /** Runs each app activity started for a result until it finishes, and hands the result back. */
    public void runStartedActivities() {
        // Scans from the top screen downward, taking each screen's next pending intent for a
        // result.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity caller = screens.get(i);
            ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
            if (started == null) {
                continue;
            }
            // Only explicit intents naming an app Activity are run. Any other intent has already
            // been taken off the queue and is not offered again.
            Class<? extends Activity> type = appActivity(started.intent);
            if (type == null) {
                continue;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, started.intent).setup();
            Activity screen = controller.get();
            screens.add(screen);
            // The screenMillis system property limits each screen's run, with a default of 10 s.
            long until = System.currentTimeMillis() + Long.getLong("screenMillis", 10000);
            // Recurses while waiting, so a screen started by this screen runs and returns its
            // result first.
            while (!screen.isFinishing() && System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle();
                runStartedActivities();
                CameraFeed.tick(screens);
                sleep(20);
            }
            // A screen still open at the timeout stays in screens and its caller gets no result.
            if (screen.isFinishing()) {
                ShadowActivity shadow = shadowOf(screen);
                // Surfaces are destroyed before the lifecycle teardown, as happens when a window
                // goes away.
                CameraFeed.close(screen);
                controller.pause().stop().destroy();
                screens.remove(screen);
                shadowOf(caller).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            // After handling one intent, the next pass of the loop restarts the scan from the new
            // top.
            i = screens.size();
        }
    }

    /** Opens a screen on top, as Android does for an explicit intent. */
    public Activity open(Intent intent) {
        Activity screen = Robolectric.buildActivity(appActivity(intent), intent).setup().get();
        screens.add(screen);
        return screen;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> appActivity(Intent intent) {
        // An implicit intent names no class, so it yields null.
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // A class that exists but is not an Activity also yields null.
            return Activity.class.isAssignableFrom(type) ? (Class<? extends Activity>) type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Decodes NativeToJsMessageQueue's packed messages ("len msg" each, '*' when more wait). */
    private void take(String packed) {
        // Null, empty and '@'-prefixed replies carry no messages and are ignored.
        if (packed == null || packed.isEmpty() || packed.startsWith("@")) {
            return;
        }
        int at = 0;
        // Each entry is a decimal length, a space, then that many characters; a '*' at an entry
        // boundary stops the parse.
        while (at < packed.length() && packed.charAt(at) != '*') {
            int space = packed.indexOf(' ', at);
            // For example, "10 S11 F1 sok" has length 10, so message is "S11 F1 sok".
            int length = Integer.parseInt(packed.substring(at, space));
            String message = packed.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            // Messages starting with 'J' carry script rather than a callback result and are
            // skipped.
            if (message.charAt(0) == 'J') {
                continue;
            }
            // In "S11 F1 sok", character 1 is '1' so keep is true, the status is "1", the id is
            // "F1" and the payload is "sok", which becomes "ok".
            boolean keep = message.charAt(1) == '1';
            int statusEnd = message.indexOf(' ');
            int idEnd = message.indexOf(' ', statusEnd + 1);
            int status = Integer.parseInt(message.substring(2, statusEnd));
            results.add(new Result(message.substring(statusEnd + 1, idEnd), status, keep, payload(message.substring(idEnd + 1))));
        }
    }

    private static String payload(String encoded) {
        // An empty payload stays empty rather than failing on charAt.
        if (encoded.isEmpty()) {
            return "";
        }
        // The first character tags the type: prefixed kinds lose the tag, N, t and f become
        // literal text, and anything else is returned whole.
        switch (encoded.charAt(0)) {
            case 's':
            case 'n':
            case 'S':
            case 'A':
                return encoded.substring(1);
            case 'N':
                return "null";
            case 't':
                return "true";
            case 'f':
                return "false";
            default:
                return encoded;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
