/*
 * Lets the user browse directories inside an AlertDialog and hands the chosen one to a listener.
 * The dialog keeps the current folder, a depth counter and the list of rows being shown. A row
 * click in the inner adapter changes the folder and depth, then calls updateFileTree, which
 * rebuilds the list and refreshes the adapter. At depth zero the rows are the external storage
 * directory plus the entries of /storage/; at deeper levels a "../" row comes first, so every
 * adapter position is one past its list index.
 */
package ua.calsalor.mangaleaf.ui.view

import android.content.Context
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File

import ua.calsalor.mangaleaf.R

class FolderSelectDialog(val context: Context) {
    private lateinit var folderTextView: TextView

    /**
     * Stays null until the first row is picked.
     */
    private var currentFolder: File? = null

    /**
     * Depth below the storage list: 0 shows the storage list, each folder entered adds 1 and each
     * "../" removes 1.
     */
    private var folderLevel = 0
    /**
     * At depth above 0 this holds only subdirectories, and index i is drawn at adapter position i
     * + 1.
     */
    private var currentFolders = ArrayList<File>()

    private val folderRecyclerAdapter = FolderRecyclerAdapter()

    interface OnFolderSelectedListener {
        fun onFolderSelected(file: File)
    }

    fun show(onFolderSelectedListener: OnFolderSelectedListener) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_folder_chooser, null)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler)
        folderTextView = view.findViewById(R.id.folder)

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = folderRecyclerAdapter

        // This must come after folderTextView is assigned, because updateFileTree writes to it and
        // the lateinit field would throw otherwise.
        updateFileTree()

        AlertDialog.Builder(context)
                .setView(view)
                .setTitle("Choose directory")
                .setPositiveButton(R.string.select) { dialog, which ->
                    if(folderLevel != 0) { //Prohibited to choose root directory
                        currentFolder?.let { onFolderSelectedListener.onFolderSelected(it) }
                    }
                }
                .setNegativeButton(R.string.cancel) { dialog, which -> dialog.dismiss() }
                .create().show()
    }

    private fun updateFileTree() {
        currentFolders.clear()
        if(folderLevel == 0) {
            folderTextView.text = "Storage"
            currentFolders.add(Environment.getExternalStorageDirectory())
            // listFiles gives null for an unreadable directory, and orEmpty turns that into no
            // rows; these entries skip the isDirectory check used at deeper levels.
            currentFolders.addAll(File("/storage/").listFiles().orEmpty())
            folderRecyclerAdapter.notifyDataSetChanged()
        }else {
            currentFolder?.let {
                folderTextView.text = it.absolutePath

                // This is null when the folder can't be read, so only the "../" row is shown.
                val files = it.listFiles()
                files?.let { entries ->
                    for(f in entries) {
                        if(f.isDirectory) currentFolders.add(f)
                    }
                }
                folderRecyclerAdapter.notifyDataSetChanged()
            }
        }
    }

    private inner class FolderRecyclerAdapter : RecyclerView.Adapter<FolderRecyclerAdapter.FolderViewHolder>() {
        /**
         * These values go into each holder's type field, not through getItemViewType, so every row
         * uses the same layout.
         */
        val TYPE_FOLDER = 0
        val TYPE_UP = 1

        inner class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
                View.OnClickListener {

            val textView = itemView.findViewById<TextView>(R.id.text)
            /**
             * Stays -1 until the holder is bound; a click then only rebuilds the list.
             */
            var type = -1

            init {
                itemView.setOnClickListener(this)
            }

            override fun onClick(v: View?) {
                if(type == TYPE_FOLDER) {
                    // Below the root, position 0 is "../", so a tap on position 3 opens
                    // currentFolders[2].
                    currentFolder = if (folderLevel == 0) currentFolders[adapterPosition] else currentFolders[adapterPosition - 1]
                    folderLevel++
                }
                else if (type == TYPE_UP) {
                    currentFolder = currentFolder?.parentFile
                    // When this reaches 0, the storage list is rebuilt whatever parentFile
                    // returned.
                    folderLevel--
                }
                updateFileTree()
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.dialog_folder_chooser_adapter_item, parent, false)
            return FolderViewHolder(itemView)
        }

        /**
         * The extra row is "../"; for example, a folder with 4 subdirectories shows 5 rows.
         */
        override fun getItemCount(): Int = if (folderLevel == 0) currentFolders.size else currentFolders.size + 1

        override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
            if(folderLevel == 0) {
                holder.textView.text = currentFolders[position].name
                holder.type = TYPE_FOLDER
            }else {
                if(position == 0) {
                    holder.textView.text = "../"
                    holder.type = TYPE_UP
                }else{
                    holder.textView.text = currentFolders[position - 1].name
                    holder.type = TYPE_FOLDER
                }
            }

        }
    }
}
