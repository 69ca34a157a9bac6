package com.ixvitec.online.referral

import android.content.Context

/**
 * Reads no platform data and returns FinishedWithoutValue on every call.
 */
class PlatformInstallReferrerReader(context: Context) : InstallReferrerReader {
    override suspend fun read(): InstallReferrerReadResult =
        InstallReferrerReadResult.FinishedWithoutValue
}
