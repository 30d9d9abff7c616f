/*
 * This only inflates a fixed layout and shows it; it reads no extras, keeps no state and needs no
 * calls before or after.
 */
package com.belvarel.learnmarathi

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.belvarel.learnmarathi.databinding.ActivityOnboardingBinding

/**
 * Opened from IntroActivity's "See how it works": a few lines on how the app works. Back finishes
 * it, as the system does by default.
 */
class OnboardingActivity : AppCompatActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ActivityOnboardingBinding.inflate(layoutInflater).root)
    }
}
