/*
 * Keeps the reader's layout, scroll direction and background color, loaded once from a private
 * preferences file when the object is built. The dialog shows radio groups and a color palette
 * preset from these fields. Only Apply writes the choices back into the fields, saves all three
 * and then calls the listener with a null view. Cancel leaves both the fields and storage
 * unchanged.
 */
package ua.calsalor.mangaleaf.model.preference

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import com.thebluealliance.spectrum.SpectrumPalette
import ua.calsalor.mangaleaf.R

class ReadingPreferences(val context: Context) {
    private val sharedPreferences = context.getSharedPreferences("reading_preferences", Context.MODE_PRIVATE)

    /**
     * These values are read only at construction; direct assignments to these vars are not stored
     * until a later Apply calls save.
     */
    var layoutType = sharedPreferences.getInt("layout_type", LayoutType.HORIZONTAL)
    var scrollType = sharedPreferences.getInt("scroll_type", ScrollType.TO_RIGHT)

    var backgroundColor = sharedPreferences.getInt("bg_color", Color.WHITE)

    fun dialog(applyListener: View.OnClickListener) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_reading_settings, null)

        // Set up elements
        val layoutRadioGroup = view.findViewById<RadioGroup>(R.id.layout_rb_group)
        val horizontalLayoutRB = view.findViewById<RadioButton>(R.id.horizontal)
        val verticalLayoutRB = view.findViewById<RadioButton>(R.id.vertical)
        val toRightScrollRB = view.findViewById<RadioButton>(R.id.to_right)
        val toLeftScrollRB = view.findViewById<RadioButton>(R.id.to_left)
        val bgColorSpectrum = view.findViewById<SpectrumPalette>(R.id.palette)

        // Initialize elements
        layoutRadioGroup.setOnCheckedChangeListener { group, checkedId ->
            toRightScrollRB.isEnabled = checkedId == R.id.horizontal
            toLeftScrollRB.isEnabled = checkedId == R.id.horizontal
        }
        // Any stored value other than VERTICAL shows as horizontal, and on the next line any value
        // other than TO_RIGHT shows as to-left.
        if (layoutType == LayoutType.VERTICAL) verticalLayoutRB.isChecked = true else horizontalLayoutRB.isChecked = true
        if (scrollType == ScrollType.TO_RIGHT) toRightScrollRB.isChecked = true else toLeftScrollRB.isChecked = true
        // The palette's pick becomes backgroundColor, and reaches storage, only when Apply calls
        // save().
        var selectedColor = backgroundColor
        bgColorSpectrum.setOnColorSelectedListener { color -> selectedColor = color }
        bgColorSpectrum.setSelectedColor(backgroundColor)

        // Set up dialog
        AlertDialog.Builder(context)
                .setTitle(R.string.reading_preferences)
                .setView(view)
                .setPositiveButton(R.string.apply) { dialog, which ->
                    layoutType = if (horizontalLayoutRB.isChecked) LayoutType.HORIZONTAL else LayoutType.VERTICAL
                    // Scroll is read from the buttons even while a vertical layout has disabled
                    // them, so the last checked direction is still saved.
                    scrollType = if (toRightScrollRB.isChecked) ScrollType.TO_RIGHT else ScrollType.TO_LEFT
                    backgroundColor = selectedColor
                    save()
                    applyListener.onClick(null)
                }
                .setNegativeButton(R.string.cancel) { dialog, which -> dialog.dismiss() }
                .create()
                .show()
    }

    /**
     * Writes all three fields in one edit block, which is applied when the block ends.
     */
    private fun save() {
        sharedPreferences.edit {
            putInt("layout_type", layoutType)
            putInt("scroll_type", scrollType)
            putInt("bg_color", backgroundColor)
        }
    }

    /**
     * The values are stored; changing them changes how existing saved ints are read. Both objects
     * share the same two numbers.
     */
    object LayoutType {
        const val HORIZONTAL = 356
        const val VERTICAL = 717
    }

    object ScrollType {
        const val TO_LEFT = 356
        const val TO_RIGHT = 717
    }
}
