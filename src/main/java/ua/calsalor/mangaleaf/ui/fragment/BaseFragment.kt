/*
 * Wraps a subclass's content view in a shared layout with loading, error and no-data sections, and
 * switches between them. onCreateView asks the subclass for its view, gives it the container id
 * and adds it to the shared root. setState then shows the sections matching a LoadingState, and
 * the reload button goes back to loading and calls the subclass hook.
 */
package ua.calsalor.mangaleaf.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.utils.LoadingState

/**
 * Abstract class for fragments that contains progress bar,
 * no data text and reload button
 */
abstract class BaseFragment : Fragment() {

    /**
     * Set only in onCreateView, so calling setState before the view exists throws.
     */
    private lateinit var root: ViewGroup

    abstract fun inflateView(inflater: LayoutInflater, container: ViewGroup?): View

    open fun noDataText(): String {
        return getString(R.string.no_data)
    }

    open fun onReloadButtonPressed() {

    }

    final override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_base, container, false) as ViewGroup
        val view = inflateView(inflater, container)
        // The content view's own id is replaced by R.id.container, which is the id setState looks
        // up to show or hide it.
        view.id = R.id.container
        root.addView(view)

        // change no data text
        val textView = root.findViewById<TextView>(R.id.no_data_text)
        textView.text = noDataText()

        // set default state
        setState(LoadingState.LOADING)

        // set reload button
        val reloadButton = root.findViewById<Button>(R.id.reload_button)
        // A layout without the reload button simply gets no listener.
        if (reloadButton != null) {
            reloadButton.setOnClickListener {
                // The state goes to LOADING before the hook runs, so a subclass only needs to call
                // setState once its reload finishes.
                setState(LoadingState.LOADING)
                onReloadButtonPressed()
            }
        }

        return root
    }

    /**
     * Each state turns on exactly one flag; for example, NO_DATA shows no_data_layout and the
     * container and hides the loading and error layouts. The ?. calls let a layout that lacks one
     * of these views still work.
     */
    fun setState(loadingState: LoadingState) {
        var isProgressBar = false
        var isContainer = false
        var isNoData = false
        var isError = false

        when (loadingState) {
            LoadingState.DONE -> isContainer = true
            LoadingState.FAILED -> isError = true
            LoadingState.LOADING -> isProgressBar = true
            LoadingState.NO_DATA -> isNoData = true
        }

        root.findViewById<View>(R.id.loading_layout)?.visibility =
            if (isProgressBar) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.error_layout)?.visibility =
            if (isError) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.container)?.visibility =
            if (isContainer || isNoData) View.VISIBLE else View.GONE // container also stays visible when there is no data
        root.findViewById<View>(R.id.no_data_layout)?.visibility =
            if (isNoData) View.VISIBLE else View.GONE
    }
}
