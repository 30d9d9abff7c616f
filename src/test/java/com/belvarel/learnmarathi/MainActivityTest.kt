/*
 * These are Robolectric tests of MainActivity and of the CompletedActivity it opens, run on the
 * in-memory Firebase classes. Each test signs out and installs an inline WorkManager first, so the
 * reminder scheduled in onCreate is enqueued, and can run, within the test. userAt creates a fresh
 * account with a stored level; openHome waits until the level read has filled the list. Lesson
 * completion is reached by clicking the third lesson and launching the started screen. Those tests
 * then check the stored level, the sound, the share links and the return home.
 */
package com.belvarel.learnmarathi

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.WorkManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.UUID

/** Home, lesson completed, and the daily reminder. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val auth = FirebaseAuth.getInstance()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        auth.signOut()
        // This must run before any activity is built, because MainActivity calls
        // WorkManager.getInstance in onCreate.
        startWorkManager()
    }

    /** Signs in a new user whose record holds [level] and a name; returns the uid. */
    private fun userAt(level: String): String {
        // A random email on every call means the shared stub never reports the address as taken in
        // a later test.
        auth.createUserWithEmailAndPassword("${UUID.randomUUID()}@example.com", "secret1")
        val record = FirebaseDatabase.getInstance().getReference(auth.currentUser!!.uid)
        record.child("UsersLevels").setValue(level)
        record.child("fullName").setValue("Asha Patil")
        // The record is written before home opens, so home's single read finds the level.
        return auth.currentUser!!.uid
    }

    private fun openHome(): MainActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The buttons are added only in the database callback, which is posted to the main looper,
        // so an empty list means that callback has not run yet.
        idleUntil { home.findViewById<LinearLayout>(R.id.lessonList).childCount > 0 }
        return home
    }

    private fun completeLesson3(): CompletedActivity {
        val home = openHome()
        // Child 2 is the third button, which sends lesson3.
        home.findViewById<LinearLayout>(R.id.lessonList).getChildAt(2).performClick()
        return follow(home)
    }

    @Test
    fun homeShowsStoredLevelOpensLessonAndSchedulesReminder() {
        userAt("Level_3")
        val home = openHome()
        assertEquals("Level_3", home.findViewById<TextView>(R.id.txtUserLevel).text.toString())
        val lessons = home.findViewById<LinearLayout>(R.id.lessonList)
        assertEquals(24, lessons.childCount)
        lessons.getChildAt(2).performClick()
        val lesson = shadowOf(home).nextStartedActivity
        assertEquals(CompletedActivity::class.java.name, lesson.component!!.className)
        assertEquals("lesson3", lesson.getStringExtra("Lesson_Clicked"))
        assertEquals("Level_3", lesson.getStringExtra("User_Level"))
        // Enqueuing under the unique name "daily_reminder" yields exactly one work entry.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("daily_reminder").get().size)
    }

    @Test
    fun noSignedInUserOpensIntro() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(IntroActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)
    }

    @Test
    fun completingTheCurrentLessonStoresNextLevelPlaysSoundSharesAndContinues() {
        var media: DataSource? = null
        // This records the data source the player receives and answers with a 100 ms duration and
        // no preparation delay. ShadowMediaPlayer rejects any data source it has no MediaInfo for.
        ShadowMediaPlayer.setMediaInfoProvider { media = it; ShadowMediaPlayer.MediaInfo(100, 0) }
        val uid = userAt("Level_3")
        val completed = completeLesson3()
        // Completing lesson3 at Level_3 moves the user to Level_4. fullName is checked to show
        // that the write replaced only the level, not the whole record.
        assertEquals("Level_4", stored("$uid/UsersLevels"))
        assertEquals("Asha Patil", stored("$uid/fullName"))
        assertNotNull(media)

        val shares = mapOf(
            R.id.btnFacebook to "https://www.facebook.com/sharer/sharer.php?sdk=joey&u=https://learnlanguage.example/learnmarathi/",
            R.id.btnTwitter to "https://www.twitter.com/intent/tweet?url=https://learnlanguage.example/learnmarathi/&text=Join me and thousands of others in learning Marathi.")
        // Each share intent is removed by nextStartedActivity before the next button is clicked.
        for ((button, url) in shares) {
            completed.findViewById<TextView>(button).performClick()
            val share = shadowOf(completed).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, share.action)
            assertEquals(url, share.dataString)
        }
        completed.findViewById<TextView>(R.id.btnContinue).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(completed).nextStartedActivity.component!!.className)
        assertTrue(completed.isFinishing)
    }

    @Test
    fun replayingAnEarlierLessonStoresNothing() {
        // A user at Level_5 finishing lesson3 is replaying an earlier lesson, so the stored level
        // must stay Level_5.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        val uid = userAt("Level_5")
        completeLesson3()
        assertEquals("Level_5", stored("$uid/UsersLevels"))
    }

    @Test
    fun dailyReminderPostsANotificationThatOpensHome() {
        userAt("Level_1")
        openHome()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification comes from the worker and not from onCreate, so the test polls until it
        // has been posted.
        idleUntil { notifications.allNotifications.isNotEmpty() }
        assertEquals(1, notifications.allNotifications.size)
        val reminder = notifications.allNotifications[0]
        assertEquals("daily_reminder", reminder.channelId)
        assertEquals("Make progress in Marathi every day", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // savedIntent is the Intent wrapped by the PendingIntent, so this checks that tapping the
        // reminder opens home.
        assertEquals(MainActivity::class.java.name, shadowOf(reminder.contentIntent).savedIntent.component!!.className)
    }
}
