package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
    /**
     * Background work waits in this queue until settle runs it, so a test decides when AsyncTasks
     * finish.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Every intent that reached a service's onStartCommand, in order. */
    final List<Intent> delivered = new ArrayList<>();
    /**
     * Rises by one for each delivery, so the first service start gets id 1.
     */
    private int startId;

    AppHost() {
        // Must come before any AsyncTask runs, so a host is built before the activity.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION_MS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // On a phone the public folders (Ringtones, Alarms...) lie in the storage root, where the
        // media store puts its files; Robolectric keeps them apart
        ShadowEnvironment.setExternalStoragePublicDirectory(
                Environment.getExternalStorageDirectory().toPath());
        final Intent playback = new Intent(app, AudioService.class);
        // service() builds AudioService and AudioCacheService here, before any activity asks for
        // them.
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
            // create() runs the service's onCreate once. Later calls get the same instance.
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
        // Stops only after a whole pass runs nothing. Work that keeps scheduling more work keeps
        // it looping.
        while (busy) {
            // Idled first in each pass, so broadcasts and posts from the previous pass run before
            // new services start.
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
        // Robolectric lists a bound intent with the started ones: an intent that was started
        // already and then bound is not started again
        for (final Intent earlier : delivered) {
            // Identity, not equals: two equal intents started separately are each delivered.
            if (earlier == intent) return;
        }
        final Class<? extends Service> serviceClass;
        try {
            serviceClass = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            // An intent for a class not in the app is a broken test setup, so it fails at once.
            throw new IllegalStateException(e);
        }
        final Service service = service(serviceClass);
        delivered.add(intent);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            // IntentService queues onHandleIntent on its own worker looper. Idling it runs that
            // work now, on this thread.
            final Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
    }

    /**
     * Managed dialogs as a phone runs them: onPrepareDialog on every showDialog (Robolectric: only
     * when it creates the dialog), and removeDialog dismisses the dialog (Robolectric: only forgets
     * it). Registered for all tests in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(final int id, final Bundle args) {
            final Dialog dialog = getDialogById(id);
            // A dialog not yet created has nothing to prepare here; super creates it.
            if (dialog != null) {
                // By reflection because onPrepareDialog is protected on Activity.
                ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                        ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(final int id) {
            final Dialog dialog = getDialogById(id);
            // Dismissed before super drops the id, or the dialog would stay on screen with no id
            // left to reach it.
            if (dialog != null) dialog.dismiss();
            super.removeDialog(id);
        }
    }
}
