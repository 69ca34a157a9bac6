/*
 * Picks a graphics tier string (low, medium or high) for the device from the ActivityManager
 * low-RAM flag, total RAM, CPU core count and API level. recommend wraps the scoring so that any
 * exception yields medium instead of propagating to the caller.
 */
package com.ixvitec.online.screens.graphics

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log

object DeviceGraphicsRecommender {

    private const val TAG = "GraphicsRecommender"

    const val LOW = "low"
    const val MEDIUM = "medium"
    const val HIGH = "high"

    /**
     * Never throws: a failure in the system-service lookup or the memory query falls back to
     * MEDIUM.
     */
    fun recommend(context: Context): String =
        try {
            recommendInternal(context)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to estimate device class, falling back to $MEDIUM", e)
            MEDIUM
        }

    private fun recommendInternal(context: Context): String {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // Devices the OS flags as low-RAM always get the low preset.
        if (am.isLowRamDevice) {
            Log.d(TAG, "isLowRamDevice=true -> $LOW")
            return LOW
        }

        val mem = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
        // Converts bytes to gibibytes, so a device reporting 4.0 here falls in the 3.2 to 4.5
        // band.
        val ramGb = mem.totalMem / (1024.0 * 1024.0 * 1024.0)
        val cores = Runtime.getRuntime().availableProcessors()
        val api = Build.VERSION.SDK_INT

        // Each axis contributes a signed score; the sum picks the tier.
        val ramScore = when {
            ramGb < 3.2 -> -3
            ramGb < 4.5 -> -1
            ramGb < 6.5 -> +1
            ramGb < 9.0 -> +2
            else        -> +3
        }
        val coreScore = when {
            cores <= 4 -> -2
            cores <= 6 -> -1
            else       ->  0
        }
        val apiScore = if (api >= 28) 0 else -1

        // Example: 4 GB of RAM (-1), 8 cores (0) and API 30 (0) sum to -1, which is LOW. 6 GB (+1)
        // with 8 cores and API 28 sums to 1, which is MEDIUM. HIGH needs a sum of at least 2.
        val total = ramScore + coreScore + apiScore
        val tier = when {
            total <= -1 -> LOW
            total <=  1 -> MEDIUM
            else        -> HIGH
        }

        Log.d(
            TAG,
            "ram=%.1fGb cores=%d api=%d score=%d -> %s".format(ramGb, cores, api, total, tier)
        )
        return tier
    }
}
