/*
 * Persists the referral state in a private SharedPreferences file, one key per field. load falls
 * back to false or null for missing keys and maps the stored sentinel back to a null account id.
 * save writes every field in one edit and removes the keys for null values, so the next load
 * returns null for them.
 */
package com.ixvitec.online.referral

import android.content.Context

class GpReferralPreferencesStore(context: Context) : GpReferralStateStore {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    override fun load(): GpReferralState =
        GpReferralState(
            readCompleted = preferences.getBoolean(KEY_READ_COMPLETED, false),
            pendingReferrer = preferences.getString(KEY_PENDING_REFERRER, null),
            targetAccountId = preferences.getInt(KEY_TARGET_ACCOUNT_ID, NO_ACCOUNT_ID)
                .takeUnless { it == NO_ACCOUNT_ID },
            deliveryFinished = preferences.getBoolean(KEY_DELIVERY_FINISHED, false)
        )

    override fun save(state: GpReferralState) {
        with(preferences.edit()) {
            putBoolean(KEY_READ_COMPLETED, state.readCompleted)
            putBoolean(KEY_DELIVERY_FINISHED, state.deliveryFinished)
            if (state.pendingReferrer == null) {
                remove(KEY_PENDING_REFERRER)
            } else {
                putString(KEY_PENDING_REFERRER, state.pendingReferrer)
            }
            if (state.targetAccountId == null) {
                remove(KEY_TARGET_ACCOUNT_ID)
            } else {
                putInt(KEY_TARGET_ACCOUNT_ID, state.targetAccountId)
            }
            // commit writes synchronously, so save blocks the calling thread until the disk write
            // ends.
            commit()
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "gp_referral"
        const val KEY_READ_COMPLETED = "read_completed"
        const val KEY_PENDING_REFERRER = "pending_referrer"
        const val KEY_TARGET_ACCOUNT_ID = "target_account_id"
        const val KEY_DELIVERY_FINISHED = "delivery_finished"
        const val NO_ACCOUNT_ID = -1
    }
}
