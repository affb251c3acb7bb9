package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part that Robolectric leaves to the app's host, and no more: every intent
 * passed to startService reaches its service (one instance a class, created once), an
 * IntentService's work runs, bindService gets the service's own binder, AsyncTasks run, the media
 * decoder knows every data source, and external storage is mounted. Binding AudioService (with
 * any intent) or AudioCacheService (with a plain intent for its class) gets the service's binder.
 * Used by the launcher and the tests alike.
 */
final class AppHost {
    /** The length that the decoder gives every track. */
    static final int TRACK_DURATION_MS = 4000;

    final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService background = new PausedExecutorService();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    AppHost() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION_MS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Intent playback = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(playback.getComponent(),
                service(AudioService.class).onBind(playback));
        final Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
                cache.getComponent(), service(AudioCacheService.class).onBind(cache));
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Runs what the system would run until nothing is left: started services, the work of
     * IntentServices, background tasks and the main looper (broadcasts, posted callbacks).
     */
    void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            if (background.runAll() > 0) {
                busy = true;
            }
        }
    }

    private void deliver(final Intent intent) {
        final Class<? extends Service> serviceClass;
        try {
            serviceClass = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        final Service service = service(serviceClass);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            final Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
    }
}
