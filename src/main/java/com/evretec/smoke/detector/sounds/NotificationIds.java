package com.evretec.smoke.detector.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out increasing ids, unique within the process, for notifications and pending intents.
 */
public final class NotificationIds {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private NotificationIds() {
    }

    public static int nextId() {
        return NEXT_ID.getAndIncrement();
    }
}
