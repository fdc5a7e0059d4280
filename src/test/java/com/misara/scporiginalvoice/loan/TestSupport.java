package com.misara.scporiginalvoice.loan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Carries out what the app asks of the system under Robolectric: the services it starts (an
 * IntentService's onHandleIntent on the calling thread; tests call its onStartCommand for a cancel), its main looper, and a download server on 127.0.0.1.
 */
final class TestSupport {
    /** Services that stay alive between start requests, as a bound service does. */
    static final Map<Class<?>, Service> live = new HashMap<>();

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void reset() {
        live.clear();
    }

    static <T extends Service> T startLive(Class<T> serviceClass) {
        T service = Robolectric.buildService(serviceClass).create().get();
        live.put(serviceClass, service);
        return service;
    }

    static void run(Intent intent) throws Exception {
        Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
        Service service = live.get(serviceClass);
        if (service != null && intent.getAction() == null) {
            return; // Robolectric records a bind as a start; the live service is bound through its binder
        }
        if (service == null) {
            service = Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create().get();
        }
        if (service instanceof IntentService) {
            Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Runs the main looper and every started service until the condition holds.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app()).getNextStartedService();
            if (next != null) run(next);
            else Thread.sleep(5);
        }
    }

    /** Runs the main looper and the started services until none is left. */
    static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            run(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Serves a path ending in .html as text/html, /missing as 404, anything else as audio/mpeg of
     * size bytes.
     */
    static HttpServer startServer(final int size) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(200, size);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[size]);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
