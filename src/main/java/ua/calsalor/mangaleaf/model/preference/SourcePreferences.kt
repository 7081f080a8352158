/*
 * Saves which source is selected and offers a dialog to change it. The radio buttons come from two
 * matching string-array resources, one of titles and one of numeric ids. Each button's view id is
 * set to its source id, so the group's checked id is the source id. Select stores that id at once
 * and calls the listener with a null view; Cancel changes nothing.
 */
package ua.calsalor.mangaleaf.model.preference

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.view.ViewCompat
import ua.calsalor.mangaleaf.R

class SourcePreferences(val context: Context) {
    private val sharedPreferences = context.getSharedPreferences(SOURCE_PREFERENCE_NAME, Context.MODE_PRIVATE)

    /**
     * Read from storage on each access; the value is 1 when nothing has been saved yet.
     */
    var sourceId: Int
        get() = sharedPreferences.getInt(SOURCE_ID_KEY, 1)
        set(value) {
            sharedPreferences.edit().putInt(SOURCE_ID_KEY, value).apply()
        }

    fun dialog(selectListener: View.OnClickListener) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_source_select, null)

        val radioGroup = view.findViewById<RadioGroup>(R.id.radio_group)
        val sourceIds = context.resources.getStringArray(R.array.source_ids)
        // The source_ids array needs at least as many entries as sources, and each entry must
        // parse as an Int.
        context.resources.getStringArray(R.array.sources).forEachIndexed { i, title ->
            val radioButton = AppCompatRadioButton(context)
            radioButton.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Right-to-left direction puts the radio circle on the right side, after the title.
            ViewCompat.setLayoutDirection(radioButton, ViewCompat.LAYOUT_DIRECTION_RTL)
            radioButton.text = title
            radioButton.id = sourceIds[i].toInt()
            radioGroup.addView(radioButton)
        }
        // This checks the button whose view id equals the stored source id.
        radioGroup.check(sourceId)

        AlertDialog.Builder(context)
                .setTitle(R.string.select_source)
                .setView(view)
                .setPositiveButton(R.string.select) { dialog, which ->
                    sourceId = radioGroup.checkedRadioButtonId
                    selectListener.onClick(null)
                }
                .setNegativeButton(R.string.cancel) { dialog, which -> dialog.dismiss() }
                .create()
                .show()
    }

    companion object {
        const val SOURCE_PREFERENCE_NAME = "source_preferences"
        const val SOURCE_ID_KEY = "source_id"
    }
}
