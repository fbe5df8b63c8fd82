package com.mivorio.dev455392.app972920;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app's services under Robolectric as a device would (Robolectric itself only records a
 * started intent and binds to no service): each service has one instance, made when first needed;
 * a started intent goes to its onStartCommand, an IntentService works through its queue, and a
 * bind to one of the services named gets that instance's binder. Used by the start command and
 * the page tests.
 */
final class AppServices {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final Map<String, Class<? extends Service>> types = new HashMap<>();
    private final List<Intent> binds = new ArrayList<>();
    private int startId;

    /** The pages' binds: to AudioService with its START action, to AudioCacheService with none. */
    AppServices() {
        bind(new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    /** A bind with this intent (action and class; extras aside) gets the service's binder. */
    private void bind(Intent intent) {
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(intent.getComponent().getClassName()).onBind(intent));
    }

    /** The intents for the service named go to an instance of type (a subclass of it). */
    AppServices use(Class<? extends Service> named, Class<? extends Service> type) {
        types.put(named.getName(), type);
        return this;
    }

    <T extends Service> T get(Class<T> type) {
        return type.cast(service(type.getName()));
    }

    private Service service(String name) {
        Service service = services.get(name);
        if (service == null) {
            Class<? extends Service> type = types.get(name);
            try {
                type = type != null ? type : Class.forName(name).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(name, e);
            }
            service = Robolectric.buildService(type).create().get();
            services.put(name, service);
        }
        return service;
    }

    /** Ends every service, as the device does when the app goes away. */
    void destroy() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /** Robolectric lists a bind among the started intents. */
    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs actions while the FileDownloader is busy with a download from a server that answers
     * only afterwards, so that the downloads they ask for wait in its queue; then settles.
     */
    <T> T whileDownloaderBusy(Callable<T> actions) throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer busy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        busy.createContext("/", exchange -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        busy.start();
        try {
            get(AudioCacheService.class).downloadFile("http://localhost:" + busy.getAddress().getPort() + "/busy");
            T result = actions.call();
            deliver();
            return result;
        } finally {
            release.countDown();
            settle();
            busy.stop(0);
        }
    }

    /** Hands the intents started so far to their services' onStartCommand, and no more. */
    void deliver() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (!isBind(next)) {
                service(next.getComponent().getClassName()).onStartCommand(next, 0, ++startId);
            }
        }
    }

    /** Runs the main looper, the started intents and the IntentServices' queues until all is done. */
    void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
        }
    }
}
