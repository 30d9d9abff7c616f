/*
 * Runs when a lesson is finished. On creation it may raise the signed-in user's stored level in
 * the Realtime Database, then plays a completion sound and wires three buttons: two open external
 * share pages and one returns to MainActivity. The level step uses two intent extras, "User_Level"
 * and "Lesson_Clicked", so the launching screen must supply both and a user must be signed in.
 * Pressing back just finishes this screen.
 */
package com.belvarel.learnmarathi

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.belvarel.learnmarathi.databinding.ActivityCompletedBinding

class CompletedActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCompletedBinding
    /**
     * Enabled from construction. Because onCreate registers it with this activity as lifecycle
     * owner, it only handles back while this activity is started.
     */
    private val onBackPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            backPress()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
        binding = ActivityCompletedBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Runs on every onCreate, including recreation after rotation. The extras are unchanged
        // then, so a repeat writes the same level value again rather than advancing twice.
        updateLevel()

        // Built from the application context so the player holds no reference to this activity.
        // The completion listener releases it once the sound ends, so nothing else needs to clean
        // it up.
        val completedSound: MediaPlayer = MediaPlayer.create(applicationContext, R.raw.completed)
        completedSound.setOnCompletionListener { it.release() }
        completedSound.start()

        binding.btnFacebook.setOnClickListener {
            // ACTION_VIEW on an https share URL lets the system pick a browser or app to handle
            // it. Only the shared link is passed along, not the user's progress.
            val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.facebook.com/sharer/sharer.php?sdk=joey&u=https://learnlanguage.example/learnmarathi/"))
            startActivity(intent)
        }

        binding.btnTwitter.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.twitter.com/intent/tweet?url=https://learnlanguage.example/learnmarathi/&text=Join me and thousands of others in learning Marathi."))
            startActivity(intent)
        }

        binding.btnContinue.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            // finishAffinity closes this activity and the ones below it in the task. Back from the
            // new MainActivity then leaves the app instead of returning to lesson screens.
            finishAffinity()
        }
    }

    /**
     * Advances the level by exactly one step, and only when the finished lesson number equals the
     * current level number. For example, "Level_3" with "lesson3" writes UsersLevels = "Level_4"
     * under the user's uid node. "Level_3" with "lesson2", a replayed earlier lesson, writes
     * nothing. Any level not listed, such as "Level_25", also writes nothing.
     */
    private fun updateLevel() {
        val bundle = intent.extras
        // The bang operator throws if the activity was started without extras. A missing key
        // yields null, which matches no branch of the when below, so nothing is written.
        val lessonClicked = bundle!!.getString("Lesson_Clicked")
        val userLevel = bundle.getString("User_Level") //represents user current level

        val currentUser = FirebaseAuth.getInstance().currentUser
        // Throws when no user is signed in. The uid is the child key under the database root where
        // this user's fields live.
        val userID = currentUser!!.uid
        val dbReference = FirebaseDatabase.getInstance().reference
        // Holds the single UsersLevels entry for whichever branch matches. It stays empty if no
        // branch matches.
        val map = HashMap<String, Any>()

        // Matches by string equality, so the extras must use exactly these spellings, such as
        // "Level_7" and "lesson7".
        when (userLevel) {
            "Level_1" -> if (lessonClicked == "lesson1") {
                //if the current level is level 1
                map["UsersLevels"] = "Level_2" //assign level 2 to the user
                // updateChildren merges the map into the node, so only UsersLevels changes and the
                // user's other fields are kept. The write is asynchronous with no completion
                // listener, so the screen does not wait for it.
                dbReference.child(userID).updateChildren(map)
            }
            "Level_2" -> if (lessonClicked == "lesson2") {
                map["UsersLevels"] = "Level_3"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_3" -> if (lessonClicked == "lesson3") {
                map["UsersLevels"] = "Level_4"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_4" -> if (lessonClicked == "lesson4") {
                map["UsersLevels"] = "Level_5"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_5" -> if (lessonClicked == "lesson5") {
                map["UsersLevels"] = "Level_6"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_6" -> if (lessonClicked == "lesson6") {
                map["UsersLevels"] = "Level_7"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_7" -> if (lessonClicked == "lesson7") {
                map["UsersLevels"] = "Level_8"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_8" -> if (lessonClicked == "lesson8") {
                map["UsersLevels"] = "Level_9"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_9" -> if (lessonClicked == "lesson9") {
                map["UsersLevels"] = "Level_10"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_10" -> if (lessonClicked == "lesson10") {
                map["UsersLevels"] = "Level_11"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_11" -> if (lessonClicked == "lesson11") {
                map["UsersLevels"] = "Level_12"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_12" -> if (lessonClicked == "lesson12") {
                map["UsersLevels"] = "Level_13"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_13" -> if (lessonClicked == "lesson13") {
                map["UsersLevels"] = "Level_14"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_14" -> if (lessonClicked == "lesson14") {
                map["UsersLevels"] = "Level_15"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_15" -> if (lessonClicked == "lesson15") {
                map["UsersLevels"] = "Level_16"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_16" -> if (lessonClicked == "lesson16") {
                map["UsersLevels"] = "Level_17"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_17" -> if (lessonClicked == "lesson17") {
                map["UsersLevels"] = "Level_18"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_18" -> if (lessonClicked == "lesson18") {
                map["UsersLevels"] = "Level_19"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_19" -> if (lessonClicked == "lesson19") {
                map["UsersLevels"] = "Level_20"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_20" -> if (lessonClicked == "lesson20") {
                map["UsersLevels"] = "Level_21"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_21" -> if (lessonClicked == "lesson21") {
                map["UsersLevels"] = "Level_22"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_22" -> if (lessonClicked == "lesson22") {
                map["UsersLevels"] = "Level_23"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_23" -> if (lessonClicked == "lesson23") {
                map["UsersLevels"] = "Level_24"
                dbReference.child(userID).updateChildren(map)
            }
            "Level_24" -> if (lessonClicked == "lesson24") {
                // Last rule in the chain: "Level_25" is the highest value this method assigns.
                map["UsersLevels"] = "Level_25"
                dbReference.child(userID).updateChildren(map)
            }
        }
    }

    /**
     * Unlike Continue, this closes only this screen and returns to whatever activity lies below it
     * in the task.
     */
    private fun backPress() {
        finish()
    }
}
