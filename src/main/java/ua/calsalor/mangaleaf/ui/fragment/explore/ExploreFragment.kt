/*
 * Shows manga from the chosen source in a three-column grid, with MoPub native ads mixed in when
 * ads are enabled, and lets the user page, search, switch source and set filters. onCreate must
 * run before inflateView. It gets both view models and puts the source built from saved
 * preferences into the view model, and the observers registered in inflateView react to that
 * source. Loading is driven through exploreViewModel.loadMore, called from the scroll listener,
 * the source observer, the reload button and, with ads on, the SDK initialization callback. The
 * view model's list, exception and source LiveData are turned into loading states here.
 */
package ua.calsalor.mangaleaf.ui.fragment.explore

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.nativeads.MoPubNativeAdPositioning
import com.mopub.nativeads.MoPubRecyclerAdapter
import com.mopub.nativeads.MoPubStaticNativeAdRenderer
import com.mopub.nativeads.ViewBinder
import com.mopub.network.Networking

import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.billing.BillingViewModel
import ua.calsalor.mangaleaf.model.db.entity.Manga
import ua.calsalor.mangaleaf.model.preference.AdvertisePreferences
import ua.calsalor.mangaleaf.model.preference.FilterPreferences
import ua.calsalor.mangaleaf.model.preference.SourcePreferences
import ua.calsalor.mangaleaf.model.source.MangaSource
import ua.calsalor.mangaleaf.ui.fragment.BaseFragment
import ua.calsalor.mangaleaf.ui.fragment.detail.DetailFragment
import ua.calsalor.mangaleaf.utils.LoadingState
import ua.calsalor.mangaleaf.utils.OnMangaItemClickListener
import ua.calsalor.mangaleaf.utils.RecyclerToEndScrollListener

class ExploreFragment : BaseFragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var sourcePreferences: SourcePreferences
    private lateinit var filterPreferences: FilterPreferences
    private lateinit var adapter: ExploreRecyclerAdapter
    private lateinit var billingViewModel: BillingViewModel
    /**
     * Overwritten in onCreate from AdvertisePreferences and read only in inflateView, so a change
     * takes effect when the view is next built.
     */
    private var isAdsEnabled: Boolean = true
    /**
     * Kept only so onDestroy can destroy it; stays null when ads are disabled.
     */
    private var moPubRecyclerAdapter: MoPubRecyclerAdapter? = null


    private lateinit var exploreViewModel: ExploreViewModel

    override fun noDataText(): String {
        return getString(R.string.no_data_explore)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true)
        billingViewModel = ViewModelProviders.of(this).get(BillingViewModel::class.java)
        exploreViewModel = ViewModelProviders.of(this).get(ExploreViewModel::class.java)
        context?.let {
            sourcePreferences = SourcePreferences(it)
            filterPreferences = FilterPreferences(it)
            // Because this value exists before inflateView, the source observer gets it as its
            // first value and starts the first load.
            exploreViewModel.mutableMangaSource.value = MangaSource.Builder.build(sourcePreferences.sourceId)
            val advertisePreferences = AdvertisePreferences(it)
            isAdsEnabled = advertisePreferences.isAdsEnabled
        }
    }

    override fun onDestroy() {
        moPubRecyclerAdapter?.destroy()
        super.onDestroy()
    }

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.layout_recycler, container, false)
        val navController = NavHostFragment.findNavController(this)

        recyclerView = view.findViewById(R.id.recycler)
        // Three columns, which is the span count that getSpanSize returns for ads.
        recyclerView.layoutManager = GridLayoutManager(context!!, 3)
        adapter = ExploreRecyclerAdapter()

        if (isAdsEnabled) {

            // An ad slot repeats every AD_EVERY_ITEM_NUM positions in the combined list that
            // MoPubRecyclerAdapter builds around the manga items.
            val moPubNativeAdPositioning = MoPubNativeAdPositioning.MoPubClientPositioning().enableRepeatingPositions(ExploreRecyclerAdapter.AD_EVERY_ITEM_NUM)
            // The manga adapter is wrapped rather than replaced, and it keeps a reference back to
            // its wrapper.
            val moPubAdapter = MoPubRecyclerAdapter(activity!!, adapter, moPubNativeAdPositioning).also {
                adapter.moPubRecyclerAdapter = it

                val manager = (recyclerView.layoutManager as GridLayoutManager)
                // ads span the whole row
                manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Positions here are in the wrapped list that includes ads: an ad returns
                        // 3 and fills a row alone, while each manga returns 1 and takes one of the
                        // row's three cells.
                        return if (it.isAd(position)) {
                            3
                        } else {
                            1
                        }
                    }
                }

                // Maps the native ad's image, icon, title, text and privacy icon to views in
                // adapter_explore_ads_item for the static renderer.
                val viewBinder: ViewBinder = ViewBinder.Builder(R.layout.adapter_explore_ads_item)
                        .mainImageId(R.id.native_ad_main_image)
                        .iconImageId(R.id.native_ad_icon_image)
                        .titleId(R.id.native_ad_title)
                        .textId(R.id.native_ad_text)
                        .privacyInformationIconImageId(R.id.native_ad_privacy_information_icon_image)
                        .build()
                val moPubAdRenderer = MoPubStaticNativeAdRenderer(viewBinder)
                it.registerAdRenderer(moPubAdRenderer)
                // The RecyclerView gets the wrapper, so ad positions are inserted between manga
                // items.
                recyclerView.adapter = it
            }
            moPubRecyclerAdapter = moPubAdapter

            Networking.getRequestQueue(activity!!)

            val adUnitId = getString(R.string.mopub_explore_ad_unit)

            val sdkConfiguration = SdkConfiguration.Builder(adUnitId).build()
            // Initialization is asynchronous, so loading ads and calling loadMore wait for the
            // callback.
            MoPub.initializeSdk(activity!!, sdkConfiguration, object : SdkInitializationListener {
                override fun onInitializationFinished() {
                    // A fragment left meanwhile has no context and has destroyed its ad adapter.
                    if (!isAdded) return
                    moPubAdapter.loadAds(getString(R.string.mopub_explore_ad_unit))
                    exploreViewModel.loadMore()
                }
            })
        } else {
            // Without ads the plain adapter is shown and loading starts at once.
            recyclerView.adapter = adapter
            exploreViewModel.loadMore()
        }

        // Each time the list is scrolled to its end, another loadMore is requested.
        recyclerView.addOnScrollListener(object : RecyclerToEndScrollListener() {
            override fun onEndReached() {
                exploreViewModel.loadMore()
            }
        })
        adapter.onMangaItemClickListener = object : OnMangaItemClickListener {
            override fun onClick(manga: Manga) {
                // The source id is read from preferences at click time and sent with the manga's
                // detail link.
                navController.navigate(R.id.detail, Bundle().also {
                    it.putInt(DetailFragment.MANGA_SOURCE_KEY, sourcePreferences.sourceId)
                    it.putString(DetailFragment.DETAILS_LINK_KEY, manga.detailLink)
                })
            }
        }
        exploreViewModel.mutableMangaList.observe(viewLifecycleOwner, object : Observer<ArrayList<Manga>?> {
            override fun onChanged(mangaList: ArrayList<Manga>?) {
                // A null list is ignored, so the grid keeps its old items until a new list
                // arrives. A non-null list is copied into a new ArrayList<Any> for the adapter.
                if (null != mangaList) {
                    adapter.dataList = ArrayList<Any>(mangaList)
                    adapter.notifyDataSetChanged()
                    // An empty list shows the no-data state and any other list shows DONE.
                    if (mangaList.isEmpty()) {
                        setState(LoadingState.NO_DATA)
                    } else {
                        setState(LoadingState.DONE)
                    }
                }
            }
        })
        exploreViewModel.mutableException.observe(viewLifecycleOwner, object : Observer<Exception?> {
            override fun onChanged(exception: Exception?) {
                // Only a non-null exception marks the load as failed; a null value changes
                // nothing.
                if (null != exception) {
                    setState(LoadingState.FAILED)
                }
            }
        })
        // Fires for each new source object, including the one set in onCreate. Filter changes
        // alter the existing source in place and reach the view model through setState instead.
        exploreViewModel.mutableMangaSource.observe(viewLifecycleOwner, object : Observer<MangaSource?> {
            override fun onChanged(source: MangaSource?) {
                setState(LoadingState.LOADING)
                exploreViewModel.loadMore()
            }
        })
        return view
    }

    /**
     * Shows LOADING before asking the view model for the next page again.
     */
    override fun onReloadButtonPressed() {
        setState(LoadingState.LOADING)
        exploreViewModel.loadMore()
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.explore_menu, menu)
        val searchMenuItem = menu.findItem(R.id.search)
        val searchView = searchMenuItem.actionView as SearchView
        // If the current source is in search mode, the search view is reopened with its query.
        exploreViewModel.mutableMangaSource.value?.let { source ->
            if (source.browseState == MangaSource.BrowseState.SEARCH) {
                // Posted to the main looper so it runs after menu creation has returned. The query
                // is set without submitting and focus is cleared.
                Handler().post {
                    searchView.isIconified = false
                    searchMenuItem.expandActionView()
                    searchView.setQuery(source.searchQuery, false)
                    searchView.clearFocus()
                }
            }
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // A submitted query starts a search and jumps back to the top of the grid; true marks
            // the submit as handled.
            override fun onQueryTextSubmit(query: String): Boolean {
                exploreViewModel.search(query)
                recyclerView.scrollToPosition(0)
                return true
            }

            // Returning false leaves typing to SearchView's default handling, so no search runs
            // until submit.
            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })
        searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Closing search shows LOADING and switches the source back to DEFAULT browsing; true
            // lets the view collapse.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                setState(LoadingState.LOADING)
                exploreViewModel.setState(MangaSource.BrowseState.DEFAULT)
                return true
            }

            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.source -> selectSource()
            R.id.filters -> selectFilters()
        }
        // True is returned for every item, including ids not matched above.
        return true
    }

    private fun selectSource() {
        // Filters are reset first because they belong to the old source. The list is set to null,
        // which the observer ignores. The new source built from the saved id then fires the source
        // observer, which starts loading.
        sourcePreferences.dialog(View.OnClickListener {
            filterPreferences.reset()
            exploreViewModel.mutableMangaList.value = null
            exploreViewModel.mutableMangaSource.value = MangaSource.Builder.build(sourcePreferences.sourceId)
            recyclerView.scrollToPosition(0)
        })
    }

    private fun selectFilters() {
        // The dialog gets the current source's orders, tags and whether several tags may be
        // chosen.
        exploreViewModel.mutableMangaSource.value?.let {
            filterPreferences.dialog(it.orders, it.tags, it.isMultipleTagsAvailable, View.OnClickListener {
                // The source is read again on confirm, and the chosen order index and tag indexes
                // are written into it before switching to DEFAULT browsing.
                exploreViewModel.mutableMangaSource.value?.let {
                    it.orderIndex = filterPreferences.selectedOrder
                    it.tagsIndexes = filterPreferences.selectedTags
                    exploreViewModel.setState(MangaSource.BrowseState.DEFAULT)
                }
            })
        }
    }

}
