/*
 * Stand-in for the exit screen of the maker's shared com.module library, which no registry serves:
 * written from the app's one caller (MainActivity's back), with a plain layout (activity_exit).
 */
package com.module.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.module.R

/**
 * Asks before leaving: exit finishes every screen of the task, stay goes back to the home screen.
 */
class ExitActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exit)
        findViewById<View>(R.id.tvExit).setOnClickListener { finishAffinity() }
        findViewById<View>(R.id.tvStay).setOnClickListener { finish() }
    }
}
