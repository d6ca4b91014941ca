package com.evretec.smoke.detector.sounds;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; it reaches the service through a weak reference so
 * a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {

    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
