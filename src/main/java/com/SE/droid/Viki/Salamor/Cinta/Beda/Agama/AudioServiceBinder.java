package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that AudioService and AudioCacheService return from onBind. Clients in this process
 * reach the service through serviceReference; the reference is weak so a binder kept by the
 * system does not keep a destroyed service alive.
 */
public class AudioServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public AudioServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
