/*
 * Defines a periodic background job that runs at the library's shortest allowed interval and flex,
 * and whose run step only returns success.
 */
package com.calterel.android.calterel.background;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

public class WidgetJob extends Job {

    public static final String TAG = "WIDGET_JOB_TAG";

    public static void schedulePeriodic() {
            // With setUpdateCurrent(true), scheduling again under this tag replaces the pending
            // request instead of adding another one.
            new JobRequest.Builder(TAG).
                    setPeriodic(JobRequest.MIN_INTERVAL, JobRequest.MIN_FLEX).setUpdateCurrent(true).build().schedule();
    }

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        return Result.SUCCESS;
    }

}
