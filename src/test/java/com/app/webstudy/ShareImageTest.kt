/*
 * Tests of long-press image sharing in MainActivity. The long-press listener reads the WebView's
 * hit-test result and asks for storage permissions. It saves the image as a .jpg in the public
 * Pictures folder off the main thread, offers it to a share chooser through a FileProvider URI,
 * shows a toast and hides the loading view. Non-image presses and refused permissions share
 * nothing.
 */
package com.app.webstudy

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebView.HitTestResult

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class ShareImageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = main.binding.twvTest.view as android.webkit.WebView

    /**
     * Sets the hit-test result the listener will read, then calls the listener directly. The
     * return value says whether the press was consumed.
     */
    private fun longPress(type: Int, url: String?): Boolean {
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, url))
        return shadowOf(web).onLongClickListener.onLongClick(web)
    }

    /**
     * A 4x4 PNG source, so the saved file's format shows whether the image was converted.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Saving runs off the main thread and reports back to it. This helper sleeps and drains the
     * main looper at least once, repeating for up to 10 s until done holds.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        } while (!done() && System.currentTimeMillis() < end)
    }

    private fun assertSavedAndShared(url: String, name: String) {
        assertTrue(longPress(HitTestResult.IMAGE_TYPE, url))
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        // Drains what is still queued after the chooser start before the toast and the loading
        // view are checked.
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals("分享", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(app.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_TEXT))
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.app.webstudy.fileprovider/pictures/$name", uri.toString())
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name)
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), saved.readBytes().take(2))
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, main.binding.loading.visibility)
    }

    @Test
    fun grantedImagesAreSavedAsJpegAndShared() {
        // FileProvider looks in external storage, which Robolectric's public folders lie outside.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        // A data URL is saved under the fixed name sjsy_share_image.jpg. A file URL keeps its base
        // name with .jpg, so cat.png becomes cat.jpg.
        assertSavedAndShared("data:image/png;base64," + Base64.encodeToString(png(), Base64.NO_WRAP), "sjsy_share_image.jpg")
        val cat = File(app.cacheDir, "cat.png").apply { writeBytes(png()) }
        assertSavedAndShared(Uri.fromFile(cat).toString(), "cat.jpg")

        // An unreadable file still consumes the press. The test only requires the loading view to
        // end hidden.
        assertTrue(longPress(HitTestResult.IMAGE_TYPE, "file:///missing.png"))
        idleUntil { main.binding.loading.visibility == View.GONE }
        assertEquals(View.GONE, main.binding.loading.visibility)
    }

    @Test
    fun refusedPermissionsOrNoImageShareNothing() {
        // A press on something that is not an image is not consumed and asks for no permission.
        assertFalse(longPress(HitTestResult.UNKNOWN_TYPE, null))
        assertNull(shadowOf(main).lastRequestedPermission)

        // An image inside a link counts as an image. With no storage permission granted, the press
        // leads to a permission request.
        assertTrue(longPress(HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "file:///sdcard/cat.png"))
        val request = shadowOf(main).lastRequestedPermission
        // Takes the permission dialog's start off the queue, so the later check for a share sees
        // nothing.
        shadowOf(main).nextStartedActivity // the system's permission dialog
        val printed = ByteArrayOutputStream()
        val out = System.out
        // Standard output is captured because the test expects a denial to print "deny:" followed
        // by the permission. It is restored in finally.
        System.setOut(PrintStream(printed, true))
        try {
            // Every permission is denied and Robolectric shows no rationale by default, so the
            // result should be a deny rather than a rationale.
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        } finally {
            System.setOut(out)
        }
        assertTrue(printed.toString().contains("deny:$WRITE_EXTERNAL_STORAGE"))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals(View.GONE, main.binding.loading.visibility)
    }
}
