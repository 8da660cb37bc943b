/*
 * Application subclass that stores itself as a global context and initializes the web kernel, push
 * and analytics, and crash and upgrade SDKs when the process starts.
 */
package com.app.webstudy

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.app.webstudy.helper.PushHelper
import com.tencent.bugly.Bugly
import com.tencent.bugly.beta.Beta
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsListener
import com.umeng.commonsdk.UMConfigure
import com.umeng.commonsdk.utils.UMUtils

import kotlin.properties.Delegates

class AppContext : Application() {
    companion object {
        /**
         * The notNull delegate throws if this is read before onCreate assigns it.
         */
        var instance: Context by Delegates.notNull()
        /**
         * Posts work to the main thread from any thread.
         */
        var mHandler: Handler = Handler(Looper.getMainLooper())
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Allows the web kernel to download over mobile data as well as Wi-Fi.
        QbSdk.setDownloadWithoutWifi(true)

        QbSdk.setTbsListener(object : TbsListener {

            override fun onDownloadFinish(p0: Int) {

            }

            override fun onInstallFinish(p0: Int) {
            }

            override fun onDownloadProgress(p0: Int) {
            }
        })
        QbSdk.initX5Environment(this, object : QbSdk.PreInitCallback {

            override fun onViewInitFinished(p0: Boolean) {

            }

            override fun onCoreInitFinished() {


            }
        })

        initUmengSDK(this)

        // Upgrade prompts may appear only while MainActivity is showing.
        Beta.canShowUpgradeActs.add(MainActivity::class.java)
        Bugly.init(this, "", true)
    }

    private fun initUmengSDK(context: Context) {
        UMConfigure.setLogEnabled(true)
        val mainProgress = UMUtils.isMainProgress(this)
        // Pre-initialization runs in every process of the app, because onCreate runs in each one.
        PushHelper.preInit(this)
        //仅在应用主进程初始化push sdk
        if (mainProgress) {
            //在子线程中初始化
            Thread { PushHelper.init(context) }.start()
        }
    }

}
