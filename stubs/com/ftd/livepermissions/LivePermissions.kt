// Stand-in for LivePermissions (com.ftd.livepermissions, not served on Maven Central): asks the
// system for runtime permissions through the activity and answers with a PermissionResult.
package com.ftd.livepermissions

import android.content.pm.PackageManager

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import java.util.concurrent.atomic.AtomicInteger

class LivePermissions(private val activity: AppCompatActivity) {

    /** Grant at once when all are granted; else the system is asked for the missing ones. */
    fun request(vararg permissions: String): LiveData<PermissionResult> {
        val result = MutableLiveData<PermissionResult>()
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            result.value = PermissionResult.Grant
            return result
        }
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        launcher = activity.activityResultRegistry.register(
            "LivePermissions#" + keys.getAndIncrement(),
            ActivityResultContracts.RequestMultiplePermissions()
        ) { granted ->
            launcher.unregister()
            val refused = missing.filter { granted[it] != true }.toTypedArray()
            result.value = when {
                refused.isEmpty() -> PermissionResult.Grant
                refused.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } ->
                    PermissionResult.Rationale(refused)
                else -> PermissionResult.Deny(refused)
            }
        }
        launcher.launch(missing.toTypedArray())
        return result
    }

    private companion object {
        val keys = AtomicInteger()
    }
}
