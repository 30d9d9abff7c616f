/*
 * These helpers let the Robolectric tests do what the Android host would. They start the activity
 * an intent names, run the main looper until asynchronous work lands, read the database and set up
 * WorkManager. stored gets its answer with a single looper pass, which works because the database
 * class posts the answer straight to the main looper. startWorkManager must run before any
 * activity that schedules work is created.
 */
package com.belvarel.learnmarathi

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.Executor

// What the host does for the app under Robolectric, and the waits that its callbacks need.

/** Starts the activity that [intent] names, as the system would on startActivity. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> launch(intent: Intent): T =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

/** The activity that [activity] started last, launched in its turn. */
fun <T : Activity> follow(activity: Activity): T = launch(shadowOf(activity).nextStartedActivity)

/** Runs the main looper until [done], for callbacks that come from other threads. */
fun idleUntil(done: () -> Boolean) {
    // After five seconds a done() that is still false fails the test with "timed out" instead of
    // hanging.
    val deadline = System.currentTimeMillis() + 5000
    while (true) {
        // The looper is idled before each check, so done = { true } gives exactly one pass.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        // The pause lets work on other threads post its callback before the next pass.
        Thread.sleep(20)
    }
}

/** The value stored at [path], read through the database's own single-value event. */
fun stored(path: String): Any? {
    var value: Any? = null
    FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            value = snapshot.value
        }

        override fun onCancelled(error: DatabaseError) {}
    })
    // One pass runs the posted onDataChange; value stays null when nothing is stored at the path.
    shadowOf(Looper.getMainLooper()).idle()
    return value
}

/** WorkManager's set-up, which androidx.startup's provider does on a phone and Robolectric skips. */
fun startWorkManager() {
    // Each task runs inline on the thread that submits it, so WorkManager needs no background
    // threads in the tests.
    val sync = Executor { it.run() }
    val config = Configuration.Builder().setExecutor(sync).setTaskExecutor(sync).build()
    // setDelegate makes WorkManager.getInstance return this instance.
    WorkManagerImpl.setDelegate(
        WorkManagerImpl(RuntimeEnvironment.getApplication(), config, WorkManagerTaskExecutor(sync), true))
}

/** Now as the account screens store it: India's time, whatever the device's time zone. */
fun indiaNow(): String =
    SimpleDateFormat("dd MMM yyyy, h:mm a").apply { timeZone = TimeZone.getTimeZone("Asia/Kolkata") }.format(Date())
