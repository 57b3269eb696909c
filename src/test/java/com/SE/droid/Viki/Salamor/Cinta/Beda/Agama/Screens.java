package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Joins the app's parts under Robolectric the way Android would: binds services, runs started ones. */
final class Screens {
    private Screens() {
    }

    /** Creates AudioService and hands its binder to every bindService call for it. */
    static AudioService bindAudioService() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                service.onBind(new Intent(RuntimeEnvironment.getApplication(), AudioService.class)));
        return service;
    }

    /** Starts a screen with a bound AudioService: created, started, resumed and visible. */
    static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        bindAudioService();
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        idle();
        return controller;
    }

    /** Runs what is queued on the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers every intent started so far to a new instance of its service, as Android would,
     * and returns how many were run. Started activities are left alone.
     */
    @SuppressWarnings("unchecked")
    static int runStartedServices() throws Exception {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
            controller.startCommand(0, ++count);
            idle();
        }
        return count;
    }
}
