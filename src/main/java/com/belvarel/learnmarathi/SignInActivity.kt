/*
 * Runs the email and password sign-in screen. It validates the two fields, signs in through
 * Firebase Auth and, on success, writes the app version and a formatted sign-in time under the
 * user's uid in Realtime Database, then opens MainActivity. While the screen is being created it
 * also starts an IP-based location lookup whose parsed fields are copied into Constants. onStart
 * signs out any current user, so each visit needs fresh credentials. It relies on onCreate
 * assigning auth before onStart reads it.
 */
package com.belvarel.learnmarathi

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.belvarel.learnmarathi.databinding.ActivitySignInBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONException

/**
 * Covers the second loaderAnim declared inside the completion listener, which shadows the one in
 * the click handler.
 */
@Suppress("NAME_SHADOWING")
class SignInActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySignInBinding
    /**
     * Assigned in onCreate; the activity lifecycle runs onCreate before onStart, so onStart can
     * read it.
     */
    private lateinit var auth : FirebaseAuth

    // Custom handling of the back press
    private val onBackPressedCallback = object : OnBackPressedCallback(true){
        // The callback was created enabled, so every back press while this activity is active ends
        // up in backPress.
        override fun handleOnBackPressed() {
            backPress()
        }
    }

    companion object {
        private const val TAG = "ActivitySignIn"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Setting the onBackPressedCallback for our Activity.
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        binding = ActivitySignInBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The lookup is asynchronous, so its results land in Constants some time after onCreate
        // returns, or not at all if the request fails.
        getGeoLocation()

        // Initialize Firebase Auth
        auth = Firebase.auth

        // Performing click on the button when a user clicks done/enter/go on keyboard
        binding.inputPassword.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Sends the keyboard's done action through the button's own validation and sign-in
                // path. Returning true marks the action as handled, and any other action falls
                // through unhandled.
                binding.btnSignIn.performClick()
                true
            }
            else
                false
        }


        // Authenticating Email ID and password with firebase
        binding.btnSignIn.setOnClickListener {
            val email = binding.inputEmailAddress.text.toString().trim()
            val password = binding.inputPassword.text.toString().trim()

            // Only the first failing check is reported: empty email, then malformed email, then
            // empty password. Focus and the soft keyboard move to the field that failed.
            if (email.isEmpty()) {
                binding.inputEmailAddress.error = "Please enter your email address"
                binding.inputEmailAddress.requestFocus()

                // Opening the keyboard automatically
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(binding.inputEmailAddress, InputMethodManager.SHOW_IMPLICIT)

            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                binding.inputEmailAddress.error = "Please enter a valid email address"
                binding.inputEmailAddress.requestFocus()

                // Opening the keyboard automatically
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(binding.inputEmailAddress, InputMethodManager.SHOW_IMPLICIT)

            } else if (password.isEmpty()) {
                binding.inputPassword.error = "Please enter your password"
                binding.inputPassword.requestFocus()

                // Opening the keyboard automatically
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(binding.inputPassword, InputMethodManager.SHOW_IMPLICIT)
            } else {
                // Show loader with animation
                val loaderAnim = ObjectAnimator.ofFloat(binding.signInLoader, "alpha", 0.9F).apply {
                    duration = 500
                }
                loaderAnim.start()
                binding.signInLoader.visibility = View.VISIBLE
                // Passing the activity scopes the listener to it, so the listener is removed when
                // the activity stops.
                auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this) { task ->

                    if (task.isSuccessful) {
                        val userID = auth.currentUser?.uid.toString()
                        // The user's data node sits at the database root, keyed directly by uid.
                        val myRef: DatabaseReference = Firebase.database.getReference(userID)

                        // These writes are not awaited, and navigation to MainActivity goes ahead
                        // at once.
                        myRef.child("appVersion").setValue(AppUtils.getAppVersionName(this))

                        myRef.child("lastSignInDate").setValue(getDateTime())

                        val homeIntent = Intent(this, MainActivity::class.java)
                        startActivity(homeIntent)
                        // Finishes this activity and any below it in the task, so back from
                        // MainActivity cannot return to sign-in.
                        finishAffinity()
                    }
                    else {
                        // On failure the loader fades out and is hidden, so the form can be
                        // submitted again.
                        Toast.makeText(this,
                            R.string.sign_in_error,
                            Toast.LENGTH_LONG).show()

                        // Hide loader with animation
                        val loaderAnim = ObjectAnimator.ofFloat(binding.signInLoader, "alpha", 0F).apply {
                            duration = 200
                        }
                        loaderAnim.start()
                        binding.signInLoader.visibility = View.GONE
                    }
                }
            }
        }
    }


    public override fun onStart() {
        // Runs on every start, including a return from the background, and signs out any user that
        // is still signed in.
        super.onStart()
        // Sign out any user who is already signed in.
        if (auth.currentUser != null) {
            auth.signOut()
        }
    }

    /**
     * Builds a new request queue for one GET request and stops that queue in both the success and
     * error callbacks.
     */
    private fun getGeoLocation() {
        // Instantiate the RequestQueue.
        val queue = Volley.newRequestQueue(this)
        // HTTP GET Request.
        val jsonObjectRequest = object : JsonObjectRequest(
            Method.GET,
            "http://ip-api.com/json/?fields=status,message,continent,country,countryCode,region,regionName,city,zip,lat,lon,timezone,currency,isp,org,as,query",
            null,
            { response ->                                   // listener
                queue.stop()
                try {
                    // Fields are copied only when status is "success". If a later field is
                    // missing, getString throws, and the Constants set before it keep their new
                    // values.
                    if (response.getString("status") == "success") {
                        Constants.CITY = response.getString("city")
                        Constants.CONTINENT = response.getString("continent")
                        Constants.COUNTRY = response.getString("country")
                        Constants.CURRENCY = response.getString("currency")
                        Constants.IP = response.getString("query")
                        Constants.ISP = response.getString("isp")
                        Constants.LATITUDE = response.getDouble("lat")
                        Constants.LONGITUDE = response.getDouble("lon")
                        Constants.REGION = response.getString("regionName")
                        Constants.TIMEZONE = response.getString("timezone")
                        Constants.ZIP = response.getString("zip")

                        Log.d(TAG, "City: ${Constants.CITY}")
                        Log.d(TAG, "Continent: ${Constants.CONTINENT}")
                        Log.d(TAG, "Country: ${Constants.COUNTRY}")
                        Log.d(TAG, "Currency: ${Constants.CURRENCY}")
                        Log.d(TAG, "IP: ${Constants.IP}")
                        Log.d(TAG, "ISP: ${Constants.ISP}")
                        Log.d(TAG, "Latitude: ${Constants.LATITUDE}")
                        Log.d(TAG, "Longitude: ${Constants.LONGITUDE}")
                        Log.d(TAG, "Region: ${Constants.REGION}")
                        Log.d(TAG, "Timezone: ${Constants.TIMEZONE}")
                        Log.d(TAG, "Zip: ${Constants.ZIP}")
                    }
                } catch (e: JSONException) {
                    // Malformed responses are ignored.
                }

            },
            {                                               // error listener
                queue.stop()
                Log.d(TAG, "Failed to fetch data.")
            }) {

            // Adding user-agent header of ip api client.
            override fun getHeaders(): Map<String, String> {
                // Replaces the request headers with this single User-agent entry.
                val map = HashMap<String, String>()
                map["User-agent"] = "java-ipapi-client"
                return map
            }
        }
        // Volley.newRequestQueue returns a queue that is already started, so adding the request
        // sends it.
        queue.add(jsonObjectRequest)
    }

    // Current date and time in IST
    fun getDateTime(): String {
        // The output pattern is a two-digit day, abbreviated month, four-digit year, then a
        // 12-hour time with an AM/PM marker.
        val calendar = Calendar.getInstance()
        calendar.timeZone = TimeZone.getTimeZone("Asia/Calcutta")
        val currentDate = SimpleDateFormat("dd MMM yyyy, h:mm a")
        // calendar.time is a time-zone-free instant, so the formatter needs its own zone. Without
        // it, the output would follow the device's zone instead of Asia/Calcutta.
        currentDate.timeZone = calendar.timeZone
        return currentDate.format(calendar.time)
    }

    // backPress()
    // when a user intent to go to the previous activity
    private fun backPress() {
        // Closes only this activity, without any confirmation.
        finish()
    }
}
