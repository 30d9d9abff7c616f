/*
 * Entry screen for users who are not signed in. If Firebase Auth already has a current user, it
 * opens MainActivity and finishes itself. Otherwise three buttons open account creation,
 * onboarding and sign-in. Each of those is pushed on top of this screen, so pressing back there
 * returns here, while back on this screen closes it.
 */
package com.belvarel.learnmarathi

import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.belvarel.learnmarathi.databinding.ActivityIntroBinding

class IntroActivity : AppCompatActivity() {

    private lateinit var binding: ActivityIntroBinding
    private val onBackPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            backPress()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
        binding = ActivityIntroBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser != null) {
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing removes the intro from the back stack, so back from MainActivity does not
            // return to it.
            finish()
        }

        binding.btnGetStarted.setOnClickListener {
            startActivity(
                Intent(this, CreateAccountActivity::class.java))
        }

        binding.btnSeeHowItWorks.setOnClickListener {
            startActivity(
                Intent(this, OnboardingActivity::class.java))
        }

        binding.btnIHaveAnAccount.setOnClickListener {
            startActivity(
                Intent(this, SignInActivity::class.java))
        }
    }

    private fun backPress() {
        finish()
    }
}
