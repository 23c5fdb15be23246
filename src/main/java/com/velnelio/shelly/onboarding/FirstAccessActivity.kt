/*
 * Shows the first-access screen and starts OnboardingActivity when its next image is tapped;
 * nothing finishes this activity, so it stays in the back stack.
 */
package com.velnelio.shelly.onboarding

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.velnelio.shelly.R

class FirstAccessActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_first_access)

        findViewById<ImageView>(R.id.first_access_next_image_view).setOnClickListener {
            startActivity(Intent(this, OnboardingActivity::class.java))
        }
    }
}
