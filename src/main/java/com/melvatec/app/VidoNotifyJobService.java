/*
 * Keeps notification polling going with a self-rescheduling JobScheduler job: each run calls
 * pollServerOnce on a separate thread, then marks the job finished and schedules the next run at
 * least 16 seconds later. Every schedule goes through scheduleNextJob with one fixed job id, so a
 * new schedule replaces any pending run instead of adding another.
 */
package com.melvatec.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** JobScheduler ile kısa aralıklarla sunucudan bildirim delta'larını çeker. */
public class VidoNotifyJobService extends JobService {

    private static final int JOB_ID = 20261114;

    /**
     * Example: atLeastMs 16000 gives a 16-second minimum delay and a 36-second deadline; 0 gives 8
     * and 25 seconds.
     */
    public static void scheduleNextJob(Context context, long atLeastMs) {
        if (context == null) return;
        try {
            Context app = context.getApplicationContext();
            JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;

            ComponentName component = new ComponentName(app, VidoNotifyJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, component)
                    .setMinimumLatency(Math.max(8_000L, atLeastMs))
                    .setOverrideDeadline(Math.max(25_000L, atLeastMs + 20_000L))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true);

            js.schedule(builder.build());
        } catch (Exception ignored) {}
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    VidoNotificationHelper.pollServerOnce(getApplicationContext(), MainActivity.isAppInForeground());
                } catch (Exception ignored) {
                } finally {
                    // The job is finished first: scheduling its ID while it still runs would stop it.
                    jobFinished(params, false);
                    // Uygulama kapalıyken bile bir sonraki kısa döngüyü hazırla
                    scheduleNextJob(getApplicationContext(), 16_000L);
                }
            }
        });
        worker.start();
        // Returning true tells the system the work continues on the worker thread until
        // jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule, and a run at least 12 seconds away is also
        // scheduled under the same id.
        scheduleNextJob(getApplicationContext(), 12_000L);
        return true;
    }
}
