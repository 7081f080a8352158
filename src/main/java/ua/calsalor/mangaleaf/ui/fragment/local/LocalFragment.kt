/*
 * Shows the user's saved local folders and lets them browse into them, add new ones and remove
 * them. The view model's destination list comes from the database as LiveData. The observer hands
 * each emitted list to the adapter and sets the empty or done state. The add button first checks
 * read-storage permission, then opens the folder picker, whose choice is inserted through the view
 * model. Long-pressing a top-level entry asks before deleting it. Back presses are passed to the
 * adapter so it can climb out of a browsed folder first.
 */
package ua.calsalor.mangaleaf.ui.fragment.local

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.model.db.entity.LocalDestination
import ua.calsalor.mangaleaf.ui.fragment.BaseFragment
import ua.calsalor.mangaleaf.ui.view.FolderSelectDialog
import ua.calsalor.mangaleaf.utils.LoadingState

class LocalFragment : BaseFragment() {

    private lateinit var adapter: LocalRecyclerAdapter
    private lateinit var localViewModel: LocalViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here so it is ready before inflateView reads its LiveData.
        localViewModel = ViewModelProviders.of(this)[LocalViewModel::class.java]
    }

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_local, container, false)

        view.findViewById<RecyclerView>(R.id.recycler).run {
            layoutManager = LinearLayoutManager(this@LocalFragment.context)
            adapter = LocalRecyclerAdapter()
            // Inside run, adapter is the RecyclerView's property of type Adapter<*>, so it is cast
            // back to store it in the fragment's typed field.
            this@LocalFragment.adapter = adapter as LocalRecyclerAdapter

            localViewModel.mutableDestinationsList.observe(viewLifecycleOwner, Observer { list ->
                list?.let {
                    // Assigning a new list resets the adapter to the top level, so any database
                    // change returns the browser to the destinations list.
                    this@LocalFragment.adapter.localDestinations = it
                    if(it.isEmpty()) setState(LoadingState.NO_DATA)
                    else setState(LoadingState.DONE)
                }
            })
        }

        // Built once and captured by the button's click handler below, so every picker opened from
        // the button reports to the same listener.
        object : FolderSelectDialog.OnFolderSelectedListener {
            override fun onFolderSelected(file: File) {
                localViewModel.addNewLocalDestination(file)
                // The insert runs on a background thread, so the screen shows loading until the
                // observer receives the updated list and sets NO_DATA or DONE.
                setState(LoadingState.LOADING)
            }
        }.also { onFolderSelectedListener ->
            adapter.onFolderLongClickListener = object : LocalRecyclerAdapter.OnFolderLongClickListener {
                override fun onLongClick(localDestination: LocalDestination) {
                    AlertDialog.Builder(context!!)
                        .setTitle(R.string.remove_local_dest_dialog_title)
                        .setMessage(R.string.remove_local_dest_dialog_msg)
                        .setPositiveButton(R.string.remove) { _, _ -> localViewModel.removeLocalDestination(localDestination) }
                        .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                        .create()
                        .show()
                }
            }
            val fab = view.findViewById<FloatingActionButton>(R.id.fab)
            fab.setOnClickListener {
                context?.let { context ->
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        FolderSelectDialog(context).show(onFolderSelectedListener)
                    } else {
                        // READ_EXTERNAL_STORAGE is a runtime permission only from Jelly Bean on,
                        // so below that nothing is requested and the click does nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            ActivityCompat.requestPermissions(this@LocalFragment.activity!!, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), READ_EXTERNAL_STORAGE_REQUEST_CODE)
                        }
                    }
                }
            }
        }
        return view
    }

    override fun noDataText(): String = getString(R.string.no_data_local)

    companion object {
        const val READ_EXTERNAL_STORAGE_REQUEST_CODE = 666
    }

    /**
     * Returns true when the adapter moved up one folder, consuming the back press. For example, at
     * level 2 it goes to level 1 and relists that folder. At the top level it returns false so the
     * caller can handle back normally.
     */
    fun onBackPressed(): Boolean {
        if (adapter.loadUpFolder()) {
            adapter.updateFolders()
            return true
        }
        return false
    }
}
