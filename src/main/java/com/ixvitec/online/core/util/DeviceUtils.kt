/*
 * Reads the Android ANDROID_ID, empty when the system returns null, and returns
 * LauncherSignature's signature of it made with AppConfig's launcher device secret.
 */
package com.ixvitec.online.core.util

import android.content.Context
import android.provider.Settings
import com.ixvitec.online.core.config.AppConfig
import com.ixvitec.online.core.security.LauncherSignature

object DeviceUtils {

    /** The device's ANDROID_ID, signed with the launcher's device secret. */
    fun signedDeviceId(context: Context): String {
        val baseId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        return LauncherSignature.signDeviceId(baseId, AppConfig.launcherDeviceSecret)
    }
}
