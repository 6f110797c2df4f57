/*
 * Maps a job tag to a new job for the Evernote job library. Only WidgetJob's tag yields a job, and
 * any other tag returns null.
 */
package com.calterel.android.calterel.background;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class BackgroundJobCreator implements JobCreator {

    @Nullable
    @Override
    public Job create(@NonNull String tag) {
        switch (tag) {
            case WidgetJob.TAG:
                return new WidgetJob();
            default:
                return null;
        }
    }
}
