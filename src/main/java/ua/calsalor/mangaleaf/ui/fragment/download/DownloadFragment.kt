/*
 * Shows two manga lists, a horizontal download queue and a vertical offline list, each fed by a
 * LiveData from DownloadViewModel; the first non-null list hides its progress view and shows
 * either the list or an empty-text view. Both adapters share one click listener that opens the
 * detail screen. While started, the fragment binds to DownloadService and watches its state to set
 * the toolbar action item's icon or hide it. Tapping that item sends a toggle-pause command to the
 * service through startService. updateActionItem needs actionMenuItem from onCreateOptionsMenu;
 * until then its calls on the item do nothing.
 */
package ua.calsalor.mangaleaf.ui.fragment.download

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.model.db.entity.Manga
import ua.calsalor.mangaleaf.service.DownloadService
import ua.calsalor.mangaleaf.ui.fragment.detail.DetailFragment
import ua.calsalor.mangaleaf.utils.OnMangaItemClickListener

class DownloadFragment : Fragment(), ServiceConnection {

    /**
     * Null until onCreateOptionsMenu runs; the safe calls in updateActionItem skip any state
     * change that arrives before the menu exists.
     */
    private var actionMenuItem: MenuItem? = null

    private lateinit var rootView: View

    private lateinit var queueRecycler: RecyclerView
    private lateinit var queueAdapter: QueueRecyclerAdapter

    private lateinit var offlineRecycler: RecyclerView
    private lateinit var offlineAdapter: OfflineRecyclerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's onCreateOptionsMenu is not called, so actionMenuItem would
        // stay null.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_download, container, false)

        // Scoped to this fragment, so the same view model and its LiveData are reused when the
        // view is recreated.
        val viewModel = ViewModelProviders.of(this)[DownloadViewModel::class.java]

        val navController = NavHostFragment.findNavController(this)

        // setup queue recycler view
        queueRecycler = rootView.findViewById(R.id.queue_manga_recycler)
        queueAdapter = QueueRecyclerAdapter()
        // Passes the manga's source and detail link as navigation arguments under DetailFragment's
        // keys.
        queueAdapter.onMangaItemClickListener = object : OnMangaItemClickListener {
            override fun onClick(manga: Manga) {
                val args = Bundle().apply {
                    putInt(DetailFragment.MANGA_SOURCE_KEY, manga.source)
                    putString(DetailFragment.DETAILS_LINK_KEY, manga.detailLink)
                }
                navController.navigate(R.id.detail, args)
            }
        }
        queueRecycler.layoutManager = LinearLayoutManager(queueRecycler.context, LinearLayoutManager.HORIZONTAL, false)
        queueRecycler.adapter = queueAdapter

        // setup offline recycler view
        offlineRecycler = rootView.findViewById(R.id.offline_manga_recycler)
        offlineAdapter = OfflineRecyclerAdapter()
        // Copies the listener object set above, so both lists navigate the same way; it must stay
        // after that assignment or null would be copied.
        offlineAdapter.onMangaItemClickListener = queueAdapter.onMangaItemClickListener
        offlineRecycler.layoutManager = LinearLayoutManager(offlineRecycler.context)
        offlineRecycler.adapter = offlineAdapter

        // update view with offline manga
        viewModel.offlineManga.observe(viewLifecycleOwner, Observer { mangaList ->
            if (mangaList == null) return@Observer

            // Null emissions return early, so the progress view stays until a real list arrives
            // and stays hidden after that.
            rootView.findViewById<View>(R.id.offline_manga_progress).visibility = View.GONE
            offlineAdapter.postNewList(mangaList)

            // An empty list hides the recycler and shows the empty text; a later non-empty list
            // switches them back.
            if (mangaList.isNotEmpty()) {
                offlineRecycler.visibility = View.VISIBLE
                rootView.findViewById<View>(R.id.offline_manga_empty_text).visibility = View.GONE
            } else {
                offlineRecycler.visibility = View.GONE
                rootView.findViewById<View>(R.id.offline_manga_empty_text).visibility = View.VISIBLE
            }
        })

        // update views with queued manga
        viewModel.queueManga.observe(viewLifecycleOwner, Observer { mangaList ->
            if (mangaList == null) return@Observer

            // Same handling as the offline list, applied to the queue views.
            rootView.findViewById<View>(R.id.queue_manga_progress).visibility = View.GONE
            queueAdapter.postNewList(mangaList)

            if (mangaList.isNotEmpty()) {
                queueRecycler.visibility = View.VISIBLE
                rootView.findViewById<View>(R.id.queue_manga_empty_text).visibility = View.GONE
            } else {
                queueRecycler.visibility = View.GONE
                rootView.findViewById<View>(R.id.queue_manga_empty_text).visibility = View.VISIBLE
            }
        })

        return rootView
    }

    // Bound here and unbound in onStop, so each unbind matches a bind.
    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE creates the service if it is not running; connection callbacks come to
        // this fragment as the ServiceConnection.
        val serviceIntent = Intent(context, DownloadService::class.java)
        activity?.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the bind in onStart; Android throws IllegalArgumentException when unbinding a
        // connection that is not bound.
        activity?.unbindService(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        Log.d(TAG, "onCreateOptionsMenu")
        inflater.inflate(R.menu.download_menu, menu)
        // Kept so later service states can change its icon and visibility.
        actionMenuItem = menu.findItem(R.id.action)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.d(TAG, "onOptionsItemSelected")
        when (item.itemId) {
            R.id.action -> {
                activity?.also {
                    // Sent as a started-service command carrying TOGGLE_PAUSE under TASK_KEY,
                    // separately from the binding.
                    val intent = Intent(context, DownloadService::class.java).apply {
                        putExtra(DownloadService.TASK_KEY, DownloadService.Task.TOGGLE_PAUSE)
                    }
                    it.startService(intent)
                }
            }
            else -> return false
        }
        // True marks the action item as handled; other items return false so the menu event can be
        // handled elsewhere.
        return true
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        Log.d(TAG, "Downloading Service connected")
        // Assumes the bound service returns a DownloadBinder; any other binder type throws
        // ClassCastException here.
        val binder = service as DownloadService.DownloadBinder
        // Uses the fragment, not the view lifecycle, as owner, so the observer is removed when the
        // fragment is destroyed, not when the service is unbound.
        binder.getService().mutableState.observe(this, Observer {
            state ->
            Log.d(TAG, "state changed to ${state ?: "null"}")
            updateActionItem(state)
        })
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        Log.d(TAG, "Downloading Service disconnected")
        // With no connection the state is inferred from the queue adapter: a queue of 3 manga
        // gives PAUSED, which shows the play icon; an empty or null list gives EMPTY, which hides
        // the item.
        if (!queueAdapter.mangaList.isNullOrEmpty()) {
            updateActionItem(DownloadService.State.PAUSED)
        } else {
            updateActionItem(DownloadService.State.EMPTY)
        }
    }

    private fun updateActionItem(state: DownloadService.State?) {
        // A null state leaves the item unchanged, but the toolbar is still redrawn below.
        if (state != null) {
            // Set action item icon
            when (state) {
                DownloadService.State.DOWNLOADING -> {
                    actionMenuItem?.isVisible = true
                    actionMenuItem?.setIcon(R.drawable.ic_pause_white_24dp)
                }
                DownloadService.State.PAUSED -> {
                    actionMenuItem?.isVisible = true
                    actionMenuItem?.setIcon(R.drawable.ic_play_arrow_white_24dp)
                }
                DownloadService.State.EMPTY -> {
                    actionMenuItem?.isVisible = false
                }
            }
        }

        // Redraw the toolbar so the action item change shows
        activity?.findViewById<Toolbar>(R.id.toolbar)?.invalidate()
    }

    companion object {
        /**
         * Tag for every Log.d call in this fragment.
         */
        private const val TAG = "MangaReader"
    }

}
