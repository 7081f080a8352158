/*
 * Shows one manga's details in two tabs, info and chapters, backed by a DetailViewModel scoped to
 * this fragment. onCreate reads the source id and link from the arguments and starts loading.
 * inflateView then wires the pager and observes the view model's manga and status LiveData. The
 * first non-null manga switches the BaseFragment loading state to done, and a failed update
 * switches it to failed only when nothing is cached yet. The reload button asks the view model for
 * a forced update.
 */
package ua.calsalor.mangaleaf.ui.fragment.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.NavHostFragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.model.db.entity.Manga
import ua.calsalor.mangaleaf.ui.fragment.BaseFragment
import ua.calsalor.mangaleaf.ui.fragment.detail.chapter.ChaptersFragment
import ua.calsalor.mangaleaf.ui.fragment.detail.info.InfoFragment
import ua.calsalor.mangaleaf.utils.LoadingState

class DetailFragment : BaseFragment() {

    private lateinit var detailViewModel: DetailViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        detailViewModel = ViewModelProviders.of(this).get(DetailViewModel::class.java)

        // arguments!! throws if the fragment was opened without arguments, so callers must always
        // supply a bundle with the keys from the companion object.
        val mangaSourceId = arguments!!.getInt(MANGA_SOURCE_KEY)
        val mangaLink = arguments!!.getString(DETAILS_LINK_KEY, "")

        detailViewModel.loadInfo(mangaSourceId, mangaLink)
    }

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val rootView = inflater.inflate(R.layout.fragment_detail, container, false)
        val navController = NavHostFragment.findNavController(this)
        val viewPager = rootView.findViewById<ViewPager>(R.id.viewPager)
        val tabLayout = rootView.findViewById<TabLayout>(R.id.tabLayout)
        tabLayout.setupWithViewPager(viewPager)
        viewPager.adapter = PagerAdapter(childFragmentManager)
        // Titles are set by hand because PagerAdapter supplies none. This must come after the
        // adapter is assigned, since the tabs are built from it, and the safe calls skip a tab
        // that does not exist.
        tabLayout.getTabAt(0)?.setText(getText(R.string.info))
        tabLayout.getTabAt(1)?.setText(getText(R.string.chapters))

        // Bound to viewLifecycleOwner, so the observer is dropped when the view is destroyed and
        // added again on the next inflation. A null manga is ignored and leaves the loading state
        // unchanged.
        detailViewModel.mutableManga.observe(viewLifecycleOwner, object : Observer<Manga> {
            override fun onChanged(manga: Manga?) {
                if (manga == null) {
                    return
                }
                setState(LoadingState.DONE)

                // Adult content needs a one-time confirmation; declining navigates back
                if (manga.adult == 1 && !detailViewModel.sharedPreferences.getBoolean(getString(R.string.is_adult_key), false)) {
                    // The flag is stored only on confirmation, so every later non-null emission,
                    // for example after a favourite toggle, shows the dialog again while the key
                    // is still false.
                    AlertDialog.Builder(inflater.context)
                        .setTitle(R.string.is_adult_dialog_title)
                        .setMessage(R.string.is_adult_dialog_message)
                        .setPositiveButton(R.string.continue_watch) { _, _ ->
                            detailViewModel.sharedPreferences.edit().putBoolean(getString(R.string.is_adult_key), true).apply()
                        }
                        .setNegativeButton(R.string.return_watch) { _, _ ->
                            navController.navigateUp()
                        }
                        .create()
                        .show()
                }
            }
        })

        // Only UPDATE_FAILED is handled. If a manga is already shown, a failed refresh keeps the
        // cached content instead of showing the failed state.
        detailViewModel.mutableStatus.observe(viewLifecycleOwner, object : Observer<DetailViewModel.Status> {
            override fun onChanged(status: DetailViewModel.Status?) {
                when (status) {
                    DetailViewModel.Status.UPDATE_FAILED -> {
                        if (detailViewModel.mutableManga.value == null) {
                            setState(LoadingState.FAILED)
                        }
                    }
                }
            }
        })

        return rootView
    }

    /**
     * A successful reload arrives through the manga observer, which sets the state to done.
     */
    override fun onReloadButtonPressed() {
        detailViewModel.forceUpdate()
    }

    /**
     * Both child fragments are created once, when the adapter is built, and getItem returns the
     * same instances. Any position other than 0 or 1 falls back to the info page, and the count of
     * 2 matches the two titled tabs.
     */
    class PagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        private val infoFragment = InfoFragment()
        private val chaptersFragment = ChaptersFragment()

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> {
                    infoFragment
                }
                1 -> {
                    chaptersFragment
                }
                else -> {
                    infoFragment
                }
            }
        }

        override fun getCount(): Int {
            return 2
        }
    }

    /**
     * onCreate reads these keys, the source id as an Int and the link as a String.
     */
    companion object {
        const val MANGA_SOURCE_KEY = "manga_source"
        const val DETAILS_LINK_KEY = "details_link"
    }
}
