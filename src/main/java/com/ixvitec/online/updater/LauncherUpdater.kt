package com.ixvitec.online.updater

import androidx.appcompat.app.AppCompatActivity

interface LauncherUpdater {
    /**
     * Checks for updates and performs necessary actions (e.g. showing a modal or starting a download).
     * @param activity The current activity to show UI elements
     * @param onUpdatePassed Callback called if no update is required and the user can proceed
     */
    fun checkAndUpdate(activity: AppCompatActivity, onUpdatePassed: () -> Unit)

    /**
     * Called when the host activity resumes. Does nothing by default.
     */
    fun onHostResume(activity: AppCompatActivity) {}

    /**
     * Called with the host activity's result codes. Does nothing by default.
     */
    fun onHostActivityResult(requestCode: Int, resultCode: Int) {}
}
