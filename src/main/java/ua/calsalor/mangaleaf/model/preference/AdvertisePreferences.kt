/*
 * Stores one ads on/off flag in a private preferences file; each read goes to storage and yields
 * true when nothing was saved.
 */
package ua.calsalor.mangaleaf.model.preference

import android.content.Context
import androidx.core.content.edit

class AdvertisePreferences(context: Context) {
    private val sharedPreferences = context.getSharedPreferences("ads", Context.MODE_PRIVATE)

    var isAdsEnabled: Boolean
        get() = sharedPreferences.getBoolean("ads_enabled", true)
        set(value) {
            sharedPreferences.edit {
                putBoolean("ads_enabled", value)
            }
        }
}
