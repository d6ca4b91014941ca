package com.evretec.smoke.detector.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays Android's part under Robolectric: it creates the app's services for real, hands their
 * binders to bindService and delivers every intent the app starts a service with. Every sound
 * plays for half a second on ShadowMediaPlayer.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Intent soundboardBinding = new Intent(
            "com.evretec.smoke.detector.sounds.soundboard.action.START", null, app, SoundboardService.class);
    private final Intent cacheBinding = new Intent(app, AudioCacheService.class);
    private int startId;

    Host() {
        // LocalBroadcastManager is a process singleton: drop the one (and the receivers) of earlier tests.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundboardService.class), service(SoundboardService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBinding,
                cacheBinding.getComponent(), service(AudioCacheService.class).onBind(null));
    }

    /** The running instance of that service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create()).get();
    }

    /** Delivers the intents started so far and runs the main looper until both are quiet. */
    void pump() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    private void deliver(Intent intent) {
        // Robolectric lists bound intents among the started ones; Android does not start a service by binding.
        if (intent.filterEquals(soundboardBinding) || intent.filterEquals(cacheBinding)) {
            return;
        }
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (Modifier.isAbstract(type.getModifiers())) {
                return;
            }
            service(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pumps until the condition holds (worker threads of IntentServices run meanwhile); fails after 10 s. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
