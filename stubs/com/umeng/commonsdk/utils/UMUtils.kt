// Stand-in for Umeng's UMUtils (com.umeng.umsdk:common, not served on Maven Central).
package com.umeng.commonsdk.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process

object UMUtils {
    /** Whether this process is the app's main one: its name is the package name. */
    fun isMainProgress(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val process = manager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }
        return process?.processName == context.packageName
    }
}
