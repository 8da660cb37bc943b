// Stand-in for LivePermissions' PermissionResult (com.ftd.livepermissions, not served on Maven Central).
package com.ftd.livepermissions

sealed class PermissionResult {
    object Grant : PermissionResult()

    /** Refused, and the system would not show a rationale for them. */
    class Deny(val permissions: Array<String>) : PermissionResult()

    /** Refused, and the system would show a rationale before asking again. */
    class Rationale(val permissions: Array<String>) : PermissionResult()
}
