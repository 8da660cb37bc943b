/*
 * Robolectric tests of the start helpers in ActivityUtil. Each helper starts an activity from a
 * live SplashActivity or from the application, and the recorded intent is checked for its target
 * class, its exact flags and its "from" extra.
 */
package com.app.webstudy

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityUtilTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup() takes the activity through create, start and resume, so it can start other
     * activities and its binding exists.
     */
    private val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    private val extras = Bundle().apply { putString("from", "splash") }

    /**
     * By default each call takes the next start the application recorded, so checks must follow
     * the starts in order. Flags must match exactly, so one extra flag fails.
     */
    private fun assertStarted(type: Class<*>, flags: Int, from: String?, intent: Intent = shadowOf(app).nextStartedActivity) {
        assertEquals(type.name, intent.component?.className)
        assertEquals(flags, intent.flags)
        assertEquals(from, intent.getStringExtra("from"))
    }

    @Test
    fun startHelpersSetTheTargetExtrasAndFlags() {
        gStartActivity<MainActivity>(splash, extras)
        assertStarted(MainActivity::class.java, 0, "splash")
        gStartActivityTop<MainActivity>(splash, extras)
        assertStarted(MainActivity::class.java, Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, "splash")
        gStartActivityForResult<MainActivity>(splash, 7, extras)
        // A start for result is read from the activity's own record, which also keeps the request
        // code. Its intent is then passed in explicitly.
        val forResult = shadowOf(splash).nextStartedActivityForResult
        assertEquals(7, forResult.requestCode)
        assertStarted(MainActivity::class.java, 0, "splash", forResult.intent)

        val newTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        restartMainActivity(app)
        assertStarted(MainActivity::class.java, newTask, null)
        restartActivity<SplashActivity>(app, extras)
        assertStarted(SplashActivity::class.java, newTask, "splash")
        assertEquals(MainActivity::class.java, getJavaClass<MainActivity>())
    }

    @Test
    fun sharedElementStartCarriesASceneTransition() {
        val intent = Intent(splash, MainActivity::class.java)
        startActivity(splash, "portal", splash.binding.btnMain, intent)
        // ActivityCompat.startActivity with options goes through the activity's
        // startActivityForResult, so the start is read from that record. The options bundle must
        // name a scene transition.
        val started = shadowOf(splash).nextStartedActivityForResult
        assertEquals(MainActivity::class.java.name, started.intent.component?.className)
        assertEquals(ActivityOptions.ANIM_SCENE_TRANSITION, started.options.getInt("android:activity.animType"))
    }
}
