/*
 * Validates a full name, email and password, creates a Firebase Auth account, then writes a
 * profile record under the new user's uid in the Realtime Database before opening MainActivity and
 * clearing the back stack. Location fields come from a Volley request started in onCreate, which
 * writes into shared Constants fields. Account creation only reads those fields later, so it saves
 * whatever the request has stored by then, or earlier values if it has not returned or did not
 * succeed. onStart signs out any current user so every visit begins unauthenticated, and both
 * terms-of-service labels open the same page in an orange Custom Tab.
 */
package com.belvarel.learnmarathi

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.android.volley.Response
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.belvarel.learnmarathi.databinding.ActivityCreateAccountBinding
import org.json.JSONException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

class CreateAccountActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate and read in onStart; this works because the activity lifecycle always
     * runs onCreate before onStart.
     */
    private lateinit var auth: FirebaseAuth

    /**
     * Inflated in onCreate before any listener is attached, since every listener reaches its views
     * through this binding.
     */
    private lateinit var binding: ActivityCreateAccountBinding

    // back button pressed
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        // The callback is enabled from construction (true), so for the activity's whole life it
        // replaces the default back handling.
        override fun handleOnBackPressed() {

            backPress() // call the backPress() function
                }
            }

            /**
             * The setup order matters: the back callback, then the layout, then the geolocation
             * request, then the auth handle, and last the listeners that need both binding and
             * auth.
             */
            override fun onCreate (savedInstanceState: Bundle?
    ) {
            super.onCreate(savedInstanceState)

            // Passing this activity as the lifecycle owner ties the callback to it, so the
            // dispatcher drops it when the activity is destroyed.
            onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

            // initialize binding
            binding = ActivityCreateAccountBinding.inflate(layoutInflater)
            // Must run before the listeners below, because they attach to views owned by this
            // root.
            setContentView(binding.root)

            // get geolocation data
            getGeoLocation()

            // Initialize Firebase Auth
            auth = Firebase.auth

            // run if on screen keyboard's Create Account or Done button is pressed
            binding.inputChoosePassword.setOnEditorActionListener { v, actionId, event ->

                return@setOnEditorActionListener when (actionId) {
                    // Only the Done action is taken over; it goes through the button so validation
                    // and account creation live in one place.
                    EditorInfo.IME_ACTION_DONE -> {

                        binding.btnCreateAccount.performClick() // perform create account button click

                        true // consume the event
                    }
                    else -> false // perform default event
                }
            }

            // create account button click
            binding.btnCreateAccount.setOnClickListener {

                // create variables for inputted data
                val userFullName = binding.inputFullName.text.toString().trim()

                // Leading and trailing spaces are removed before checks and before the value
                // reaches Firebase.
                val userEmailAddress = binding.inputEmailAddress.text.toString().trim()

                // The password is trimmed too, so a typed "  abc123  " is validated and stored as
                // "abc123".
                val userPassword = binding.inputChoosePassword.text.toString().trim()

                // check if the full name is empty
                if (userFullName.isEmpty()) {

                    // The checks run top to bottom and stop at the first failure, so only one
                    // field shows an error at a time; an empty name plus a bad email flags only
                    // the name.
                    binding.inputFullName.error = "Please enter your full name"
                    binding.inputFullName.requestFocus() // focus on the EditText

                    // open on-screen keyboard
                    val inputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // Focus is requested first so that the soft keyboard attaches to the field
                    // that has the error.
                    inputMethodManager.showSoftInput(
                        binding.inputFullName,
                        InputMethodManager.SHOW_IMPLICIT
                    )
                } else if (userFullName.length < 3) {

                    // The length is measured after trimming, so typing "Al " gives length 2 and is
                    // rejected.
                    binding.inputFullName.error =
                        "Your name must consist of at least 3 characters"
                    binding.inputFullName.requestFocus() // focus on the EditText

                    // open on-screen keyboard
                    val inputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.showSoftInput(
                        binding.inputFullName,
                        InputMethodManager.SHOW_IMPLICIT
                    )
                } else if (userEmailAddress.isEmpty()) {

                    binding.inputEmailAddress.error = "Please enter your email address"
                    binding.inputEmailAddress.requestFocus() // focus on the EditText

                    // open on-screen keyboard
                    val inputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.showSoftInput(
                        binding.inputEmailAddress,
                        InputMethodManager.SHOW_IMPLICIT
                    )
                } else if (!Patterns.EMAIL_ADDRESS.matcher(userEmailAddress)
                        .matches()
                ) {     // check if the email is in a valid format

                    binding.inputEmailAddress.error = "Please enter a valid email address"
                    binding.inputEmailAddress.requestFocus() // focus on the EditText

                    // open on-screen keyboard
                    val inputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.showSoftInput(
                        binding.inputEmailAddress,
                        InputMethodManager.SHOW_IMPLICIT
                    )
                } else if (userPassword.isEmpty()) {

                    binding.inputChoosePassword.error = "Please choose a password"
                    binding.inputChoosePassword.requestFocus() // focus on the EditText

                    // open on-screen keyboard
                    val inputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.showSoftInput(
                        binding.inputChoosePassword,
                        InputMethodManager.SHOW_IMPLICIT
                    )
                } else if (userPassword.length < 6) {

                    // Firebase Auth also rejects email passwords shorter than six characters, so
                    // this catches that case without a network round trip.
                    binding.inputChoosePassword.error =
                        "Your password must consist of at least 6 characters"
                    binding.inputChoosePassword.requestFocus() // focus on the EditText

                    // open on-screen keyboard
                    val inputMethodManager =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.showSoftInput(
                        binding.inputChoosePassword,
                        InputMethodManager.SHOW_IMPLICIT
                    )
                } else {

                    // fade-in the animated dark background
                    val fadeInAnim = ObjectAnimator.ofFloat(
                        binding.createAccountLoader,
                        "alpha", 0.9f
                    )
                    // The overlay is made visible just after the animation starts, so it appears
                    // at once while its alpha rises to 0.9 over 500 ms.
                    fadeInAnim.duration = 500L
                    fadeInAnim.start()

                    // show the loading roated logo
                    binding.createAccountLoader.visibility = View.VISIBLE

                    // create account
                    auth.createUserWithEmailAndPassword(userEmailAddress, userPassword)
                        .addOnCompleteListener(this) { task ->

                            // fade-out the animated dark background
                            val fadeOutAnim = ObjectAnimator.ofFloat(
                                binding.createAccountLoader, "alpha",
                                0f
                            )
                            // The overlay is set to GONE right after this fade starts, so it
                            // leaves the screen at once whatever the task's outcome.
                            fadeOutAnim.duration = 200L
                            fadeOutAnim.start()

                            // hide the loading roated logo
                            binding.createAccountLoader.visibility = View.GONE

                            // The listener was registered with this activity, so Firebase drops it
                            // if the activity stops before the task finishes, and neither branch
                            // then runs.
                            if (task.isSuccessful) {    // if success

                                // get instance of the current logged-in user
                                val currentUser = auth.currentUser

                                // set the full name to the logged-in user
                                val profileUpdates =
                                    UserProfileChangeRequest.Builder().setDisplayName(
                                        userFullName
                                    ).build()

                                // The profile update is not awaited; the display name is applied
                                // in the background while the database writes and navigation go
                                // on.
                                currentUser?.updateProfile(profileUpdates)

                                // get firebase-generated random userid
                                val firebaseID = currentUser?.uid.toString()

                                // go MainActivity and store the user data on Firebase cloud
                                val databaseReference: DatabaseReference = Firebase.database.getReference(firebaseID)
                                // Each child is a separate write under the node keyed by the uid,
                                // and none is awaited, so MainActivity starts before they are
                                // known to complete.
                                databaseReference.child("androidID").setValue(getAndroidID())
                                databaseReference.child("appVersion").setValue(AppUtils.getAppVersionName(this))
                                // Every new account starts with CheatSheet and Payment set to
                                // "pending" and UsersLevels set to "Level_1".
                                databaseReference.child("CheatSheet").setValue("pending")
                                // The location fields hold whatever getGeoLocation last stored in
                                // Constants when this runs.
                                databaseReference.child("city").setValue(Constants.CITY)
                                databaseReference.child("continent").setValue(Constants.CONTINENT)
                                databaseReference.child("country").setValue(Constants.COUNTRY)
                                databaseReference.child("currency").setValue(Constants.CURRENCY)
                                databaseReference.child("emailAddress").setValue(userEmailAddress)
                                databaseReference.child("firebaseID").setValue(firebaseID)
                                databaseReference.child("fullName").setValue(userFullName)
                                databaseReference.child("handset").setValue(getHandset())
                                // Formatted by getDateTime as day, short month, four-digit year
                                // and 12-hour time with AM/PM, in the Asia/Calcutta zone.
                                databaseReference.child("installationDate").setValue(getDateTime())
                                databaseReference.child("ip").setValue(Constants.IP)
                                databaseReference.child("isp").setValue(Constants.ISP)
                                databaseReference.child("latitude").setValue(Constants.LATITUDE)
                                databaseReference.child("longitude").setValue(Constants.LONGITUDE)
                                // Produces "Android " followed by the device's release string.
                                databaseReference.child("osVersion").setValue("Android " + Build.VERSION.RELEASE)
                                databaseReference.child("Payment").setValue("pending")
                                databaseReference.child("region").setValue(Constants.REGION)
                                databaseReference.child("timezone").setValue(Constants.TIMEZONE)
                                databaseReference.child("UsersLevels").setValue("Level_1")
                                databaseReference.child("zip").setValue(Constants.ZIP)

                                // go to the Activity
                                startActivity(
                                        Intent(this@CreateAccountActivity,
                                                MainActivity::class.java)
                                )

                                // clear all activities before MainActivity
                                finishAffinity()
                            } else {    // if failed

                                // Every failure, such as an email already in use or a network
                                // error, shows the same message; the form keeps its input so the
                                // user can try again.
                                Toast.makeText(
                                        this,
                                        R.string.create_account_error,
                                        Toast.LENGTH_LONG
                                ).show()

                            }
                        }
                }
            }

            // on click of Terms of Service text 1
            binding.txtTermsOfService1.setOnClickListener {

                // link to the Terms of Service page
                val url = "https://app-vendor.example/learnmarathi/terms-of-service.htm"

                // in-app website browser
                val colorSchemeParams: CustomTabColorSchemeParams = CustomTabColorSchemeParams.Builder()
                        .setNavigationBarColor(ContextCompat.getColor(this,
                                R.color.colorOrange))
                        .setSecondaryToolbarColor(ContextCompat.getColor(this,
                                R.color.colorOrange))
                        .setToolbarColor(ContextCompat.getColor(this,
                                R.color.colorOrange))
                        .build()

                // The builder gets the same orange for the toolbar, secondary toolbar and
                // navigation bar, and only for the light scheme.
                val builder: CustomTabsIntent.Builder = CustomTabsIntent.Builder()
                builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, colorSchemeParams)
                // Shows the page title in the toolbar instead of only the address.
                builder.setShowTitle(true)

                val customTabsIntent: CustomTabsIntent = builder.build()
                // Opens in a Custom Tab when a supporting browser is installed; otherwise the
                // library falls back to a plain view intent.
                customTabsIntent.launchUrl(this, Uri.parse(url))
            }

            // on click of Terms of Service text 2
            binding.txtTermsOfService2.setOnClickListener {

                // link to the Terms of Service page
                val url = "https://app-vendor.example/learnmarathi/terms-of-service.htm"

                // in-app website browser
                val colorSchemeParams: CustomTabColorSchemeParams = CustomTabColorSchemeParams.Builder()
                        .setNavigationBarColor(ContextCompat.getColor(this, R.color.colorOrange))
                        .setSecondaryToolbarColor(ContextCompat.getColor(this, R.color.colorOrange))
                        .setToolbarColor(ContextCompat.getColor(this, R.color.colorOrange))
                        .build()

                // Matches the first terms handler line for line, so both labels open the same page
                // with the same styling and any change must be made in both.
                val builder: CustomTabsIntent.Builder = CustomTabsIntent.Builder()
                builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, colorSchemeParams)
                builder.setShowTitle(true)

                val customTabsIntent: CustomTabsIntent = builder.build()
                customTabsIntent.launchUrl(this, Uri.parse(url))
            }
        }

        // on activity start
        override fun onStart () {
        // auth is already set here because onCreate runs before onStart.
        super.onStart()

        // if the user is already logged-in
        //      logout current user
        if (auth.currentUser != null) {
            // Signing out on every start means that returning to this screen from elsewhere always
            // ends an existing session.
            auth.signOut()
        }
    }

    /**
     * Starts an asynchronous GET on a new Volley queue and returns at once; the response comes
     * back on the main thread and is copied into Constants only on success. Both listeners stop
     * the queue, so it serves exactly this one request.
     */
    private fun getGeoLocation() {

        // access ip-api.com service to obtain the user geolocation's data
        val mRequestQueue: RequestQueue = Volley.newRequestQueue(this)
        val mJsonObjectRequest = object : JsonObjectRequest(
                Method.GET, "http://ip-api.com/json/?fields=status,message,continent,country,countryCode,region,regionName,city,zip,lat,lon,timezone,currency,isp,org,as,query", null,
                Response.Listener { response ->
                    mRequestQueue.stop()
                    try {
                        // getString and getDouble throw JSONException for a missing key, so
                        // assignment halts at the first absent field and the fields set before it
                        // keep their new values.
                        val status: String = response.getString("status")
                        // Any status other than "success" leaves every Constants field as it was.
                        if ("success" == status) {
                            Constants.CITY = response.getString("city")
                            Constants.CONTINENT =
                                    response.getString("continent")
                            Constants.COUNTRY =
                                    response.getString("country")
                            Constants.CURRENCY =
                                    response.getString("currency")
                            // The response field "query" is the one stored as the IP.
                            Constants.IP = response.getString("query")
                            Constants.ISP = response.getString("isp")
                            // Latitude and longitude are read as doubles and every other field as
                            // a string.
                            Constants.LATITUDE =
                                    response.getDouble("lat")
                            Constants.LONGITUDE =
                                    response.getDouble("lon")
                            Constants.REGION =
                                    response.getString("regionName")
                            Constants.TIMEZONE =
                                    response.getString("timezone")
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
                    } catch (ex: JSONException) {
                    }
                },
                Response.ErrorListener {
                    // Stopping the queue on error matches the success path, so the queue is always
                    // shut down after its single request.
                    mRequestQueue.stop()
                    Log.d(
                            TAG,
                            "Failed to fetch data."
                    )
                }) {

            // Overrides Volley's header map with one User-agent entry for this request only.
            override fun getHeaders(): Map<String, String>? {
                val params: MutableMap<String, String> =
                        HashMap()
                params["User-agent"] =
                        "java-ipapi-client" // add user agent
                return params
            }
        }
        // Adding the request is what starts it, because Volley.newRequestQueue returns an already
        // started queue.
        mRequestQueue.add(mJsonObjectRequest)
    }

    // get the android ID
    private fun getAndroidID(): String {
        // Since Android 8 this value is scoped to the app's signing key, the user and the device.
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    // get the android model name
    private fun getHandset(): String {

        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL

        // Avoids repeating the brand: manufacturer "Acme" with model "Acme X1" gives "Acme X1",
        // and "Acme" with "X1" also gives "Acme X1". The prefix test is case-sensitive.
        return if (model.startsWith(manufacturer)) {
            model
        } else {
            "$manufacturer $model"
        }
    }

    // get the current date and time in the Asia/Calcutta time zone
    fun getDateTime(): String {
        // The calendar only supplies the current instant; the formatter's time zone alone decides
        // the wall-clock time shown.
        val calendar: Calendar = Calendar.getInstance()
        calendar.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"))
        // SimpleDateFormat uses the device's default locale here, so month and AM/PM names follow
        // the device language.
        val dateFormat: SimpleDateFormat = SimpleDateFormat("dd MMM yyyy, h:mm a")
        dateFormat.setTimeZone(calendar.getTimeZone())
        return dateFormat.format(calendar.getTime())
    }

    // function when back button pressed
    private fun backPress() {

        // Finishing without starting another screen returns to whatever launched this one, or
        // leaves the app if nothing did.
        finish() // finish this screen and go back
    }

    companion object {
        /**
         * Tag used by the geolocation debug logs and the failed-request message.
         */
        private const val TAG = "ActivityCreateAccount"
    }
}
