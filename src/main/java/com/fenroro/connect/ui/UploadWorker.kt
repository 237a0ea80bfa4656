/*
 * WorkManager worker whose doWork reports success at once without doing any work.
 */
package com.fenroro.connect.ui

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class UploadWorker(context: Context, workerParameters: WorkerParameters): Worker(context, workerParameters) {
    override fun doWork(): Result {
        return Result.success()
    }
}
