/*
 * These are Robolectric tests of IntroActivity, started with the manifest's launcher intent. When
 * signed out, each of its three buttons must open its screen, and that screen is actually launched
 * through follow, so it must start without finishing. When signed in, the intro must forward to
 * MainActivity and finish. Each test opens and closes its own GeoServer.
 */
package com.belvarel.learnmarathi

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import ipapi.GeoServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Start and routing, from the launcher activity; see how it works. */
@RunWith(RobolectricTestRunner::class)
class IntroActivityTest {

    private val geoServer = GeoServer()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signOut() = FirebaseAuth.getInstance().signOut()

    @After
    fun stopGeoServer() = geoServer.close()

    /**
     * This uses the manifest's launcher intent, so the cast to IntroActivity fails if another
     * activity becomes the launcher.
     */
    private fun startFromLauncher(): IntroActivity =
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    @Test
    fun signedOutEachButtonOpensItsScreenAndBackFinishes() {
        val intro = startFromLauncher()
        val screens = mapOf(
            intro.findViewById<TextView>(R.id.btnGetStarted) to CreateAccountActivity::class.java,
            intro.findViewById<TextView>(R.id.btnSeeHowItWorks) to OnboardingActivity::class.java,
            intro.findViewById<TextView>(R.id.btnIHaveAnAccount) to SignInActivity::class.java)
        for ((button, screen) in screens) {
            button.performClick()
            // follow removes the started intent, so each button's screen is taken before the next
            // click.
            val opened = follow<Activity>(intro)
            assertEquals(screen, opened.javaClass)
            assertFalse(opened.isFinishing)
        }
        // With no callback registered, the dispatcher's default action finishes the activity.
        intro.onBackPressedDispatcher.onBackPressed()
        assertTrue(intro.isFinishing)
    }

    @Test
    fun signedInOpensHomeAndFinishes() {
        // The stub signs this new user in, so the intro finds a current user as soon as it starts.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("intro@example.com", "secret1")
        val intro = startFromLauncher()
        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertTrue(intro.isFinishing)
    }

    @Test
    fun onboardingSaysHowTheAppWorks() {
        val intro = startFromLauncher()
        intro.findViewById<TextView>(R.id.btnSeeHowItWorks).performClick()
        val onboarding = follow<OnboardingActivity>(intro)
        // The onboarding layout's root is itself a TextView, which setContentView places as child
        // 0 of the content frame.
        val text = (onboarding.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text
        assertTrue(text.startsWith("How Learn Marathi works"))
    }
}
