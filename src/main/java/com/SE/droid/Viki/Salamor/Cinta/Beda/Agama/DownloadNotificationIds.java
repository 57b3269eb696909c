package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for the download PendingIntents, a new one on each call, so that two
 * PendingIntents differing only in their extras are not taken for the same one.
 */
public final class DownloadNotificationIds {
    private static final AtomicInteger next = new AtomicInteger(1);

    private DownloadNotificationIds() {
    }

    public static int nextId() {
        return next.getAndIncrement();
    }
}
