/*
 * Keeps a tint on/off flag, a base color and an intensity, loaded from a private preferences file
 * when the object is built. The dialog presets a switch, a seek bar and a color palette from these
 * fields. Only Apply copies the widget values back, saves all three and calls the listener with a
 * null view. resultColor combines the stored color's RGB with an alpha taken from the intensity.
 */
package ua.calsalor.mangaleaf.model.preference

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.edit
import com.thebluealliance.spectrum.SpectrumPalette
import kotlin.math.roundToInt
import ua.calsalor.mangaleaf.R

class TintPreferences(val context: Context) {
    private val sharedPreferences = context.getSharedPreferences("tint_preferences", Context.MODE_PRIVATE)

    var isTintEnabled = sharedPreferences.getBoolean("tint_enabled", false)
    /**
     * The default is opaque black; resultColor uses only its red, green and blue channels.
     */
    private var tintColor = sharedPreferences.getInt("tint_color", 0xFF000000.toInt())
    /**
     * resultColor treats this as a percentage; the dialog sets it from the seek bar's progress.
     */
    private var intensity = sharedPreferences.getInt("intensity", 0)

    fun dialog(applyListener: View.OnClickListener) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_tint_settings, null)

        // Set up elements
        val tintSwitch = view.findViewById<SwitchCompat>(R.id.switchWidget)
        tintSwitch.isChecked = isTintEnabled
        val intensitySeekBar = view.findViewById<SeekBar>(R.id.intensity)
        intensitySeekBar.progress = intensity
        val colorSpectrum = view.findViewById<SpectrumPalette>(R.id.palette)
        // The palette's pick becomes tintColor, and reaches storage, only when Apply calls save().
        var selectedColor = tintColor
        colorSpectrum.setOnColorSelectedListener { color -> selectedColor = color }
        colorSpectrum.setSelectedColor(tintColor)

        // Set up dialog
        AlertDialog.Builder(context)
                .setTitle(R.string.tint_preferences)
                .setView(view)
                .setPositiveButton(R.string.apply) { dialog, which ->
                    isTintEnabled = tintSwitch.isChecked
                    intensity = intensitySeekBar.progress
                    tintColor = selectedColor
                    save()
                    applyListener.onClick(null)
                }
                .setNegativeButton(R.string.cancel) { dialog, which -> dialog.dismiss() }
                .create()
                .show()
    }

    private fun save() {
        sharedPreferences.edit {
            putBoolean("tint_enabled", isTintEnabled)
            putInt("tint_color", tintColor)
            putInt("intensity", intensity)
        }
    }

    /**
     * Reads the current fields, so the color changes only after Apply has updated them.
     */
    fun resultColor(): Int {
        val red = Color.red(tintColor)
        val green = Color.green(tintColor)
        val blue = Color.blue(tintColor)

        // This maps the intensity percentage to an alpha; for example, 50 gives 0.5 × 255 = 127.5,
        // which rounds to 128, and 100 gives 255.
        val alpha = (intensity / 100F * 255).roundToInt()

        return Color.argb(alpha, red, green, blue)
    }
}
