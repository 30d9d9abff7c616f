/*
 * These are Robolectric tests of SignInActivity, run on the in-memory Firebase classes and a local
 * GeoServer. signIn opens a fresh screen, fills both fields, submits and runs one main-looper
 * pass, so each test asserts on the settled outcome. The outcomes checked are a stored sign-in
 * with the hand-off to home, a toast with the loader hidden, field errors in checking order, and
 * the keyboard's Done. The last two tests check that a geolocation answer fills Constants, and
 * that a missing answer leaves them unchanged.
 */
package com.belvarel.learnmarathi

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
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
import java.io.File

/** Sign in, and geolocation on the sign-in screen. */
@RunWith(RobolectricTestRunner::class)
class SignInActivityTest {

    private var geoServer = GeoServer()
    private val auth = FirebaseAuth.getInstance()

    @Before
    fun signOut() = auth.signOut()

    @After
    fun stopGeoServer() = geoServer.close()

    private fun signIn(email: String, password: String, submit: (SignInActivity) -> Unit = {
        it.findViewById<View>(R.id.btnSignIn).performClick()
    }): SignInActivity {
        val screen = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.inputEmailAddress).setText(email)
        screen.findViewById<EditText>(R.id.inputPassword).setText(password)
        submit(screen)
        idleUntil { true }
        return screen
    }

    @Test
    fun rightPasswordWritesSignInAndOpensHome() {
        auth.createUserWithEmailAndPassword("ravi@example.com", "secret1")
        val uid = auth.currentUser!!.uid
        val before = indiaNow()
        val screen = signIn("ravi@example.com", "secret1")
        // The same uid as at creation shows that the sign-in reached the existing account rather
        // than creating a new one.
        assertEquals(uid, auth.currentUser!!.uid)
        assertEquals("1.0", stored("$uid/appVersion"))
        // The time is read before and after sign-in, so a minute that turns mid-test still
        // matches.
        assertTrue(stored("$uid/lastSignInDate") in setOf(before, indiaNow()))
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    // The account's creation signs its user in: opening the screen signs them out.
    @Test
    fun wrongPasswordShowsErrorAndHidesLoader() {
        auth.createUserWithEmailAndPassword("sunil@example.com", "secret1")
        val screen = signIn("sunil@example.com", "secret2")
        assertNull(auth.currentUser)
        assertEquals(screen.getString(R.string.sign_in_error), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.signInLoader).visibility)
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun checksEmailThenPassword() {
        // "ravi@" fails the format check. The two-space password gets the empty-password error, so
        // a password of only spaces counts as missing.
        val cases = listOf(
            Triple("", "secret1", R.id.inputEmailAddress) to "Please enter your email address",
            Triple("ravi@", "secret1", R.id.inputEmailAddress) to "Please enter a valid email address",
            Triple("ravi@example.com", "  ", R.id.inputPassword) to "Please enter your password")
        for ((input, error) in cases) {
            val screen = signIn(input.first, input.second)
            assertEquals(error, screen.findViewById<EditText>(input.third).error)
            assertEquals(View.GONE, screen.findViewById<View>(R.id.signInLoader).visibility)
        }
    }

    @Test
    fun keyboardDoneClicksTheButton() {
        // With both fields empty, the email error shows that Done ran the same checks as the
        // button.
        val screen = signIn("", "") { it.findViewById<EditText>(R.id.inputPassword).onEditorAction(EditorInfo.IME_ACTION_DONE) }
        assertEquals("Please enter your email address", screen.findViewById<EditText>(R.id.inputEmailAddress).error)
    }

    @Test
    fun geolocationSuccessFillsConstantsFromTheTable() {
        // This is cleared so the wait ends only when this screen's lookup has written a city.
        Constants.CITY = ""
        Robolectric.buildActivity(SignInActivity::class.java).setup()
        idleUntil { Constants.CITY != "" }
        assertEquals(listOf("Pune", "Asia", "India", "INR", "127.0.0.1", "Loopback Net", "Maharashtra", "Asia/Kolkata", "411001"),
            with(Constants) { listOf(CITY, CONTINENT, COUNTRY, CURRENCY, IP, ISP, REGION, TIMEZONE, ZIP) })
        assertEquals(18.5204, Constants.LATITUDE, 0.0)
        assertEquals(73.8567, Constants.LONGITUDE, 0.0)
    }

    @Test
    fun geolocationFailLeavesConstants() {
        // The replacement server drops every range starting with "127.", so the loopback lookup
        // gets no match.
        geoServer.close()
        geoServer = GeoServer(File("stubs/ipapi/ranges.tsv").readLines().filter { !it.startsWith("127.") })
        // These values would be overwritten by a successful lookup, so finding them unchanged
        // shows that nothing was written.
        Constants.CITY = "Nashik"
        Constants.LATITUDE = 20.0
        Robolectric.buildActivity(SignInActivity::class.java).setup()
        // There is no condition to wait for here, so 40 passes of about 25 ms each, roughly a
        // second, give any late callback time to write.
        repeat(40) { idleUntil { true }; Thread.sleep(25) }
        assertEquals("Nashik", Constants.CITY)
        assertEquals(20.0, Constants.LATITUDE, 0.0)
    }
}
