package com.app.webstudy

/**
 * What the object MainActivity registers on its WebView as "Android" implements; the page
 * script calls its @JavascriptInterface methods.
 */
interface WebViewJavaScriptFunction {
    fun onJsFunctionCalled(tag: String?)
}
