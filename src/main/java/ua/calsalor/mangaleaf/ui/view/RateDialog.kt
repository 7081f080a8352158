package ua.calsalor.mangaleaf.ui.view

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit

import ua.calsalor.mangaleaf.R

/**
 * Asks the user to rate the app. Rate opens the app's store page; once either button is pressed
 * the prompt is not shown again. Dismissing it without an answer asks again on a later start.
 */
class RateDialog(val context: Context) {
    private val sharedPreferences = context.getSharedPreferences("rate", Context.MODE_PRIVATE)

    init {
        if (!sharedPreferences.getBoolean(ANSWERED_KEY, false)) {
            AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate) { _, _ ->
                    setAnswered()
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}")))
                    } catch (e: ActivityNotFoundException) {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")))
                    }
                }
                .setNegativeButton(R.string.no_thanks) { _, _ -> setAnswered() }
                .show()
        }
    }

    private fun setAnswered() {
        sharedPreferences.edit {
            putBoolean(ANSWERED_KEY, true)
        }
    }

    companion object {
        private const val ANSWERED_KEY = "answered"
    }
}
