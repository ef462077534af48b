/*
 * Runs the app under Robolectric and plays every side it talks to. The constructor builds
 * MainActivity, takes the bridge's "androidBridge" message handler and posts addListener calls for
 * the EVENTS pairs. Each run() then posts a JSON message to that handler. pump() drains the
 * scripts that RecordingWebView captured and splits each fromNative payload: one whose callback id
 * is a listener's becomes an event, and any other becomes an answer. pump() also answers one
 * activity started for a result and starts any requested services, so every wait loop (await,
 * run's waitMs, announce) goes through it. The line field carries the current line's pick, press,
 * permission and screenMs keys to the handlers that pump reaches.
 */
package com.brivanix.zapyasyncai.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brivanix.zapyasyncai.BackgroundSyncService;
import com.brivanix.zapyasyncai.MainActivity;
import com.brivanix.zapyasyncai.QRScannerActivity;
import com.brivanix.zapyasyncai.stubs.AndroidKeyStoreStandIn;
import com.brivanix.zapyasyncai.stubs.MediaStoreStandIn;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethodHandle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Starts MainActivity under Robolectric and does the web half's part (plugin calls posted to the
 * bridge as Capacitor's native-bridge.js posts them, listeners for plugin events) and Android's
 * and the user's part (permissions, the document picker, started activities and services, the
 * network's mDNS services and beacons).
 *
 * <p>A line is one JSON object: a plugin call {"pluginId", "methodName", "options"}, with
 * "wait": false to go on without its answer, "waitMs" to wait for events after it,
 * "permission": "deny" to deny what it asks, "pick": [uris] (null: cancel) to answer the document
 * picker, "press": "Cancel" to press a button of a started screen; or {"nsd": [services]} to let
 * the network announce mDNS services; or {"beacon": {...}} to send a UDP beacon to 127.0.0.1:7699;
 * or {"waitMs": n} alone. A top-level option "$name" is replaced by the field name of the most
 * recent answer's data that has it.
 */
public final class AppDriver {
    /**
     * The one mDNS type used both to announce found services and to look up discovery listeners;
     * the app receives no found callbacks for a discovery started under another type.
     */
    private static final String SERVICE_TYPE = "_zapyasyncai._tcp.";
    /**
     * Pairs of plugin id and event name. The constructor adds one listener per pair, and only
     * payloads whose callback id belongs to one of these listeners are recorded as events.
     */
    private static final String[][] EVENTS = {
        {"Zeroconf", "hostFound"}, {"MediaStore", "mediaChanged"},
        {"MediaStore", "uploadProgress"}, {"MediaStore", "uploadBackpressure"}
    };

    public final MainActivity activity;
    private final MessageHandler handler;
    private final PrintStream out;
    /**
     * Callback id of each addListener call mapped to its event name; listener callbacks keep their
     * id, so every later event for a listener arrives under it.
     */
    private final Map<String, String> listeners = new HashMap<>();
    /**
     * Answers keyed by callback id and never removed, so an await on an id that already has its
     * answer returns at once; a later payload with the same id replaces the earlier one.
     */
    private final Map<String, JSONObject> answers = new HashMap<>();
    /** Each field of the answers' data, as the most recent answer that has it gave it. */
    private final Map<String, Object> given = new HashMap<>();
    /**
     * Guarded by its own lock both where pump adds to it and where events(name) reads it.
     */
    private final List<JSONObject> events = new ArrayList<>();
    private final List<NsdServiceInfo> announced = new ArrayList<>();
    /**
     * Identity set of resolve listeners already answered, so resolveListenerFor hands each
     * listener object out only once.
     */
    private final Set<Object> handledResolves = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Controller of the single BackgroundSyncService instance; it is replaced only after that
     * instance has stopped itself.
     */
    private ServiceController<? extends android.app.Service> service;
    private int nextStartId;
    /**
     * Pre-incremented in post, so ids start at "1"; the four addListener calls in the constructor
     * take "1" to "4", and the first call from a line gets "5".
     */
    private int nextCallbackId;
    /**
     * Starts empty, so pumps during construction find no keys: permission requests are granted,
     * and the picker and other screens are cancelled.
     */
    private JSONObject line = new JSONObject();
    /** The callback id of the last plugin call posted. */
    public String lastCallbackId;

    private AppDriver(PrintStream out) throws Exception {
        this.out = out;
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        // Set before the activity is built, so a WebView package is already reported when the
        // bridge creates its WebView.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // SCRIPTS is static and outlives a launch; clearing it keeps scripts from an earlier
        // launch in the same JVM from being read as answers.
        RecordingWebView.SCRIPTS.clear();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        AndroidKeyStoreStandIn.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The object that native-bridge.js posts to; calling postMessage on it hands a call to the
        // bridge exactly as the web side would.
        handler = (MessageHandler) ((ShadowWebView) shadowOf(activity.getBridge().getWebView()))
                .getJavascriptInterface("androidBridge");
        for (String[] event : EVENTS) {
            JSONObject options = new JSONObject().put("eventName", event[1]);
            listeners.put(post(event[0], "addListener", options), event[1]);
        }
        // Runs the four listener registrations and drains whatever the app sent at startup.
        pump();
    }

    /** Starts the app; answers and events are printed to out when it is not null. */
    public static AppDriver launch(PrintStream out) throws Exception {
        return new AppDriver(out);
    }

    /** Runs every line of a calls file. */
    public void runFile(String path) throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader(path, StandardCharsets.UTF_8))) {
            String text;
            while ((text = reader.readLine()) != null) {
                // Blank lines and lines starting with // (after trimming) are skipped.
                if (text.isBlank() || text.trim().startsWith("//")) continue;
                try {
                    run(new JSONObject(text));
                } catch (Exception error) {
                    // A failing line is printed as {"line", "failed"}, and the file goes on with
                    // the next line.
                    print(new JSONObject().put("line", text).put("failed", error.toString()));
                }
            }
        }
        // Drains anything that the last line left pending.
        pump();
    }

    /** Runs one line; gives the call's answer (the payload of fromNative), or null. */
    public JSONObject run(JSONObject next) throws Exception {
        // Stored first, so every pump reached from this run sees this line's pick, permission,
        // press and screenMs keys.
        line = next;
        JSONObject answer = null;
        if (next.has("nsd")) {
            announce(next.getJSONArray("nsd"));
        } else if (next.has("beacon")) {
            // The beacon value is sent as its JSON text in one UDP datagram to the loopback
            // address, on "port" if given.
            byte[] data = next.get("beacon").toString().getBytes(StandardCharsets.UTF_8);
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(new DatagramPacket(data, data.length,
                        InetAddress.getLoopbackAddress(), next.optInt("port", 7699)));
            }
        } else if (next.has("methodName") && !implemented(next)) {
            // As Capacitor's JavaScript proxy answers a method that the plugin does not have.
            answer = new JSONObject().put("pluginId", next.getString("pluginId"))
                    .put("methodName", next.getString("methodName")).put("success", false)
                    .put("error", new JSONObject().put("code", "UNIMPLEMENTED").put("message",
                            "\"" + next.getString("pluginId") + "." + next.getString("methodName")
                                    + "()\" is not implemented on android"));
            print(answer);
        } else if (next.has("methodName")) {
            // A missing options object becomes empty; a given one is changed in place by the
            // substitution below.
            JSONObject options = next.optJSONObject("options") == null ? new JSONObject()
                    : next.getJSONObject("options");
            // A value that is exactly "$" and word characters, e.g. "$batchId", becomes
            // given.get("batchId"), the batchId of the most recent answer whose data had one;
            // values such as "x$a" or "$a-b" stay as they are.
            for (Iterator<String> keys = options.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = options.get(key);
                if (!(value instanceof String) || !((String) value).matches("\\$\\w+")) continue;
                String name = ((String) value).substring(1);
                // An unknown name throws before anything is posted; runFile prints that line as
                // failed.
                if (!given.containsKey(name)) throw new IllegalArgumentException("No answer gave " + name);
                options.put(key, given.get(name));
            }
            String callbackId = post(next.getString("pluginId"), next.getString("methodName"), options);
            lastCallbackId = callbackId;
            // With "wait": false the answer stays null, and a later pump still records it under
            // lastCallbackId.
            if (next.optBoolean("wait", true)) {
                answer = await(callbackId, next.optLong("timeoutMs", 60_000L));
            }
        }
        // The loop pumps at least once even when waitMs is 0; with "waitMs": 100 it pumps about
        // every 20 ms until 100 ms of wall time have passed.
        long until = System.currentTimeMillis() + next.optLong("waitMs", 0L);
        do {
            pump();
        } while (System.currentTimeMillis() < until && sleep());
        return answer;
    }

    /**
     * Gives true for an unknown plugin, so that call still goes to the bridge and gets the
     * bridge's answer; it gives false only when the plugin exists without the method.
     */
    private boolean implemented(JSONObject call) throws Exception {
        PluginHandle plugin = activity.getBridge().getPlugin(call.getString("pluginId"));
        if (plugin == null) return true;
        for (PluginMethodHandle method : plugin.getMethods()) {
            if (method.getName().equals(call.getString("methodName"))) return true;
        }
        return false;
    }

    /** Calls a plugin method and waits for its answer. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        // No wait key is set, so the call always waits, with run's 60-second default.
        return run(new JSONObject().put("pluginId", pluginId).put("methodName", methodName)
                .put("options", options));
    }

    /** The data of each event of that name so far. */
    public List<JSONObject> events(String name) {
        // Returns a new list, so callers can keep it while pump goes on adding events.
        List<JSONObject> found = new ArrayList<>();
        synchronized (events) {
            for (JSONObject event : events) {
                // An event whose payload had no data object adds null.
                if (name.equals(event.optString("event"))) found.add(event.optJSONObject("data"));
            }
        }
        return found;
    }

    private String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++nextCallbackId);
        JSONObject message = new JSONObject().put("callbackId", callbackId)
                .put("pluginId", pluginId).put("methodName", methodName).put("options", options);
        handler.postMessage(message.toString());
        return callbackId;
    }

    public JSONObject await(String callbackId, long timeoutMs) throws Exception {
        long until = System.currentTimeMillis() + timeoutMs;
        // Each round pumps the looper and then sleeps 20 ms; the deadline is checked before
        // pumping, and running past it throws IllegalStateException.
        while (!answers.containsKey(callbackId)) {
            if (System.currentTimeMillis() > until) {
                throw new IllegalStateException("No answer to call " + callbackId);
            }
            pump();
            sleep();
        }
        return answers.get(callbackId);
    }

    /**
     * Always true, so it can sit at the end of a loop condition and run only while the earlier
     * checks hold.
     */
    private static boolean sleep() throws InterruptedException {
        Thread.sleep(20);
        return true;
    }

    /** Runs what is due on the main thread and plays Android's and the user's part. */
    public void pump() throws Exception {
        // Advances the main looper's clock by 20 ms and runs the tasks that come due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        String script;
        while ((script = RecordingWebView.SCRIPTS.poll()) != null) {
            String prefix = "window.Capacitor.fromNative(";
            // Only fromNative scripts carry answers and events; any other script is dropped.
            if (!script.startsWith(prefix)) continue;
            // Cuts the prefix and the last character, e.g. "window.Capacitor.fromNative({...})"
            // gives "{...}".
            JSONObject payload = new JSONObject(
                    script.substring(prefix.length(), script.length() - 1));
            String event = listeners.get(payload.optString("callbackId"));
            if (event != null) {
                JSONObject record = new JSONObject().put("event", event)
                        .put("pluginId", payload.optString("pluginId"))
                        .put("data", payload.optJSONObject("data"));
                synchronized (events) {
                    events.add(record);
                }
                print(record);
            } else {
                answers.put(payload.optString("callbackId"), payload);
                JSONObject data = payload.optJSONObject("data");
                // Each data field overwrites the earlier value of that name, which is what "$name"
                // substitution reads.
                for (Iterator<String> keys = data == null ? Collections.<String>emptyIterator()
                        : data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    given.put(key, data.get(key));
                }
                print(payload);
            }
        }
        // Runs after the scripts are drained: each pump answers at most one started activity but
        // starts every queued service.
        answerStartedActivity();
        startRequestedServices();
    }

    private void print(JSONObject value) {
        if (out != null) out.println(value);
    }

    private void answerStartedActivity() throws Exception {
        // Only one started activity is taken per pump; any others wait for later pumps.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) return;
        Intent request = started.intent;
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) {
            answerPermissions(request);
            return;
        }
        // Any other activity, or a picker whose line has no pick or an empty pick, is answered as
        // cancelled with no data.
        int resultCode = Activity.RESULT_CANCELED;
        Intent data = null;
        if (Intent.ACTION_OPEN_DOCUMENT.equals(request.getAction())) {
            JSONArray picked = line.optJSONArray("pick");
            // E.g. a pick of three URIs gives a ClipData with the first as its raw-uri item and
            // the other two added after it, answered with RESULT_OK.
            if (picked != null && picked.length() > 0) {
                data = new Intent();
                ClipData clip = ClipData.newRawUri("picked", Uri.parse(picked.getString(0)));
                for (int i = 1; i < picked.length(); i++) {
                    clip.addItem(new ClipData.Item(Uri.parse(picked.getString(i))));
                }
                data.setClipData(clip);
                data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                resultCode = Activity.RESULT_OK;
            }
        } else if (request.getComponent() != null && QRScannerActivity.class.getName()
                .equals(request.getComponent().getClassName())) {
            // The scanner is built from the request intent. The loop runs its looper until it
            // finishes or screenMs (20 s by default) passes, and each round it clicks the button
            // whose text equals "press".
            ActivityController<QRScannerActivity> screen =
                    Robolectric.buildActivity(QRScannerActivity.class, request).setup();
            long until = System.currentTimeMillis() + line.optLong("screenMs", 20_000L);
            String press = line.optString("press", "");
            while (!screen.get().isFinishing() && System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                sleep();
                Button button = press.isEmpty() ? null
                        : findButton(screen.get().getWindow().getDecorView(), press);
                if (button != null) button.performClick();
            }
            // The result is read whether the screen finished or the time ran out, and the screen
            // is torn down before the result is delivered.
            resultCode = shadowOf(screen.get()).getResultCode();
            data = shadowOf(screen.get()).getResultIntent();
            screen.pause().stop().destroy();
        }
        // Delivered with the request code of the original start, so the app can match it to its
        // request.
        shadowOf(activity).callOnActivityResult(started.requestCode, resultCode, data);
    }

    /** Plays the system's permission screen, delivering its answer as Android does. */
    private void answerPermissions(Intent request) {
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Every name is granted unless the line says "permission": "deny", in which case every
        // name is denied.
        boolean grant = !"deny".equals(line.optString("permission"));
        Application app = RuntimeEnvironment.getApplication();
        int[] results = new int[names.length];
        for (int i = 0; i < results.length; i++) {
            // Grants are also recorded on the application, so later permission checks see them; a
            // deny only reports denied and does not revoke an earlier grant.
            if (grant) shadowOf(app).grantPermissions(names[i]);
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Delivered through the activity's result for this request, as the system's permission
        // screen returns it.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    /**
     * Depth-first, in child order; it returns the first Button whose text equals the given text
     * exactly, or null.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void startRequestedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                != null) {
            // A running instance receives each further start as another command; a new instance is
            // built only when none exists or the last one stopped itself, and the old one is
            // destroyed first.
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null) service.destroy();
                service = Robolectric.buildService(BackgroundSyncService.class, intent).create();
            }
            // Start ids grow 1, 2, 3 and so on across every instance this driver builds.
            service.withIntent(intent).startCommand(0, ++nextStartId);
        }
    }

    /** The service that the app started last, or null. */
    public android.app.Service service() {
        return service == null ? null : service.get();
    }

    /** Plays the network's part of mDNS: announces each service and answers its resolves. */
    private void announce(JSONArray services) throws Exception {
        NsdManager manager = (NsdManager) activity.getSystemService(android.content.Context.NSD_SERVICE);
        for (int i = 0; i < services.length(); i++) {
            NsdServiceInfo found = new NsdServiceInfo();
            found.setServiceName(services.getJSONObject(i).getString("name"));
            found.setServiceType(SERVICE_TYPE);
            // Kept across lines, so resolves for services announced by an earlier line are still
            // found.
            announced.add(found);
            List<NsdManager.DiscoveryListener> discovering =
                    shadowOf(manager).getDiscoveryListeners(SERVICE_TYPE);
            // With no discovery running, nothing is reported, but the service is still recorded as
            // announced.
            for (NsdManager.DiscoveryListener listener
                    : discovering == null ? List.<NsdManager.DiscoveryListener>of() : discovering) {
                listener.onServiceFound(found);
            }
        }
        // Each spec stays pending until it is resolved; the loop gives up after 20 s of wall time.
        List<JSONObject> pending = new ArrayList<>();
        for (int i = 0; i < services.length(); i++) pending.add(services.getJSONObject(i));
        Map<String, Integer> busy = new HashMap<>();
        long until = System.currentTimeMillis() + 20_000L;
        while (!pending.isEmpty() && System.currentTimeMillis() < until) {
            // Pumping lets the app react to the found services and ask for resolves, or ask again
            // after a failure.
            pump();
            sleep();
            for (Iterator<JSONObject> it = pending.iterator(); it.hasNext(); ) {
                JSONObject spec = it.next();
                NsdManager.ResolveListener listener = resolveListenerFor(manager, spec.getString("name"));
                if (listener == null) continue;
                // Marked before answering, so the same listener object is never answered twice.
                handledResolves.add(listener);
                NsdServiceInfo asked = shadowOf(manager).getResolveListenerServiceInfo(listener);
                // Counts answered resolve attempts per name: with "busy": 2 the first two attempts
                // fail with FAILURE_ALREADY_ACTIVE and the third resolves.
                int failures = busy.merge(spec.getString("name"), 1, Integer::sum);
                if (failures <= spec.optInt("busy", 0)) {
                    listener.onResolveFailed(asked, NsdManager.FAILURE_ALREADY_ACTIVE);
                    continue;
                }
                it.remove();
                NsdServiceInfo resolved = new NsdServiceInfo();
                resolved.setServiceName(spec.getString("name"));
                resolved.setServiceType(SERVICE_TYPE);
                resolved.setHost(InetAddress.getByName(spec.optString("host", "127.0.0.1")));
                resolved.setPort(spec.optInt("port", 53317));
                JSONObject txt = spec.optJSONObject("txt");
                if (txt != null) {
                    for (Iterator<String> keys = txt.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        resolved.setAttribute(key, txt.getString(key));
                    }
                }
                listener.onServiceResolved(resolved);
            }
        }
    }

    /**
     * Gives the first resolve listener not yet answered for any announced service of that name, or
     * null when none has been registered yet.
     */
    private NsdManager.ResolveListener resolveListenerFor(NsdManager manager, String name) {
        for (NsdServiceInfo info : announced) {
            if (!name.equals(info.getServiceName())) continue;
            List<NsdManager.ResolveListener> resolving = shadowOf(manager).getResolveListeners(info);
            if (resolving == null) continue;
            for (NsdManager.ResolveListener listener : resolving) {
                if (!handledResolves.contains(listener)) return listener;
            }
        }
        return null;
    }
}
