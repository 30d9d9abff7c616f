/*
 * These are Robolectric tests of CreateAccountActivity, run on the in-memory Firebase classes and
 * a local GeoServer. Every test starts signed out and gets its own server, closed after the test.
 * The good-input test waits for geolocation to reach Constants before submitting. It then checks
 * the new user, the stored record and the hand-off to MainActivity. The other tests cover the
 * order of the input checks, a taken email and the two terms links.
 */
package com.belvarel.learnmarathi

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.browser.customtabs.CustomTabsIntent
import com.google.firebase.auth.FirebaseAuth
import ipapi.GeoServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Create an account, the terms of service, and geolocation into the user record. */
@RunWith(RobolectricTestRunner::class)
class CreateAccountActivityTest {

    private val geoServer = GeoServer()
    /**
     * This is the single shared instance, so accounts created in one test still exist in later
     * ones; only the signed-in user is reset before each test.
     */
    private val auth = FirebaseAuth.getInstance()

    @Before
    fun signOut() = auth.signOut()

    @After
    fun stopGeoServer() = geoServer.close()

    /**
     * setup() runs create, start and resume, so the screen's startup work, such as the geolocation
     * request, has already begun when this returns.
     */
    private fun open() = Robolectric.buildActivity(CreateAccountActivity::class.java).setup().get()

    private fun create(screen: CreateAccountActivity, name: String, email: String, password: String, submit: () -> Unit = {
        screen.findViewById<View>(R.id.btnCreateAccount).performClick()
    }) {
        screen.findViewById<EditText>(R.id.inputFullName).setText(name)
        screen.findViewById<EditText>(R.id.inputEmailAddress).setText(email)
        screen.findViewById<EditText>(R.id.inputChoosePassword).setText(password)
        submit()
        // A condition that is always true makes idleUntil run exactly one main-looper pass, so
        // callbacks posted by the submit run before the asserts.
        idleUntil { true }
    }

    @Test
    fun goodInputCreatesAccountAndRecordThenOpensHome() {
        // This is cleared so that the wait below ends only when this screen's geolocation has
        // written a city.
        Constants.CITY = ""
        val screen = open()
        idleUntil { Constants.CITY != "" }
        // A phone always has an Android ID; Robolectric's settings start without one.
        Settings.Secure.putString(screen.contentResolver, Settings.Secure.ANDROID_ID, "5f2c9a7e41b3d806")
        // The time is read before and after the submit, so the check still passes if the minute
        // turns while the test runs.
        val before = indiaNow()
        // This submits with the keyboard's Done on the password field instead of the button, so it
        // also checks that path.
        create(screen, "Asha Patil", "asha@example.com", "secret1") {
            screen.findViewById<EditText>(R.id.inputChoosePassword).onEditorAction(EditorInfo.IME_ACTION_DONE)
        }

        val user = auth.currentUser!!
        assertEquals("Asha Patil", user.displayName)
        @Suppress("UNCHECKED_CAST")
        val record = stored(user.uid) as Map<String, Any?>
        // The record has 22 fields in all; only those below are checked by value.
        assertEquals(22, record.size)
        assertEquals("Level_1", record["UsersLevels"])
        assertEquals("asha@example.com", record["emailAddress"])
        assertEquals("Asha Patil", record["fullName"])
        assertEquals(user.uid, record["firebaseID"])
        assertEquals("1.0", record["appVersion"])
        assertEquals("Pune", record["city"])
        assertEquals("411001", record["zip"])
        assertEquals(18.5204, record["latitude"])
        assertTrue(record["installationDate"] in setOf(before, indiaNow()))
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun checksInTheCodesOrder() {
        // Each case keeps the other fields valid and breaks one, so the error shown proves which
        // check runs first. "As" has 2 characters, under 3, and "secr1" has 5, under 6.
        val cases = listOf(
            listOf("", "asha@example.com", "secret1") to (R.id.inputFullName to "Please enter your full name"),
            listOf("As", "asha@example.com", "secret1") to (R.id.inputFullName to "Your name must consist of at least 3 characters"),
            listOf("Asha", "", "secret1") to (R.id.inputEmailAddress to "Please enter your email address"),
            listOf("Asha", "asha.example.com", "secret1") to (R.id.inputEmailAddress to "Please enter a valid email address"),
            listOf("Asha", "asha@example.com", "") to (R.id.inputChoosePassword to "Please choose a password"),
            listOf("Asha", "asha@example.com", "secr1") to (R.id.inputChoosePassword to "Your password must consist of at least 6 characters"))
        for ((input, expected) in cases) {
            // A new screen is used for each case, so no error or loader state carries over from
            // the previous case.
            val screen = open()
            create(screen, input[0], input[1], input[2])
            assertEquals(expected.second, screen.findViewById<EditText>(expected.first).error)
            assertNull(auth.currentUser)
            assertNull(shadowOf(screen).nextStartedActivity)
        }
    }

    @Test
    fun takenEmailShowsErrorAndWritesNoRecord() {
        // Taking the email first makes the screen's create attempt below hit the stub's
        // already-in-use failure.
        auth.createUserWithEmailAndPassword("kiran@example.com", "secret1")
        val uid = auth.currentUser!!.uid
        val screen = open()
        assertNull(auth.currentUser)
        create(screen, "Kiran Rao", "kiran@example.com", "secret2")
        assertEquals(screen.getString(R.string.create_account_error), ShadowToast.getTextOfLatestToast())
        assertNull(auth.currentUser)
        // The uid made here must still have no record, because the failed create writes nothing.
        assertNull(stored(uid))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.createAccountLoader).visibility)
    }

    @Test
    fun termsLinksOpenTheTermsInACustomTab() {
        val screen = open()
        // nextStartedActivity removes the intent it returns, so each link's intent is taken and
        // checked before the next click.
        for (link in listOf(R.id.txtTermsOfService1, R.id.txtTermsOfService2)) {
            screen.findViewById<View>(link).performClick()
            val intent = shadowOf(screen).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://app-vendor.example/learnmarathi/terms-of-service.htm", intent.dataString)
            // CustomTabsIntent always adds EXTRA_SESSION, even for a null session, so its presence
            // marks a custom tab rather than a plain view intent.
            assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        }
    }
}
