/*
 * Shows a manga's chapter list and lets the user switch between a normal click mode and a
 * multi-select mode, whose action bar starts a download or delete service for the picked chapter
 * ids. The manga id and chapter list come from the parent fragment's DetailViewModel, while the
 * mode and the selection set live in ChaptersViewModel, which the adapter also receives. The
 * floating button, the action items, pausing and menu teardown all write mutableMode, and its
 * observer then starts or finishes the action mode. When the action mode ends, the selection is
 * cleared and the list is redrawn.
 */
package ua.calsalor.mangaleaf.ui.fragment.detail.chapter

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.HashSet
import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.service.DeleteService
import ua.calsalor.mangaleaf.service.DownloadService
import ua.calsalor.mangaleaf.ui.fragment.detail.DetailViewModel
import ua.calsalor.mangaleaf.ui.fragment.detail.chapter.ChaptersViewModel.Mode

class ChaptersFragment : Fragment(), ActionMode.Callback {

    /**
     * This flag is flipped by the sorting menu item and is not saved, so a new fragment instance
     * starts in normal order.
     */
    private var isOrderReverse = false

    private lateinit var chaptersViewModel: ChaptersViewModel
    private lateinit var chaptersRecycler: RecyclerView
    private lateinit var adapter: ChaptersRecyclerAdapter
    /**
     * This is the same set object as chaptersViewModel.selectedChapters, so clearing it here also
     * empties the view model's selection.
     */
    private lateinit var selectedChapters: HashSet<Long>
    private var actionMode: ActionMode? = null
    /**
     * The id stays 0 until the manga LiveData emits a non-null value, so a download started before
     * that sends 0.
     */
    private var mangaId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_detail_chapters, container, false)

        // The double-bang throws if this fragment has no parent fragment; scoping the model to the
        // parent gives this fragment the parent's manga and chapter data.
        val model = ViewModelProviders.of(parentFragment!!).get(DetailViewModel::class.java)
        chaptersViewModel = ViewModelProviders.of(this).get(ChaptersViewModel::class.java)
        selectedChapters = chaptersViewModel.selectedChapters

        chaptersRecycler = view.findViewById(R.id.chapter_list)
        chaptersRecycler.layoutManager = LinearLayoutManager(context)
        adapter = ChaptersRecyclerAdapter(inflater.context, chaptersViewModel)
        chaptersRecycler.adapter = adapter
        chaptersRecycler.itemAnimator = null

        model.mutableManga.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                mangaId = it.id
            }
        })

        model.mutableChapters.observe(viewLifecycleOwner, Observer {
            adapter.postNewList(it)
        })

        val fab: FloatingActionButton = view.findViewById(R.id.download)
        fab.setOnClickListener {
            val mode = chaptersViewModel.mutableMode
            // Any value other than CLICK, including null, switches the mode to SELECT.
            mode.value = if (mode.value == Mode.CLICK) Mode.SELECT else Mode.CLICK
        }

        chaptersViewModel.mutableMode.observe(viewLifecycleOwner, Observer {
            when (it) {
                Mode.CLICK -> {
                    // Finishing the mode calls onDestroyActionMode, which clears the selection and
                    // redraws the rows.
                    actionMode?.finish()
                    fab.setImageResource(R.drawable.ic_edit_black_24dp)
                }
                Mode.SELECT -> {
                    // Passing this fragment as the callback makes onCreateActionMode inflate the
                    // download and delete items.
                    actionMode = (activity as AppCompatActivity).startSupportActionMode(this)
                    actionMode?.title = "Select chapters"
                    fab.setImageResource(R.drawable.ic_close_black_24dp)
                }
            }
        })

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.manga_chapters_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.sorting) {
            isOrderReverse = !isOrderReverse
            item.setIcon(
                    if (isOrderReverse) R.drawable.ic_sort_reverse_white_24dp else R.drawable.ic_sort_white_24dp
            )
            // A new layout manager with reverseLayout set to the flag flips the displayed order
            // without reordering the adapter's data.
            chaptersRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, isOrderReverse)

            chaptersRecycler.adapter?.let {
                // With a reversed layout, the last adapter position is drawn at the top, so for 40
                // items the list scrolls to 39; otherwise it scrolls to 0.
                val index = if (isOrderReverse) it.itemCount - 1 else 0
                chaptersRecycler.scrollToPosition(index)
            }

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        mode?.menuInflater?.inflate(R.menu.chapter_download_menu, menu)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        chaptersViewModel.mutableMode.value = Mode.CLICK
        selectedChapters.clear()
        adapter.notifyDataSetChanged()
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        // The set is copied into a primitive array for the Bundle, in HashSet iteration order
        // rather than chapter order.
        val chapterIds = LongArray(selectedChapters.size)
        var i = 0
        for (id in selectedChapters) {
            chapterIds[i++] = id
        }

        when (item?.itemId) {
            R.id.download -> {

                val bundle = Bundle()
                bundle.putLongArray(DownloadService.CHAPTERS_ARRAY_KEY, chapterIds)

                val intent = Intent(context, DownloadService::class.java)
                intent.putExtras(bundle)
                intent.putExtra(DownloadService.MANGA_ID_KEY, mangaId)
                intent.putExtra(DownloadService.TASK_KEY, DownloadService.Task.ADD_CHAPTERS)

                activity?.startService(intent)
            }
            R.id.delete -> {
                val bundle = Bundle()
                bundle.putLongArray(DeleteService.CHAPTERS_TO_DELETE_ARRAY_KEY, chapterIds)

                val intent = Intent(context, DeleteService::class.java)
                intent.putExtras(bundle)
                // Unlike the download intent, this one carries no manga id, only the chapter ids.
                intent.putExtra(DeleteService.TASK_KEY, DeleteService.Task.DELETE)

                activity?.startService(intent)
            }
        }

        // Returning to CLICK makes the mode observer finish the action mode, which in turn clears
        // the selection.
        chaptersViewModel.mutableMode.value = Mode.CLICK
        return true
    }

    override fun onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu()
        // Forcing CLICK here ends any open selection when the options menu is torn down.
        chaptersViewModel.mutableMode.value = Mode.CLICK
    }

    override fun onPause() {
        super.onPause()
        // Forcing CLICK on pause keeps a selection and its action bar from surviving once the
        // fragment leaves the foreground.
        chaptersViewModel.mutableMode.value = Mode.CLICK
    }
}
