// Stand-in for Umeng push's register callback (com.umeng.umsdk:push, not served on Maven Central).
package com.umeng.message.api

interface UPushRegisterCallback {
    fun onSuccess(deviceToken: String)

    fun onFailure(errCode: String, errDesc: String)
}
