/*
 * Hosts a Tencent SDK WebView that loads a login page, sends back navigation into the page history
 * and hands payment-scheme links to external apps. Long-pressing an image starts the main data
 * path. checkPermissions asks for storage access, share picks a file name from the URL, and
 * getBitmapFromUrl decodes the image with Glide. saveBitmapToGallery then writes it as a JPEG to
 * the public Pictures folder, and getUri turns that file into a FileProvider URI for a share
 * chooser. The loading overlay in binding is shown when a share starts and hidden on load failure
 * or just before the chooser opens.
 */
package com.app.webstudy

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer

import com.app.webstudy.databinding.ActivityMainBinding
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.ftd.livepermissions.LivePermissions
import com.ftd.livepermissions.PermissionResult
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback
import com.tencent.smtt.export.external.interfaces.JsPromptResult
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import java.io.File
import java.io.FileOutputStream

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate and read by every other method, so touching it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)

        // JavaScript and DOM storage must be on for the page to run and for the "Android" bridge
        // from initJavaScriptInterface to be callable.
        binding.twvTest.settings.javaScriptEnabled = true
        binding.twvTest.settings.setAllowFileAccess(true)
        binding.twvTest.settings.setSupportZoom(true)
        binding.twvTest.settings.setDatabaseEnabled(true)
        binding.twvTest.settings.setAllowFileAccess(true)
        binding.twvTest.settings.setDomStorageEnabled(true)

        // The clients and bridge are installed before loadUrl so the first page load already goes
        // through them.
        initWebViewClient()
        initWebChromeClient()
        initJavaScriptInterface()

        binding.twvTest.loadUrl("http://www.webportal.example/login.html")
    }

    private fun initWebViewClient() {
        // Returns true only for image hits so the WebView skips its default long-press handling;
        // any other hit, or a null hit result, returns false.
        binding.twvTest.setOnLongClickListener {
            val hitTestResult: WebView.HitTestResult = binding.twvTest.hitTestResult ?: return@setOnLongClickListener false
            // For these two hit types extra holds the image URL or data URI; it is captured here
            // because the permission callback runs later.
            if (hitTestResult.type == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                checkPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The overlay shown here is hidden again in getBitmapFromUrl on failure or in
                    // share just before the chooser opens.
                    AppContext.mHandler.post { binding.loading.visibility = View.VISIBLE }
                    share(getString(R.string.app_name), hitTestResult.extra)
                }
                return@setOnLongClickListener true
            }
            return@setOnLongClickListener false
        }
        binding.twvTest.webViewClient = object : WebViewClient() {
            override fun onPageStarted(
                view: WebView,
                url: String,
                favicon: Bitmap?
            ) {

            }

            override fun onPageFinished(view: WebView, url: String) {

            }

            override fun onReceivedError(
                webView: WebView?,
                errorCode: Int,
                description: String,
                failingUrl: String
            ) {

            }

            // Every path returns true, so the WebView never navigates on its own: payment-scheme
            // links go to an external activity, http and https links are loaded into the same
            // view, and any other scheme is not loaded.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    // startActivity throws when no installed app handles the scheme; the catch
                    // shows a dialog asking the user to install the client.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                        AlertDialog.Builder(this@MainActivity)
                            .setMessage("未检测到支付宝客户端，请安装后重试")
                            .setPositiveButton(
                                "确定"
                            ) { dialog, which ->
                                dialog.dismiss()
                            }.show()
                    }
                    return true
                } else if (url.startsWith("http") || url.startsWith("https")) {
                    view?.loadUrl(url)
                    return true
                }
                return true
            }

            override fun shouldInterceptRequest(
                view: WebView?,
                webResourceRequest: WebResourceRequest
            ): WebResourceResponse? {
                val newUrl: String = webResourceRequest.url.toString()
                // Returning null makes the WebView fetch matching URLs itself; all other requests
                // go through the superclass handling.
                if (newUrl.contains("debugdebug")) {
                    return null
                }
                return super.shouldInterceptRequest(view, webResourceRequest)
            }
        }
    }

    /**
     * Back first walks the page history; only when there is none left does the activity close.
     */
    override fun onBackPressed() {
        if (binding.twvTest.canGoBack()) {
            binding.twvTest.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Handles the hardware back key the same way as onBackPressed, consuming the event when the
     * page can go back.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && binding.twvTest.canGoBack()) {
            binding.twvTest.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun initWebChromeClient() {
        binding.twvTest.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
            }

            override fun onJsAlert(
                webView: WebView?,
                url: String?,
                message: String?,
                result: JsResult
            ): Boolean {
                return super.onJsAlert(webView, url, message, result)
            }

            override fun onJsConfirm(
                webView: WebView?,
                url: String?,
                message: String?,
                result: JsResult
            ): Boolean {
                return super.onJsConfirm(webView, url, message, result)
            }

            override fun onJsPrompt(
                webView: WebView?,
                url: String?,
                message: String?,
                defaultValue: String?,
                result: JsPromptResult
            ): Boolean {
                return super.onJsPrompt(webView, url, message, defaultValue, result)
            }


            // Returning true tells the WebView the request is handled; nothing here opens a picker
            // or calls filePathCallback.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                return true
            }

            override fun onJsBeforeUnload(
                webView: WebView?,
                url: String?,
                message: String?,
                result: JsResult
            ): Boolean {
                return super.onJsBeforeUnload(webView, url, message, result)
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                geolocationPermissionsCallback: GeolocationPermissionsCallback
            ) {

            }
        }
    }

    private fun initJavaScriptInterface() {
        // Exposes the object to page scripts as window.Android; only methods marked
        // @JavascriptInterface are callable from JavaScript, so onJsFunctionCalled is not
        // reachable from the page.
        binding.twvTest.addJavascriptInterface(object : WebViewJavaScriptFunction {
            override fun onJsFunctionCalled(tag: String?) {}
            @JavascriptInterface
            fun openQRCodeScan() {}
            @JavascriptInterface
            fun openWebkit() {}
            @JavascriptInterface
            fun openDebugX5() {

            }
        }, "Android")
    }

    /**
     * Matches data URIs by prefix: "data:image/png;base64,AAAA" gives true, while a
     * "data:image/jpeg;base64," URI or an empty string gives false.
     */
    private fun isBase64Img(imgurl: String): Boolean {
        return if (!TextUtils.isEmpty(imgurl)) {
            when {
                imgurl.startsWith("data:image/png;base64,") -> true
                imgurl.startsWith("data:image/*;base64,") -> true
                imgurl.startsWith("data:image/jpg;base64,") -> true
                else -> false
            }
        } else false
    }

    /**
     * Loads url, either a web address or a data URI, into a Bitmap through Glide's submit();
     * action runs from the listener callback with the decoded bitmap.
     */
    private fun getBitmapFromUrl(
        context: Context,
        url: String,
        action: (bitmap: Bitmap) -> Unit
    ) {
        Glide.with(context).asBitmap().load(url).listener(object : RequestListener<Bitmap> {
            override fun onLoadFailed(
                e: GlideException?, model: Any,
                target: Target<Bitmap>, isFirstResource: Boolean
            ): Boolean {
                // The overlay is hidden so the user is not left waiting; returning false lets
                // Glide continue its normal failure handling.
                Log.e("fail", e?.message ?: "=====")
                AppContext.mHandler.post { binding.loading.visibility = View.GONE }
                return false
            }

            override fun onResourceReady(
                resource: Bitmap?, model: Any, target: Target<Bitmap>,
                dataSource: DataSource, isFirstResource: Boolean
            ): Boolean {
                // A null resource skips action, and with it the step that hides the overlay.
                resource?.let {
                    action(it)
                }
                // Returning false keeps Glide's default delivery to the target as well.
                return false
            }
        }).submit()
    }
    /**
     * 把图片以JPEG格式保存到公共图片目录
     */
    private fun saveBitmapToGallery(bitmap: Bitmap, name: String): File {
        // The name is always name plus ".jpg", so two images whose URLs end in the same segment
        // write to the same file, the second overwriting the first.
        val fileName = "$name.jpg"
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName)
        val fos = FileOutputStream(file)
        try {
            // Quality is 90 on a 0 to 100 scale; the flush only follows a successful compress, but
            // the scan and toast run either way.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                fos.flush()
            }
            // 保存图片后发送广播通知更新数据库
            MediaScannerConnection.scanFile(
                this@MainActivity, arrayOf(file.absolutePath),
                arrayOf("image/jpeg")
            ) { path, uri -> }

            AppContext.mHandler.post { Toast.makeText(this@MainActivity, "保存成功", Toast.LENGTH_LONG).show() }
        } catch (e: Exception) {
        } finally {
            // The stream is closed even when compress or the scan throws; exceptions inside the
            // try are swallowed and the file is returned regardless.
            fos.close()
        }

        return file
    }

    private fun getUri(imageFile: File): Uri {
        // The authority must match the FileProvider declared for this app and the file's folder
        // must be among its configured paths, otherwise getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(this, "com.app.webstudy.fileprovider", imageFile)
    }

    fun share(content: String, url: String) {

        // Default name, kept for data URIs and for URLs without a slash.
        var fname = "sjsy_share_image"
        if (!isBase64Img(url)) {
            if (url.contains("/")) {
                val start = url.lastIndexOf("/") + 1
                val end = url.lastIndexOf(".")
                // 最后一段没有扩展名时取到末尾
                fname = if (end > start) url.substring(start, end) else url.substring(start)
            }
        }

        // Everything after the bitmap arrives runs inside the Glide callback: save, build the send
        // intent, hide the overlay, then open the chooser.
        getBitmapFromUrl(this@MainActivity, url) {
            val uri: Uri? = getUri(saveBitmapToGallery(it, fname))
            val intent = Intent(Intent.ACTION_SEND)
            if (uri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.type = "image/*"
                // The image goes as EXTRA_STREAM with an image type; content is also added as
                // sms_body and, below, as EXTRA_TEXT for receivers that read text.
                intent.putExtra("sms_body", content)
            } else {
                intent.type = "text/plain"
            }
            intent.putExtra(Intent.EXTRA_TEXT, content)
            AppContext.mHandler.post { binding.loading.visibility = View.GONE }
            startActivity(Intent.createChooser(intent, "分享"))
        }
    }
    /**
     * mContext must be an AppCompatActivity, or the cast throws, because LivePermissions and the
     * observer both need it as lifecycle owner; action runs only on a Grant result, and denied
     * permissions are just printed.
     */
    fun checkPermissions(mContext: Context, args: Array<String>, action: () -> Unit) {
        val livePermissions = LivePermissions(mContext as AppCompatActivity)
        livePermissions.request(* args).observe(mContext, Observer {
            when(it){
                is PermissionResult.Grant -> {
                    action()
                }
                is PermissionResult.Deny -> {
                    it.permissions.forEach { permission ->
                        println("deny:$permission")
                    }
                }
                else -> {}
            }
        })
    }
}
