/*
 * Answers one question with two lookups, the runtime grant check and the package manager's record,
 * over the same fixed list of permissions.
 */
package com.gallavo.android.faltu_music.johan_bach

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * True when the app holds the permissions that ads and consent need.
 */
object PermissionChecker {

    /**
     * Both entries must be granted; all stops at the first one refused and returns false.
     */
    private val permissions = arrayOf(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)

    /** API 23 and up: the runtime permission check. */
    fun checkPermissions(context: Context): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /** Older versions: what PackageManager says the package was granted. */
    fun checkLegacyPermissions(context: Context): Boolean = permissions.all {
        context.packageManager.checkPermission(it, context.packageName) == PackageManager.PERMISSION_GRANTED
    }
}
