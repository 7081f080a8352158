/*
 * Shows one manga's details inside a parent fragment, reading them from a DetailViewModel taken
 * from that parent, so sibling fragments share the same instance. onCreateView inflates the layout
 * and finds each field view once. It then registers two observers tied to the view lifecycle: one
 * redraws the fields whenever the manga changes, and the other shows a Snackbar for each update
 * status. The favorite button and the refresh menu item only call into the view model, and their
 * results come back through those observers. onCreate turns on the options menu, and without that
 * the two menu callbacks are never invoked.
 */
package ua.calsalor.mangaleaf.ui.fragment.detail.info

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import me.gujun.android.taggroup.TagGroup
import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.model.db.entity.Manga
import ua.calsalor.mangaleaf.ui.fragment.detail.DetailViewModel
import ua.calsalor.mangaleaf.ui.fragment.detail.DetailViewModel.Status.UPDATE_DONE
import ua.calsalor.mangaleaf.ui.fragment.detail.DetailViewModel.Status.UPDATE_FAILED
import ua.calsalor.mangaleaf.ui.fragment.detail.DetailViewModel.Status.UPDATING
import ua.calsalor.mangaleaf.utils.GlideApp
import java.util.GregorianCalendar
import java.util.Locale

class InfoFragment : Fragment() {

    private lateinit var detailViewModel: DetailViewModel

    // SnackbarManager holds a waiting Snackbar only weakly, so the last one is kept here until it shows.
    private var snackbar: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_detail_info, container, false)

        val title: TextView = view.findViewById(R.id.title)
        val description: TextView = view.findViewById(R.id.description)
        val author: TextView = view.findViewById(R.id.author_text)
        val authorLL: LinearLayout = view.findViewById(R.id.author_ll)
        val artist: TextView = view.findViewById(R.id.artist_text)
        val artistLL: LinearLayout = view.findViewById(R.id.artist_ll)
        val status: TextView = view.findViewById(R.id.status_text)
        val statusLL: LinearLayout = view.findViewById(R.id.status_ll)
        val releaseDate: TextView = view.findViewById(R.id.release_text)
        val releaseLL: LinearLayout = view.findViewById(R.id.release_ll)
        val source: TextView = view.findViewById(R.id.source_text)
        val lastUpdated: TextView = view.findViewById(R.id.last_updated_text)
        val tagGroup: TagGroup = view.findViewById(R.id.tag_group)

        // The view model store belongs to the parent fragment, so this throws if the fragment is
        // not nested in another fragment.
        detailViewModel = ViewModelProviders.of(parentFragment!!).get(
            DetailViewModel::class.java
        )
        val fab: FloatingActionButton = view.findViewById(R.id.favorite)
        // Toggling changes only the view model; the icon swaps later, when the manga observer sees
        // the new favorite value.
        fab.setOnClickListener { detailViewModel.toggleFavorite() }
        // viewLifecycleOwner removes the observer when the view is destroyed, so a recreated view
        // does not get duplicate callbacks. A null manga is skipped and leaves the last drawn
        // values in place.
        detailViewModel.mutableManga.observe(viewLifecycleOwner, Observer { manga: Manga? ->
            if (manga == null) {
                return@Observer
            }
            // A null or blank title or description keeps the text already shown, unlike the rows
            // below, which are hidden instead.
            manga.title?.let {
                if (it.isNotBlank()) {
                    title.text = it
                }
            }
            manga.description?.let {
                if (it.isNotBlank()) {
                    description.text = it
                }
            }
            // Each optional row follows one rule: a non-blank value fills it and shows the row,
            // and anything else hides the whole row with GONE so it takes no space.
            if (!manga.author.isNullOrBlank()) {
                author.text = manga.author
                authorLL.visibility = View.VISIBLE
            } else {
                authorLL.visibility = View.GONE
            }

            if (!manga.artist.isNullOrBlank()) {
                artist.text = manga.artist
                artistLL.visibility = View.VISIBLE
            } else {
                artistLL.visibility = View.GONE
            }

            if (!manga.status.isNullOrBlank()) {
                status.text = manga.status
                statusLL.visibility = View.VISIBLE
            } else {
                statusLL.visibility = View.GONE
            }

            if (!manga.releaseDate.isNullOrBlank()) {
                releaseDate.text = manga.releaseDate
                releaseLL.visibility = View.VISIBLE
            } else {
                releaseLL.visibility = View.GONE
            }

            // Source ids are 1-based indexes into the sources array
            resources.getStringArray(R.array.sources).getOrNull(manga.source-1)?.let { source.text = it }

            // updateTime is set as epoch milliseconds, and the pattern gives an abbreviated month,
            // a two-digit day and a 24-hour time.
            val calendar = GregorianCalendar(Locale.ENGLISH)
            calendar.timeInMillis = manga.updateTime
            lastUpdated.text = DateFormat.format("MMM dd HH:mm", calendar).toString()

            // centerCrop scales the image to fill the view and cuts off whatever overflows.
            GlideApp.with(context!!).load(manga.image).centerCrop()
                .into(view.findViewById<ImageView>(R.id.image))

            // Only favorite == 1 counts as bookmarked; any other value shows the outline icon.
            if (manga.favorite == 1) {
                fab.setImageResource(R.drawable.ic_bookmark_white_24dp)
            } else {
                fab.setImageResource(R.drawable.ic_bookmark_border_white_24dp)
            }

            // Tags are stored as one '|'-separated string
            if (manga.tags.isEmpty()) {
                tagGroup.visibility = View.GONE
            } else {
                tagGroup.visibility = View.VISIBLE
                tagGroup.setTags(manga.tags.split("|"))
            }
        })

        // Each status builds a new Snackbar, and showing it replaces the one on screen, so an
        // indefinite "updating" bar stays until the next status arrives.
        detailViewModel.mutableStatus.observe(viewLifecycleOwner, Observer { status ->
            if (status == null) {
                return@Observer
            }
            when (status) {
                UPDATING -> {
                    Snackbar.make(view, R.string.updating, Snackbar.LENGTH_INDEFINITE).also { snackbar = it }.show()
                }
                UPDATE_FAILED -> {
                    // Retry calls forceUpdate, whose new statuses come back through this same
                    // observer.
                    Snackbar.make(view, R.string.failed, Snackbar.LENGTH_INDEFINITE)
                        .setAction(
                            R.string.retry
                        ) { detailViewModel.forceUpdate() }.also { snackbar = it }.show()
                }
                UPDATE_DONE -> {
                    Snackbar.make(view, R.string.updated, Snackbar.LENGTH_SHORT).also { snackbar = it }.show()
                }
            }
        })

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.manga_info_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the refresh item is handled here; every other item goes to the default handling.
        return if (item.itemId == R.id.refresh) {
            detailViewModel.forceUpdate()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }
}
