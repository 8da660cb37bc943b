package com.app.webstudy.databinding

import android.view.View
import android.widget.Button
import android.widget.TextView

import com.app.webstudy.R

/** Binding of layout activity_splash (a Gradle build generates it; written here by hand). */
class ActivitySplashBinding(root: View) {
    val btnMain: Button = root.findViewById(R.id.btn_main)!!
    val tvTimes: TextView = root.findViewById(R.id.tv_times)!!
}
