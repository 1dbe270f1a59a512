package com.norderix.employeetracking

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

/**
 * A stable id of this device, sent at sign-in so that the server can tell devices apart.
 */
@SuppressLint("HardwareIds")
fun generateDeviceId(context: Context): String {
    return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
