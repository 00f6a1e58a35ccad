/*
 * Helpers that do the device's part for the app in tests. startStubs brings up the stub server and
 * registers DeviceCalendarProvider, and runStartedServices executes the IntentServices the app
 * queued. idle and waitFor pump the main looper. Tests call startStubs before building activities
 * and runStartedServices after any action that starts a sync.
 */
package com.evlevik.localguide;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import stub.DeviceCalendarProvider;
import stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android and the outside world do for the app on a device, done here for the start and the
 * tests: the stand-in servers and calendar provider, and the services the app starts.
 */
public class Host {

    /**
     * Starts the stub server (the app's service settings then point at it) and registers the
     * stand-in device calendar.
     */
    public static StubServer startStubs() throws IOException {
        StubServer server = StubServer.start();
        Robolectric.setupContentProvider(DeviceCalendarProvider.class, DeviceCalendarProvider.AUTHORITY);
        return server;
    }

    /**
     * Runs every service the app started, as Android would, then lets the main thread handle what
     * they posted.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // The queue is read again each round, so a service started by another service's work, or
        // by what idle ran, is also run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> service =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            // create, handleIntent and destroy run the service's work on this thread, so it is
            // finished when the call returns.
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            idle();
        }
    }

    /**
     * A sync as the main screen's "sync" starts it, run to the end.
     */
    public static void sync() throws ClassNotFoundException {
        com.evlevik.localguide.intent.IntentHelper.syncEvents(RuntimeEnvironment.getApplication());
        runStartedServices();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets background tasks finish and their results reach the main thread.
     */
    public static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // It polls at most 200 times, 25 ms apart, about five seconds. On timeout it returns
        // without failing, so the caller must assert the outcome.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            idle();
        }
    }
}
