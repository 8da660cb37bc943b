package com.app.webstudy.databinding

import android.view.View

import com.app.webstudy.R
import com.tencent.smtt.sdk.WebView

/** Binding of layout activity_main (a Gradle build generates it; written here by hand). */
class ActivityMainBinding(root: View) {
    val twvTest: WebView = root.findViewById(R.id.twv_test)!!
    val loading: View = root.findViewById(R.id.loading)!!
}
