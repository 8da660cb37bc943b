/*
 * Tests of MainActivity's WebView: its settings, its first URL and its "Android" bridge, how its
 * client routes URLs, and that page dialogs get default handling. They also check how the back key
 * walks history before closing. Each test builds a fresh, resumed activity.
 */
package com.app.webstudy

import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.webkit.JsPromptResult
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PortalTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * twvTest is an X5 WebView. Its view is the platform WebView underneath, which Robolectric's
     * shadows can inspect.
     */
    private val web = main.binding.twvTest.view as android.webkit.WebView

    @Test
    fun portalLoadsWithItsSettingsAndTheJsBridge() {
        with(web.settings) {
            assertTrue(javaScriptEnabled && allowFileAccess && supportZoom() && databaseEnabled && domStorageEnabled)
        }
        assertEquals("http://www.webportal.example/login.html", shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).getJavascriptInterface("Android") is WebViewJavaScriptFunction)
    }

    @Test
    @Suppress("DEPRECATION")
    fun linksLoadInPlaceAndAlipayGoesToItsApp() {
        val client = shadowOf(web).webViewClient
        // http and https links are consumed and loaded in the same WebView. A tel: link is
        // consumed too but loads nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.webportal.example/home.html"))
        assertEquals("https://www.webportal.example/home.html", shadowOf(web).lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"))
        assertEquals("https://www.webportal.example/home.html", shadowOf(web).lastLoadedUrl)

        // An alipays: link is expected to start a VIEW intent for that URI and to show no dialog
        // while an app can take it.
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp"))
        val started = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("alipays://platformapi/startapp", started.dataString)
        assertNull(ShadowDialog.getLatestDialog())

        // With activity checks on, Robolectric throws when no activity resolves an intent. The
        // same link now takes the path that shows the AlertDialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        client.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("未检测到支付宝客户端，请安装后重试", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
    }

    @Test
    fun pageDialogsAreLeftToTheWebView() {
        val chrome = shadowOf(web).webChromeClient
        val result = JsPromptResult {}
        // All four handlers must return false, which leaves each dialog to the WebView's default
        // handling.
        assertFalse(chrome.onJsAlert(web, null, "a", result) || chrome.onJsConfirm(web, null, "b", result) ||
            chrome.onJsPrompt(web, null, "c", "", result) || chrome.onJsBeforeUnload(web, null, "d", result))
    }

    @Test
    @Suppress("DEPRECATION")
    fun backGoesBackInTheWebViewElseCloses() {
        shadowOf(web).setCanGoBack(true)
        // The back key and onBackPressed each go back in history while the WebView can, giving two
        // goBack calls. With no history left, back finishes the activity instead.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        main.onBackPressed()
        assertEquals(2, shadowOf(web).goBackInvocations)
        assertFalse(main.isFinishing)

        shadowOf(web).setCanGoBack(false)
        main.onBackPressed()
        assertEquals(2, shadowOf(web).goBackInvocations)
        assertTrue(main.isFinishing)
    }
}
