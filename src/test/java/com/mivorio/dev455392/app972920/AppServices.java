package com.mivorio.dev455392.app972920;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app's services under Robolectric as a device does, which Robolectric leaves to the
 * caller: the audio pages' binds (the player with its START action, the cache) get the real
 * service's binder, every started intent goes to its service (one instance per class), an
 * IntentService's queue runs on its own thread, and a service that stopped itself and is not
 * bound ends, so the next start makes a new one.
 */
final class AppServices {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final Map<String, Class<? extends Service>> replacements = new HashMap<>();
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    private final Set<String> bound = new HashSet<>();
    private int startId;

    AppServices() {
        bindable(new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    private void bindable(Intent intent) {
        binds.add(new Intent.FilterComparison(intent));
        bound.add(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                get(intent.getComponent().getClassName()).onBind(intent));
    }

    /** Runs the intents for the service class declared with an instance of the other one. */
    AppServices use(Class<? extends Service> declared, Class<? extends Service> instead) {
        replacements.put(declared.getName(), instead);
        return this;
    }

    /** The running service of that class, created on first use. */
    <T extends Service> T get(Class<T> type) {
        return type.cast(get(type.getName()));
    }

    private Service get(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                Class<? extends Service> type = replacements.containsKey(name) ? replacements.get(name)
                        : Class.forName(name).asSubclass(Service.class);
                return Robolectric.buildService(type).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /** Ends every service, as the device does when the app goes away. */
    void destroy() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /** Runs the main looper, the started intents and the IntentServices' queues until all is done. */
    void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists a bind among the starts
                if (!binds.contains(new Intent.FilterComparison(next))) {
                    get(next.getComponent().getClassName()).onStartCommand(next, 0, ++startId);
                }
            }
            for (Map.Entry<String, Service> entry : services.entrySet().toArray(new Map.Entry[0])) {
                Service service = entry.getValue();
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
                if (shadowOf(service).isStoppedBySelf() && !bound.contains(entry.getKey())) {
                    service.onDestroy();
                    services.remove(entry.getKey());
                }
            }
        }
    }
}
