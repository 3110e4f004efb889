/*
 * Test helper that stands in for the Android host: it resets the support library's local broadcast
 * singleton, records local broadcasts, fakes connectivity changes, runs services the app started,
 * and serves fake sound files over a local HTTP server. Tests call start() first, then register
 * recorders, then drive the app. Broadcasts and posted work reach receivers only when the main
 * looper is idled. The HTTP handler runs on the server's own thread, so tests poll with waitFor.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the Android host's part in the tests: runs the services that the app starts, delivers
 * local broadcasts, and serves sounds from 127.0.0.1.
 */
final class Host {
    /**
     * Body of every .mp3 response; only its length of 20000 bytes shapes what clients receive.
     */
    static final byte[] SOUND = new byte[20000];
    /**
     * Counts every request the server handles, including 404s; it is static and is never reset
     * here, so it keeps counting across tests in one JVM.
     */
    static final AtomicInteger fetches = new AtomicInteger();
    /**
     * Caches the server URL so that at most one server is started per JVM; it is written only
     * inside the synchronized serve().
     */
    private static String address;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the app's process anew: Robolectric keeps the support library's statics from test to
     * test, so the LocalBroadcastManager of an earlier test is dropped; and Android points
     * java.io.tmpdir at the app's cache folder before any component starts.
     */
    static void start() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static set to null, the next LocalBroadcastManager.getInstance builds a fresh
        // manager, so receivers registered by earlier tests no longer get this test's broadcasts.
        instance.set(null, null);
        System.setProperty("java.io.tmpdir", app().getCacheDir().getPath());
    }

    /**
     * Returns a live list that grows as matching broadcasts arrive; the list fills only when the
     * main looper is idled.
     */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so adding DEFAULT admits broadcasts tagged with it as well as untagged ones.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered until start() drops the manager at the beginning of a
        // test.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * A connectivity change as Android broadcasts it, with or without an active network.
     */
    static void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online installs a connected Wi-Fi NetworkInfo; offline installs null, so
        // getActiveNetworkInfo reports no network.
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Sent as a global broadcast, not a local one, because that is how connectivity changes
        // reach receivers; idle() delivers it.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper, including local broadcast delivery and posted
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the next service that the app started and delivers what it broadcasts; false when none
     * is left.
     */
    static boolean runNextService() throws ClassNotFoundException {
        // Takes the next intent from the queue of startService calls, so each started service is
        // run at most once.
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) {
            return false;
        }
        // Expects an explicit intent, because the component's class name picks the service to run.
        Class<?> service = Class.forName(intent.getComponent().getClassName());
        // A service that is not an IntentService is still taken off the queue but is not run, and
        // the method still returns true.
        if (IntentService.class.isAssignableFrom(service)) {
            // Runs onCreate, then onHandleIntent on the calling thread, then onDestroy.
            Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent)
                    .create().handleIntent().destroy();
        }
        // Delivers the broadcasts sent during handling before the caller checks them.
        idle();
        return true;
    }

    static void runServices() throws ClassNotFoundException {
        // Services started by the services being run join the queue, so the loop ends only when
        // the queue is empty.
        while (runNextService()) {
        }
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, and idles the main looper between
        // checks. It returns silently on timeout, so the caller must assert the condition itself.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Serves SOUND as audio/mpeg for paths ending in .mp3, an HTML page for .html and 404 for
     * anything else; returns the server's address.
     */
    static synchronized String serve() throws IOException {
        if (address != null) {
            return address;
        }
        // Port 0 takes any free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // For example, /rain.mp3 gives 200 and audio/mpeg with 20000 bytes, /page.html gives
            // 200 and text/html, and /x.txt gives 404 with the same HTML body.
            byte[] body = path.endsWith(".mp3") ? SOUND : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(path.endsWith(".mp3") || path.endsWith(".html") ? 200 : 404, body.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // With no executor set, requests are handled on the thread that start() creates, not on
        // the test thread.
        server.start();
        // Ends with a slash so callers can append file names.
        address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return address;
    }
}
