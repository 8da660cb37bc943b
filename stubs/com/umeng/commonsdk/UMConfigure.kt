// Stand-in for Umeng's common SDK (com.umeng.umsdk:common, not served on Maven Central): no
// Umeng server can be had, so it keeps what the app tells it, for the app's start-up to be seen.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    @Volatile
    var logEnabled = false
        private set

    /** What preInit was given (context, app key, channel); null until it is called. */
    @Volatile
    var preInitArgs: List<Any?>? = null
        private set

    /** What init was given (context, app key, channel, device type, push secret); null until it is called. */
    @Volatile
    var initArgs: List<Any?>? = null
        private set

    fun setLogEnabled(enabled: Boolean) {
        logEnabled = enabled
    }

    fun preInit(context: Context, appKey: String?, channel: String?) {
        preInitArgs = listOf(context, appKey, channel)
    }

    fun init(context: Context, appKey: String?, channel: String?, deviceType: Int, pushSecret: String?) {
        initArgs = listOf(context, appKey, channel, deviceType, pushSecret)
    }
}
