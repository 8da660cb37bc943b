/*
 * Top-level helpers that build an explicit intent for an activity class and launch it with
 * different task behaviour: a plain start, bringing an existing instance to the top, starting for
 * a result, or replacing the whole task. Reified type parameters let callers name the target as a
 * type argument instead of passing a Class, which is why these functions must be inline.
 */
package com.app.webstudy

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat

inline fun <reified T : Activity> gStartActivity(context: Context, bundle: Bundle? = null) {
    val intent = Intent(context, T::class.java)
    // Extras are copied only when a bundle is given; null leaves the intent without extras.
    bundle?.apply {
        intent.putExtras(this)
    }
    context.startActivity(intent)
}

inline fun <reified T : Activity> gStartActivityTop(context: Context, bundle: Bundle? = null) {
    val intent = Intent(context, T::class.java)
    bundle?.apply {
        intent.putExtras(this)
    }
    // If the target already sits in the task, the activities above it are finished and that
    // instance receives the intent instead of a new one being created.
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    context.startActivity(intent)
}

inline fun <reified T : Activity> gStartActivityForResult(act: Activity, requestCode: Int, bundle: Bundle? = null) {
    val intent = Intent(act, T::class.java)
    bundle?.apply {
        intent.putExtras(this)
    }
    act.startActivityForResult(intent, requestCode)
}

fun restartMainActivity(context: Context, pos: Int = 0) {
    val intent = Intent(context, MainActivity::class.java)
    // Clearing the task leaves MainActivity as the only activity, so pressing back from it exits
    // the app.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    context.startActivity(intent)
}

inline fun <reified T : Activity> restartActivity(context: Context, bundle: Bundle? = null) {
    val intent = Intent(context, T::class.java)
    // CLEAR_TASK takes effect only together with NEW_TASK, and NEW_TASK also lets a non-activity
    // context start the activity.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    if (bundle != null) {
        intent.putExtras(bundle)
    }
    context.startActivity(intent)
}


fun startActivity(mContext: Activity, transName: String, view: View, intent: Intent) {
    // The transition name must match the shared element's name in the target layout for the view
    // to animate across.
    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
            mContext, view, transName)
    ActivityCompat.startActivity(mContext, intent, options.toBundle())
}

inline fun <reified T : Any> getJavaClass(): Class<T> {
    return T::class.java
}
