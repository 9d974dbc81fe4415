/*
 * Intercepts `JobScheduler.enqueue` so that each JobWorkItem's Intent lands in a static list.
 * `TestSupport.runEnqueuedWork` drains that list and `TestSupport.resetSingletons` empties it
 * between tests.
 */
package com.tm.mms.TeleMessageClientApp;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Test-only: the device's JobScheduler hands a JobIntentService the work enqueued for it;
 * Robolectric's keeps the job and drops the work. This keeps the work too, for
 * TestSupport.runEnqueuedWork.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowWorkJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * Static, so it outlives each test's Application. Entries stay in enqueue order, and
     * duplicates are kept.
     */
    static final List<Intent> WORK = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        // Recorded before delegating, so the work is listed even though the parent shadow keeps
        // only the job.
        WORK.add(work.getIntent());
        return super.enqueue(job, work);
    }
}
