/*
 * Holds a sort index and a list of tag indexes in memory and lets the user change them through a
 * dialog. The dialog builds one radio button per sort title and one checkbox per tag title, preset
 * from the current fields. Only Apply copies the widget state back, then calls the listener with a
 * null view. Nothing is saved, so reset or a new instance returns to order 0 and no tags.
 */
package ua.calsalor.mangaleaf.model.preference

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton
import ua.calsalor.mangaleaf.R

class FilterPreferences(val context: Context) {
    var selectedOrder = 0
    var selectedTags = ArrayList<Int>()

    fun dialog(
            sortTitles: Array<String>,
            tagsTitles: Array<String>,
            isMultipleTagsAvailable: Boolean,
            applyListener: View.OnClickListener
    ) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_filter_select, null)

        // Set up order selector
        val radioGroup = view.findViewById<RadioGroup>(R.id.radio_group)
        sortTitles.forEachIndexed { i, title ->
            val radioButton = AppCompatRadioButton(context)
            radioButton.text = title
            // The id is the title's index, so the checked id read on Apply is the sort index
            // itself.
            radioButton.id = i
            radioGroup.addView(radioButton)
        }
        radioGroup.check(selectedOrder)

        // Set up tag selector
        val container = view.findViewById<LinearLayout>(R.id.tags_container)
        // Filled in the loop below; each array index is also the tag index kept in selectedTags.
        val checkBoxes = arrayOfNulls<CheckBox>(tagsTitles.size)
        checkBoxes.forEachIndexed { i, _ ->
            val checkBox = CheckBox(context)
            checkBox.text = tagsTitles[i]
            if (i in selectedTags) checkBox.isChecked = true
            checkBoxes[i] = checkBox
            container.addView(checkBox)
        }

        // In single-tag mode, checking one box unchecks every other box, so at most one tag can be
        // selected.
        if (!isMultipleTagsAvailable) {
            checkBoxes.forEachIndexed { i, _ ->
                checkBoxes[i]?.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        checkBoxes.forEachIndexed { j, checkBox ->
                            if (i != j) checkBox?.isChecked = false
                        }
                    }
                }
            }
        }

        // Set up dialog
        AlertDialog.Builder(context)
            .setTitle(R.string.filters)
            .setView(view)
            .setPositiveButton(R.string.apply) { dialog, which ->
                selectedOrder = radioGroup.checkedRadioButtonId
                // Cleared before refilling so the list matches the checked boxes exactly; for
                // example, boxes 1 and 3 checked give [1, 3].
                selectedTags.clear()
                checkBoxes.forEachIndexed { i, checkBox ->
                    if (checkBox?.isChecked == true) {
                        selectedTags.add(i)
                    }
                }
                applyListener.onClick(null)
            }
            .setNegativeButton(R.string.cancel) { dialog, which -> dialog.dismiss() }
            .create()
            .show()
    }

    fun reset() {
        selectedOrder = 0
        selectedTags.clear()
    }
}
