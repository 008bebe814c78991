package io.lornerex.phone;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part that Robolectric has no provider for: the installed WebView and the page's
 * answers. robolectric.properties names these shadows, so the tests and Start run with them.
 */
public final class Host {
    private Host() {}

    /**
     * Static, so it collects every controller launched across a test; closeAll clears it so no
     * controller is destroyed twice.
     */
    private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

    /** Starts MainActivity from the given launch intent (null for the launcher's) up to resumed. */
    public static MainActivity launch(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent);
        started.add(c);
        // setup() takes the activity through create, start and resume.
        MainActivity a = c.setup().get();
        // Runs the work startup posted to the main looper, so callers see its effects as soon as
        // launch returns.
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Pauses and destroys what launch started, so LornerexBridge holds no activity of an earlier
     * test, and makes the page ready again.
     */
    public static void closeAll() {
        // Pause, then stop, then destroy: the order the activity would see when closed.
        for (ActivityController<MainActivity> c : started) c.pause().stop().destroy();
        started.clear();
        // ready is static, so a test that sets it false would otherwise carry that into later
        // tests.
        Page.ready = true;
    }

    public static Page page(MainActivity a) {
        // Shadow.extract returns a Page because robolectric.properties registers Page as the
        // WebView shadow.
        return Shadow.extract(a.getBridge().getWebView());
    }

    /** The CustomEvent script that MainActivity.dispatchToWeb runs for one event. */
    public static String event(String name, String detail) {
        // Must match MainActivity.dispatchToWeb's script character for character, since tests
        // compare strings; detail goes in as raw JSON text, e.g. "{}".
        return "try{window.dispatchEvent(new CustomEvent(\"" + name + "\",{detail:" + detail + "}))}catch(e){}";
    }

    /** The WebView with the app's page loaded: it keeps every script and answers the ready check. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /** What window.__lornerexReady holds; false stands for a page that never gets ready. */
        public static boolean ready = true;
        public final List<String> scripts = new ArrayList<>();

        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            // Reports an installed WebView package, so code that looks one up finds it.
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.webview";
            info.versionName = "131.0.6778.200";
            return info;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // super keeps ShadowWebView's own record of evaluated scripts.
            super.evaluateJavascript(script, callback);
            // Every script is kept, ready probes included, so tests can count the probes.
            scripts.add(script);
            if (callback == null) return;
            // Only the exact probe gets a real answer; e.g. ready false gives "false", any other
            // script gets "null".
            String value = "(window.__lornerexReady===true)".equals(script) ? String.valueOf(ready) : "null";
            // A WebView answers later, on the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
        }

        /** The CustomEvents dispatched into the page, in order. */
        public List<String> events() {
            List<String> out = new ArrayList<>();
            // Leaves out the ready probes and any other script, keeping only dispatched events.
            for (String s : scripts) if (s.contains("new CustomEvent(")) out.add(s);
            return out;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A controller with null settings and a client setter that does nothing.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
