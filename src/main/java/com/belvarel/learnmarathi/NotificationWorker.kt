/*
 * A WorkManager task that posts one reminder notification, which opens MainActivity when tapped.
 * Each run first ensures the notification channel exists on API 26 and later, then builds the tap
 * intent, then posts. The task always reports success, even when posting is refused, so
 * WorkManager never retries it.
 */
package com.belvarel.learnmarathi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class NotificationWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        showNotification()
        return Result.success()
    }

    private fun showNotification() {
        // Create notification channel (API 26+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "daily_reminder" must match the id given to the builder below. Creating a
            // channel that already exists does not duplicate it, so running this on every run is
            // harmless.
            val channel = NotificationChannel(
                "daily_reminder",
                "Daily Reminder",
                NotificationManager.IMPORTANCE_HIGH
            )
            val notificationManager = applicationContext.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            // NEW_TASK is required when starting an activity from a non-activity context.
            // CLEAR_TASK clears any existing task, so a tap opens the app fresh at MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // With a fixed request code and FLAG_UPDATE_CURRENT, each run reuses the same
        // PendingIntent. FLAG_IMMUTABLE is required when targeting Android 12 or later.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(applicationContext, "daily_reminder")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Make progress in Marathi every day")
            .setContentText("Open Learn Marathi to access a treasure trove of lessons.")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)

        try {
            val notificationManager = NotificationManagerCompat.from(applicationContext)
            // The fixed id 0 makes a new reminder replace one still on screen instead of stacking
            // beside it.
            notificationManager.notify(0, builder.build())
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS permission not granted
        }
    }
}
