/*
 * Drives a two-mode list that doubles as a simple file browser. At level 0 it shows one folder row
 * per saved destination. Tapping a folder row stores that folder in currentLocation, raises
 * folderLevel, and relists through updateFolders. Below the top, row 0 is a "../" entry, so file
 * rows are shifted down by one. The three mutable fields are shared by the bind code, the view
 * holder's click handling and the fragment's back handling through loadUpFolder. A long press
 * reports a destination only at the top level.
 */
package ua.calsalor.mangaleaf.ui.fragment.local

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.model.db.entity.LocalDestination
import ua.calsalor.mangaleaf.ui.activity.manga.MangaActivity

class LocalRecyclerAdapter : RecyclerView.Adapter<LocalRecyclerAdapter.ViewHolder>() {

    /**
     * Setting a list always returns to level 0 and rebuilds the rows.
     */
    var localDestinations: List<LocalDestination>? = null
        set(value) {
            field = value
            folderLevel = 0
            updateFolders()
        }

    var onFolderLongClickListener: OnFolderLongClickListener? = null

    /**
     * At level 0 this holds a File for each destination path in the same order. That lets one
     * position index both lists.
     */
    var folderContent = ArrayList<File>()

    var currentLocation: File? = null

    // Level 0 lists the saved destinations; deeper levels list the current folder plus an "up" entry
    private var folderLevel = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_local_item, parent, false))

    /**
     * Below the top, the extra row is the "../" entry. A folder with 3 entries gives 4 rows.
     */
    override fun getItemCount(): Int = if (folderLevel == 0) {
        localDestinations?.size ?: 0
    } else folderContent.size + 1

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            folderLevel == 0 -> {
                holder.type = TYPE_FOLDER
                holder.imageView.setImageResource(R.drawable.ic_folder_black_24dp)
                // Reads from folderContent rather than the destinations. This works because
                // updateFolders filled it with one File per destination.
                holder.textView.text = folderContent[position].name
            }
            position == 0 -> {
                holder.type = TYPE_UP
                holder.imageView.setImageResource(R.drawable.ic_folder_black_24dp)
                holder.textView.text = "../"
            }
            else -> {
                // Subtracts the up row: position 1 shows folderContent[0].
                folderContent[position - 1].let {
                    if (it.isDirectory) {
                        holder.type = TYPE_FOLDER
                        holder.imageView.setImageResource(R.drawable.ic_folder_black_24dp)
                    } else {
                        // Any non-directory counts as an image, and it is shown with no icon.
                        holder.type = TYPE_IMAGE
                        holder.imageView.setImageBitmap(null)
                    }
                    holder.textView.text = it.name
                }
            }
        }
    }

    fun updateFolders() {
        folderContent.clear()
        if (folderLevel == 0) localDestinations?.forEach { folderContent.add(File(it.path)) }
        else currentLocation?.let { it.listFiles()?.let { files -> folderContent.addAll(files) } }
        notifyDataSetChanged()
    }

    /**
     * Only changes the position and does not relist. Callers call updateFolders afterwards, as the
     * fragment and onClick both do.
     */
    fun loadUpFolder(): Boolean {
        return if (folderLevel == 0) false
        else {
            currentLocation = currentLocation?.parentFile
            folderLevel--
            true
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val imageView: ImageView = itemView.findViewById(R.id.image)
        val textView: TextView = itemView.findViewById(R.id.text)

        /**
         * Stays -1 until the row is first bound. A click in that state matches no branch and only
         * refreshes.
         */
        var type = -1

        init {
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener {
                if (folderLevel != 0) {
                    // Returning false leaves the long press unconsumed inside browsed folders.
                    return@setOnLongClickListener false
                } else {
                    localDestinations?.get(adapterPosition)?.let {
                        onFolderLongClickListener?.onLongClick(it)
                    }

                }
                return@setOnLongClickListener true
            }

        }

        override fun onClick(v: View?) {
            when (type) {
                TYPE_FOLDER -> {
                    // At deeper levels the up row at position 0 shifts the index: adapter position
                    // 3 picks folderContent[2].
                    currentLocation = folderContent[if (folderLevel == 0) adapterPosition else adapterPosition - 1]
                    folderLevel++
                }
                TYPE_IMAGE -> {
                    currentLocation?.let {
                        val intent = Intent(itemView.context, MangaActivity::class.java)
                        intent.putExtra(MangaActivity.MODE_KEY, MangaActivity.MODE_LOCAL)
                        // Passes the folder holding the tapped file, not the file itself, to the
                        // manga screen in local mode.
                        intent.putExtra(MangaActivity.LOCAL_PATH_KEY, it.absolutePath)
                        itemView.context.startActivity(intent)
                    }
                }
                TYPE_UP -> {
                    loadUpFolder()
                }
            }
            // Runs after every branch, so a folder change or up move is shown at once. For an
            // image it relists the same folder.
            updateFolders()
        }
    }


    interface OnFolderLongClickListener {
        fun onLongClick(localDestination: LocalDestination)
    }

    companion object {

        const val TYPE_FOLDER = 0
        const val TYPE_IMAGE = 1
        const val TYPE_UP = 2

    }
}
