// Stand-in for Umeng's PushAgent (com.umeng.umsdk:push, not served on Maven Central): no push
// server can be had, so it keeps what the app reports and answers each register with a failure.
package com.umeng.message

import android.content.Context

import com.umeng.message.api.UPushRegisterCallback

class PushAgent private constructor(val context: Context) {
    @Volatile
    var appStarted = false
        private set

    @Volatile
    var registerAttempts = 0
        private set

    fun onAppStart() {
        appStarted = true
    }

    fun register(callback: UPushRegisterCallback) {
        registerAttempts++
        callback.onFailure("-1", "no push server is reachable")
    }

    companion object {
        private var instance: PushAgent? = null

        /** One agent for each application. */
        @Synchronized
        fun getInstance(context: Context): PushAgent {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: PushAgent(app).also { instance = it }
        }
    }
}
