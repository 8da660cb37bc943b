package com.app.webstudy.helper

import android.content.Context
import android.util.Log

import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import com.umeng.message.api.UPushRegisterCallback

/** Start-up of Umeng's common SDK and its push service, called by AppContext. */
object PushHelper {
    private const val TAG = "PushHelper"

    // No app key, channel or push secret is given for this app (as with Bugly's app id).
    private const val APP_KEY = ""
    private const val CHANNEL = ""
    private const val MESSAGE_SECRET = ""

    /** Light pre-initialisation, allowed in every process and before the user agrees to anything. */
    fun preInit(context: Context) {
        UMConfigure.preInit(context, APP_KEY, CHANNEL)
    }

    /** Full initialisation and push registration; AppContext runs it off the main thread. */
    fun init(context: Context) {
        UMConfigure.init(context, APP_KEY, CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, MESSAGE_SECRET)
        PushAgent.getInstance(context).register(object : UPushRegisterCallback {
            override fun onSuccess(deviceToken: String) {
                Log.i(TAG, "push registered: $deviceToken")
            }

            override fun onFailure(errCode: String, errDesc: String) {
                Log.e(TAG, "push register failed: $errCode $errDesc")
            }
        })
    }
}
