/*
 * When the screen is created, it checks for a signed-in user before anything else, because the
 * views are only inflated for a signed-in user. It then reads the node <uid>/UsersLevels once and,
 * in that callback, shows the level and adds 24 lesson buttons, each carrying that same level. The
 * reminder worker is enqueued straight after the read is started, without waiting for it. So the
 * lesson list stays empty until the database answers on the main thread.
 */
package com.belvarel.learnmarathi

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.belvarel.learnmarathi.databinding.ActivityMainBinding
import java.util.concurrent.TimeUnit

/**
 * Home screen. It shows the signed-in user's stored level and the lessons, opens CompletedActivity
 * for a lesson with the extras that it reads, and schedules the daily reminder.
 */
class MainActivity : AppCompatActivity() {

    /**
     * This is assigned only after the signed-in check passes, so the signed-out path must not
     * touch it, or it would throw UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityMainBinding

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val currentUser = FirebaseAuth.getInstance().currentUser
        // Reached from the reminder after signing out: the intro routes the user again.
        if (currentUser == null) {
            startActivity(Intent(this, IntroActivity::class.java))
            finish()
            return
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        FirebaseDatabase.getInstance().reference.child(currentUser.uid).child("UsersLevels")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // This is null when the user has no stored level; the TextView then shows
                    // nothing, and every button passes a null User_Level extra.
                    val userLevel = snapshot.value?.toString()
                    binding.txtUserLevel.text = userLevel
                    // Each click listener captures its own number, so the third button sends
                    // "lesson3". The level is the value read here once, not read again on each
                    // click.
                    for (number in 1..24) {
                        val lesson = Button(this@MainActivity)
                        lesson.text = "Lesson $number"
                        lesson.setOnClickListener {
                            startActivity(Intent(this@MainActivity, CompletedActivity::class.java)
                                .putExtra("Lesson_Clicked", "lesson$number")
                                .putExtra("User_Level", userLevel))
                        }
                        binding.lessonList.addView(lesson)
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                }
            })

        // This runs before the level read has answered, so the reminder is scheduled even if that
        // read never completes.
        scheduleDailyReminder()
    }

    // KEEP leaves a reminder that is already scheduled as it is.
    private fun scheduleDailyReminder() {
        val request = PeriodicWorkRequestBuilder<NotificationWorker>(1, TimeUnit.DAYS).build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "daily_reminder", ExistingPeriodicWorkPolicy.KEEP, request)
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions are not asked and can post without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }
}
