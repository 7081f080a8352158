/*
 * Holds the chapter list's click/select mode, starting at CLICK, and the set of selected chapter
 * ids.
 */
package ua.calsalor.mangaleaf.ui.fragment.detail.chapter

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ChaptersViewModel : ViewModel() {

    val mutableMode = MutableLiveData<Mode>()
    val selectedChapters = HashSet<Long>()

    init {
        mutableMode.value = Mode.CLICK
    }

    enum class Mode {
        CLICK, SELECT
    }

}
