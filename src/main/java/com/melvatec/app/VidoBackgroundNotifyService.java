/*
 * Runs a background Android service whose single scheduled thread calls
 * VidoNotificationHelper.pollServerOnce. The first call comes after 6 seconds and later calls 10
 * seconds apart, each passing whether the app is in the foreground. ensureStarted, onStartCommand,
 * onTaskRemoved and onDestroy each also schedule a VidoNotifyJobService job with its own delay.
 */
package com.melvatec.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VidoBackgroundNotifyService extends Service {

    /**
     * Null or shut down means no loop is running, so startPollingLoop may create a new executor.
     */
    private ScheduledExecutorService scheduler = null;

    public static void ensureStarted(Context c) {
        if (c == null) return;
        try {
            Context a = c.getApplicationContext();
            Intent i = new Intent(a, VidoBackgroundNotifyService.class);
            // Any exception from startService is ignored, so the job below is still scheduled.
            a.startService(i);
        } catch (Exception ignored) {
        }
        VidoNotifyJobService.scheduleNextJob(c, 15_000L);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        VidoNotificationHelper.ensureChannels(this);
        startPollingLoop();
    }

    private synchronized void startPollingLoop() {
        // onCreate and onStartCommand both call this; the check and the synchronized lock keep
        // repeated calls from creating a second executor.
        if (scheduler != null && !scheduler.isShutdown()) return;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The fixed delay counts from the end of each poll, so polls never overlap. The catch
        // inside run matters because an exception escaping a scheduled task would cancel every
        // later run.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    VidoNotificationHelper.pollServerOnce(getApplicationContext(), MainActivity.isAppInForeground());
                } catch (Exception ignored) {
                }
            }
        }, 6L, 10L, TimeUnit.SECONDS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startPollingLoop();
        VidoNotifyJobService.scheduleNextJob(getApplicationContext(), 20_000L);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and the polling loop again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        VidoNotifyJobService.scheduleNextJob(getApplicationContext(), 8_000L);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (scheduler != null) {
            try {
                // shutdownNow interrupts a poll in progress, and clearing the field lets a later
                // start build a fresh executor.
                scheduler.shutdownNow();
            } catch (Exception ignored) {
            }
            scheduler = null;
        }
        VidoNotifyJobService.scheduleNextJob(getApplicationContext(), 10_000L);
        super.onDestroy();
    }
}
