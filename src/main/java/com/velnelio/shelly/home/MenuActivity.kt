package com.velnelio.shelly.home

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velnelio.shelly.R

/**
 * Second-level menu, opened by HomeFragment for an item with children (extra "tag"). It hosts a
 * HomeFragment for that item, which shows the item's children from the stored menu and handles a
 * tap on one as the home screen does. Index -1 matches no page of MainActivity's position broadcast.
 */
class MenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, HomeFragment.newinstance(intent.getStringExtra("tag") ?: "", -1))
                .commit()
        }
    }
}
