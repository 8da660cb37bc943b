/*
 * Robolectric tests of the app's start: the launcher activity counts down and hands off to
 * MainActivity, and the skip button does so at once. The application sets up X5, push and Bugly,
 * and a second process only pre-initialises push. The push agent and UMConfigure keep state for
 * the whole process, and full push start-up happens on another thread, so tests poll for it before
 * reading that state.
 */
package com.app.webstudy

import android.app.Activity
import android.app.ActivityManager
import android.os.Looper
import android.os.Process

import com.tencent.bugly.Bugly
import com.tencent.bugly.beta.Beta
import com.tencent.smtt.sdk.QbSdk
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The app's start: README's start command runs this test alone and reads what it prints. */
    @Test
    fun launcherCountsDownThenOpensThePortal() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher is resolved from the manifest rather than named, so the cast fails if it is
        // not SplashActivity.
        val type = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val splash = Robolectric.buildActivity(type, launch).setup().get() as SplashActivity
        assertTrue(PushAgent.getInstance(app).appStarted)
        val shown = mutableListOf<String>()
        // Each of the five one-second steps first checks that nothing has started and reads the
        // label. The labels therefore run from 5s down to 1s, and the start appears only after the
        // fifth second.
        repeat(5) {
            assertNull(shadowOf(splash).peekNextStartedActivity())
            shown += splash.binding.tvTimes.text.toString()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        println("splash shows: $shown")
        val next = shadowOf(splash).nextStartedActivity
        println("then opens: ${next.component?.className}; splash finishing: ${splash.isFinishing}")
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        println("portal loads: ${shadowOf(main.binding.twvTest.view as android.webkit.WebView).lastLoadedUrl}")
        assertEquals(listOf("5s", "4s", "3s", "2s", "1s"), shown)
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun skipOpensThePortalAtOnce() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val splash = controller.get()
        splash.binding.btnMain.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
        // After the activity is destroyed, five more seconds of idling must not start anything a
        // second time.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun appStartSetsUpX5PushAndBugly() {
        assertSame(app, AppContext.instance)
        assertTrue(QbSdk.getDownloadWithoutWifi())
        assertTrue(QbSdk.getIsInitX5Environment())
        assertTrue(UMConfigure.logEnabled)
        assertSame(app, UMConfigure.preInitArgs!![0])
        // init runs on another thread, so initArgs is read only after registration has been seen,
        // because PushHelper registers right after init.
        awaitPushRegistered()
        assertSame(app, UMConfigure.initArgs!![0])
        assertTrue(MainActivity::class.java in Beta.canShowUpgradeActs)
        assertTrue(Bugly.applicationContext is AppContext)
    }

    @Test
    fun otherProcessesOnlyPreInitPush() {
        // Waiting first lets the main process's own start-up finish, so initArgs is stable before
        // onCreate runs again under a process named with the package plus ":push". The 500 ms
        // sleep gives any background init time to show.
        awaitPushRegistered()
        val initArgs = UMConfigure.initArgs
        val preInitArgs = UMConfigure.preInitArgs
        val remote = ActivityManager.RunningAppProcessInfo(app.packageName + ":push", Process.myPid(), null)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(remote))
        app.onCreate()
        Thread.sleep(500)
        assertTrue(UMConfigure.preInitArgs !== preInitArgs)
        assertSame(initArgs, UMConfigure.initArgs)
    }

    private fun awaitPushRegistered() {
        val agent = PushAgent.getInstance(app)
        // Polls every 20 ms for up to 10 s, then expects exactly one register call.
        val end = System.currentTimeMillis() + 10_000
        while (agent.registerAttempts == 0 && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(1, agent.registerAttempts)
    }
}
