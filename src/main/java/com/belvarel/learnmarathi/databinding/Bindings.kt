/*
 * Each class wraps an inflated layout root and looks up its views by id once, when the binding is
 * built. inflate passes a null parent, so the root's own layout_* attributes are dropped, and
 * setContentView gives it full-size params. The fields have non-null types, so an id missing from
 * the layout fails with an exception at construction instead of later. The activities call
 * inflate, pass root to setContentView and then use the fields.
 */
package com.belvarel.learnmarathi.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.belvarel.learnmarathi.R

// View binding classes, one per layout, as the Android Gradle plugin generates them elsewhere:
// `root`, the views that the code binds, and inflate(LayoutInflater).

class ActivityIntroBinding(val root: View) {
    val btnGetStarted: Button = root.findViewById(R.id.btnGetStarted)
    val btnSeeHowItWorks: Button = root.findViewById(R.id.btnSeeHowItWorks)
    val btnIHaveAnAccount: Button = root.findViewById(R.id.btnIHaveAnAccount)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityIntroBinding(inflater.inflate(R.layout.activity_intro, null))
    }
}

class ActivitySignInBinding(val root: View) {
    val inputEmailAddress: EditText = root.findViewById(R.id.inputEmailAddress)
    val inputPassword: EditText = root.findViewById(R.id.inputPassword)
    val btnSignIn: Button = root.findViewById(R.id.btnSignIn)
    /**
     * This is a plain View; the sign-in tests expect it to be GONE after a rejected field or a
     * failed sign-in.
     */
    val signInLoader: View = root.findViewById(R.id.signInLoader)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivitySignInBinding(inflater.inflate(R.layout.activity_sign_in, null))
    }
}

class ActivityCreateAccountBinding(val root: View) {
    val inputFullName: EditText = root.findViewById(R.id.inputFullName)
    val inputEmailAddress: EditText = root.findViewById(R.id.inputEmailAddress)
    val inputChoosePassword: EditText = root.findViewById(R.id.inputChoosePassword)
    val btnCreateAccount: Button = root.findViewById(R.id.btnCreateAccount)
    /**
     * Both text views open the terms of service, and the create-account test clicks each one
     * separately.
     */
    val txtTermsOfService1: TextView = root.findViewById(R.id.txtTermsOfService1)
    val txtTermsOfService2: TextView = root.findViewById(R.id.txtTermsOfService2)
    /**
     * This is shown while an account is being created; the taken-email test expects it to be GONE
     * again after the failure.
     */
    val createAccountLoader: View = root.findViewById(R.id.createAccountLoader)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityCreateAccountBinding(inflater.inflate(R.layout.activity_create_account, null))
    }
}

class ActivityCompletedBinding(val root: View) {
    val btnFacebook: Button = root.findViewById(R.id.btnFacebook)
    val btnTwitter: Button = root.findViewById(R.id.btnTwitter)
    val btnContinue: Button = root.findViewById(R.id.btnContinue)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityCompletedBinding(inflater.inflate(R.layout.activity_completed, null))
    }
}

/**
 * This binding has no fields, because no view in the onboarding layout is used by code; it only
 * holds root.
 */
class ActivityOnboardingBinding(val root: View) {

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityOnboardingBinding(inflater.inflate(R.layout.activity_onboarding, null))
    }
}

class ActivityMainBinding(val root: View) {
    /**
     * lessonList is a LinearLayout so that MainActivity can addView buttons in order, which makes
     * child index 2 Lesson 3 in the tests.
     */
    val txtUserLevel: TextView = root.findViewById(R.id.txtUserLevel)
    val lessonList: LinearLayout = root.findViewById(R.id.lessonList)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null))
    }
}
