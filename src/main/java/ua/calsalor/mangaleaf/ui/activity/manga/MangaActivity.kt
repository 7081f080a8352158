/*
 * A full-screen chapter reader that shows the pages from MangaViewModel in a RecyclerView that
 * snaps one item at a time. The list is optionally wrapped in a MoPub adapter that inserts native
 * ads between pages. onCreate binds the views, applies reading and tint preferences, and observes
 * the manga, chapter, pages and exception LiveData. It starts a load from the intent extras only
 * if the view model has no chapter yet, then picks the adapter. A scroll listener turns the last
 * visible position into a page counter, tapping the list toggles immersive mode, and Fresco
 * disk-cache entries are evicted for a page list when it is replaced and on destroy.
 */
package ua.calsalor.mangaleaf.ui.activity.manga

import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.loader.fresco.FrescoImageLoader
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.nativeads.MoPubNativeAdPositioning
import com.mopub.nativeads.MoPubRecyclerAdapter
import com.mopub.nativeads.MoPubStaticNativeAdRenderer
import com.mopub.nativeads.ViewBinder
import com.mopub.network.Networking
import me.zhanghai.android.systemuihelper.SystemUiHelper
import ua.calsalor.mangaleaf.R
import ua.calsalor.mangaleaf.model.db.entity.ChapterPage
import ua.calsalor.mangaleaf.model.preference.AdvertisePreferences
import ua.calsalor.mangaleaf.model.preference.ReadingPreferences
import ua.calsalor.mangaleaf.model.preference.TintPreferences
import ua.calsalor.mangaleaf.ui.view.MangaRecyclerView

class MangaActivity : AppCompatActivity() {

    private lateinit var recyclerView: MangaRecyclerView
    private lateinit var pageProgressBar: ProgressBar
    private lateinit var pageProgressTextView: TextView
    private lateinit var bottomLayout: View
    private lateinit var toolbar: Toolbar
    lateinit var readingPreferences: ReadingPreferences
    private lateinit var tintPreferences: TintPreferences
    private lateinit var recyclerContainer: FrameLayout
    private lateinit var systemUiHelper: SystemUiHelper
    private lateinit var viewModel: MangaViewModel
    /**
     * Stays null when ads are disabled. RecyclerScrollListener treats null as meaning that list
     * positions equal page indices.
     */
    private var moPubRecyclerAdapter: MoPubRecyclerAdapter? = null

    private var isAdsEnabled: Boolean = false
    /**
     * Holds the current chapter's page list. clearCache and the page counter both read
     * chapterPages from here, even when ads wrap this adapter.
     */
    private lateinit var adapter: MangaRecyclerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manga)

        recyclerView = findViewById(R.id.recycler)
        bottomLayout = findViewById(R.id.bottom_panel)
        pageProgressBar = findViewById(R.id.chapter_progress)
        pageProgressTextView = findViewById(R.id.chapter_progress_text)
        recyclerContainer = findViewById(R.id.recycler_container)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The lambda reads systemUiHelper only when a click is dispatched, which happens after
        // onCreate has returned, so assigning the lateinit on the next line is in time.
        recyclerView.setOnClickListener { systemUiHelper.toggle() }
        systemUiHelper = SystemUiHelper(this, SystemUiHelper.LEVEL_IMMERSIVE,
                SystemUiHelper.FLAG_IMMERSIVE_STICKY, SystemUIVisibilityListener())
        systemUiHelper.show()

        readingPreferences = ReadingPreferences(this)
        // recyclerView and readingPreferences must both be set first. On this first call there is
        // no layout manager yet, so the restored position is 0.
        applyReadingPreferences()

        tintPreferences = TintPreferences(this)
        applyTintPreferences()

        findViewById<ImageButton>(R.id.tint_pref_button).setOnClickListener {
            tintPreferences.dialog(View.OnClickListener { applyTintPreferences() })
        }
        findViewById<ImageButton>(R.id.read_pref_button).setOnClickListener {
            readingPreferences.dialog(View.OnClickListener { applyReadingPreferences() })
        }

        // Must run before the pages observer calls BigImageViewer.prefetch.
        BigImageViewer.initialize(FrescoImageLoader.with(applicationContext))
        adapter = MangaRecyclerAdapter()

        // Makes each fling settle on a single item, so one page or ad fills the screen and the
        // scroll listener can count pages by position.
        val pagerSnapHelper = PagerSnapHelper()
        pagerSnapHelper.attachToRecyclerView(recyclerView)

        // The view model outlives configuration changes. That is why the load below runs only when
        // it holds no chapter yet.
        viewModel = ViewModelProviders.of(this).get(MangaViewModel::class.java)
        viewModel.mutableManga.observe(this, Observer { manga ->
            if (manga != null)
                toolbar.title = manga.title
        })
        viewModel.mutableChapter.observe(this, Observer { chapter ->
            if (chapter != null)
                toolbar.subtitle = chapter.title
        })

        val recyclerScrollListener = RecyclerScrollListener()
        val chapterLoadingLayout = findViewById<View>(R.id.pages_loading_layout)
        viewModel.mutablePages.observe(this, Observer { pages ->
            clearCache()

            // A null or empty list is the loading state: the spinner layout shows and the adapter
            // drops its pages.
            if (pages == null || pages.isEmpty()) {
                chapterLoadingLayout.visibility = View.VISIBLE
                adapter.chapterPages = null
                adapter.notifyDataSetChanged()
            } else {
                // Compared with equals, so the list scrolls back to the first page only for a
                // different page list, such as a new chapter. A list equal to the current one
                // keeps the reader's place.
                if (adapter.chapterPages != pages) {
                    recyclerView.scrollToPosition(0)
                }
                adapter.chapterPages = pages
                adapter.notifyDataSetChanged()
                chapterLoadingLayout.visibility = View.GONE
                // Forced because no scroll happened. Before layout the last visible position can
                // be NO_POSITION (-1); forcing clamps it to 0, so a 20-page chapter immediately
                // reads 1/20.
                recyclerScrollListener.updatePosition(recyclerView, true)

                // Pages without a local file are loaded by URL. Prefetching all of them lets later
                // pages load before the reader reaches them.
                for (page in pages) {
                    if (page.file.isNullOrEmpty()) {
                        BigImageViewer.prefetch(Uri.parse(page.image))
                    }
                }
            }
        })
        // Any reported exception ends the loading state and shows a generic toast. The pages stay
        // as they were.
        viewModel.mutableException.observe(this, Observer {
            chapterLoadingLayout.visibility = View.GONE
            Toast.makeText(this, "Exception", Toast.LENGTH_SHORT).show()
            it?.printStackTrace()
        })

        // Bundle.getInt returns 0 for a missing key, which equals MODE_DB. Extras without a mode
        // are therefore read as a database chapter id, and that id also defaults to 0. When extras
        // are null, neither branch runs.
        if (viewModel.mutableChapter.value == null) {
            when (intent.extras?.getInt(MODE_KEY)) {
                MODE_DB -> {
                    intent.extras?.let { bundle ->
                        viewModel.loadData(bundle.getLong(CHAPTER_ID_KEY), false)
                    }
                }
                MODE_LOCAL -> {
                    intent.extras?.let { bundle ->
                        bundle.getString(LOCAL_PATH_KEY)?.let { path ->
                            viewModel.loadData(path)
                        }
                    }
                }
            }
        }

        val advertisePreferences = AdvertisePreferences(this)
        isAdsEnabled = advertisePreferences.isAdsEnabled
        // The MoPub adapter wraps the page adapter and inserts an ad every AD_EVERY_ITEM_NUM
        // positions. From then on, list positions no longer equal page indices.
        if (isAdsEnabled) {

            val adPositioning = MoPubNativeAdPositioning.MoPubClientPositioning()
                    .enableRepeatingPositions(MangaRecyclerAdapter.AD_EVERY_ITEM_NUM)
            val moPubRecyclerAdapter = MoPubRecyclerAdapter(this, adapter, adPositioning)
            this.moPubRecyclerAdapter = moPubRecyclerAdapter

            val adViewBuilder = ViewBinder.Builder(R.layout.adapter_manga_ads_item)
                    .mainImageId(R.id.native_ad_main_image)
                    .iconImageId(R.id.native_ad_icon_image)
                    .titleId(R.id.native_ad_title)
                    .textId(R.id.native_ad_text)
                    .privacyInformationIconImageId(R.id.native_ad_privacy_information_icon_image)

            val viewBinder = adViewBuilder.build()
            val moPubStaticNativeAdRenderer = MoPubStaticNativeAdRenderer(viewBinder)

            moPubRecyclerAdapter.registerAdRenderer(moPubStaticNativeAdRenderer)

            recyclerView.adapter = moPubRecyclerAdapter
            Networking.getRequestQueue(this)

            // Ads are requested only after SDK initialization reports it is finished. Calling
            // loadAds earlier would precede the SDK setup.
            val initializationListener = object : SdkInitializationListener {
                override fun onInitializationFinished() {
                    moPubRecyclerAdapter.loadAds(getString(R.string.mopub_reader_ad_unit))
                }
            }
            val sdkConfiguration = SdkConfiguration.Builder(getString(R.string.mopub_reader_ad_unit)).build()
            MoPub.initializeSdk(this, sdkConfiguration, initializationListener)

        } else {
            // Without ads the page adapter is attached directly, and moPubRecyclerAdapter stays
            // null.
            recyclerView.adapter = adapter
        }
        recyclerView.addOnScrollListener(recyclerScrollListener)
    }

    override fun onDestroy() {
        // The wrapping ad adapter is released, and the current chapter's images are evicted before
        // the activity goes away.
        moPubRecyclerAdapter?.destroy()
        clearCache()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.manga_activity_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.refresh -> {
                // Offline states 1 through 4 first ask for confirmation with a message about
                // deletion. Any other state, such as 0, refreshes at once. Both paths pass true as
                // the second loadData argument.
                viewModel.mutableChapter.value?.let { chapter ->
                    if (chapter.offline == 3L || chapter.offline == 1L
                            || chapter.offline == 2L || chapter.offline == 4L) {
                        AlertDialog.Builder(this)
                                .setTitle(R.string.caution)
                                .setMessage(R.string.refresh_deleting_message)
                                .setPositiveButton(R.string.yes) { _, _ -> viewModel.loadData(chapter.id, true) }
                                .setNegativeButton(R.string.no) { _, _ -> }
                                .create()
                                .show()
                    } else {
                        viewModel.loadData(chapter.id, true)
                    }
                }
            }
        }
        // Refresh falls through to the superclass result, while home returns true itself.
        return super.onOptionsItemSelected(item)
    }

    fun applyReadingPreferences() {
        var topVisibleItem = 0
        val reverseLayout: Boolean
        val layoutManager: RecyclerView.LayoutManager

        if (recyclerView.layoutManager != null) {
            // The cast holds because this method only ever installs LinearLayoutManager. The first
            // visible item is saved so it can be restored after the manager is swapped.
            topVisibleItem = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        }

        // This flag is the reverseLayout argument. It applies only to the horizontal layout and is
        // true unless scrollType is TO_RIGHT.
        reverseLayout = readingPreferences.scrollType != ReadingPreferences.ScrollType.TO_RIGHT
        if (readingPreferences.layoutType == ReadingPreferences.LayoutType.VERTICAL) {
            // The vertical layout always scrolls downward and ignores reverseLayout.
            layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        } else {
            layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, reverseLayout)
        }

        // The chapter buttons swap roles in the horizontal layout scrolled to the left
        val chapterSwitchReversed = readingPreferences.layoutType == ReadingPreferences.LayoutType.HORIZONTAL
                && readingPreferences.scrollType == ReadingPreferences.ScrollType.TO_LEFT
        // The listeners are replaced on every call so they follow the current preferences. For
        // example, in the horizontal TO_LEFT layout the right button loads the previous chapter.
        findViewById<ImageButton>(R.id.right_chapter_button).setOnClickListener {
            if (chapterSwitchReversed) {
                if (!viewModel.loadPrev())
                    Toast.makeText(this, R.string.no_prev_chap, Toast.LENGTH_SHORT).show()
            } else {
                if (!viewModel.loadNext())
                    Toast.makeText(this, R.string.no_next_chap, Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<ImageButton>(R.id.left_chapter_button).setOnClickListener {
            if (chapterSwitchReversed) {
                if (!viewModel.loadNext())
                    Toast.makeText(this, R.string.no_next_chap, Toast.LENGTH_SHORT).show()
            } else {
                if (!viewModel.loadPrev())
                    Toast.makeText(this, R.string.no_prev_chap, Toast.LENGTH_SHORT).show()
            }
        }

        // A new layout manager starts from the top, hence the scroll back to the saved index
        // below.
        recyclerView.layoutManager = layoutManager
        recyclerContainer.setBackgroundColor(readingPreferences.backgroundColor)
        recyclerView.scrollToPosition(topVisibleItem)
    }

    fun applyTintPreferences() {
        if (tintPreferences.isTintEnabled) {
            // The foreground is drawn over the container's children, so the tint color covers
            // every page.
            recyclerContainer.foreground = ColorDrawable(tintPreferences.resultColor())
        } else {
            recyclerContainer.foreground = null
        }
    }

    private fun clearCache() {
        val imagePipeline = Fresco.getImagePipeline()
        // If no chapter is loaded there is nothing to evict. Pages with an empty image URL are
        // skipped, because there is nothing to parse.
        adapter.chapterPages?.let {
            for (page: ChapterPage in it) {
                if (!page.image.isNullOrEmpty()) {
                    imagePipeline.evictFromDiskCache(Uri.parse(page.image))
                }
            }
        }
    }

    private inner class SystemUIVisibilityListener : SystemUiHelper.OnVisibilityChangeListener {

        /**
         * Milliseconds, shared by the show and hide animations of both panels.
         */
        private val duration = 500L

        override fun onVisibilityChange(visible: Boolean) {
            if (visible) {
                toolbar.animate().alpha(1f).translationY(0f)
                       .setDuration(duration)
                       .setInterpolator(FastOutSlowInInterpolator()).start()
                bottomLayout.animate().alpha(1f).translationY(0f)
                            .setDuration(duration)
                            .setInterpolator(FastOutSlowInInterpolator()).start()
            } else {
                // Hiding fades both panels out and slides them apart: the toolbar moves up by its
                // own bottom coordinate, and the bottom panel moves down by its own top
                // coordinate. Showing resets both translations to 0.
                toolbar.animate().alpha(0f).translationY(-toolbar.bottom.toFloat())
                        .setDuration(duration)
                        .setInterpolator(FastOutSlowInInterpolator()).start()
                bottomLayout.animate().alpha(0f).translationY(bottomLayout.top.toFloat())
                        .setDuration(duration)
                        .setInterpolator(FastOutSlowInInterpolator()).start()
            }
        }

    }

    private inner class RecyclerScrollListener : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // The counter updates only once scrolling settles, which with the snap helper means
            // once per page.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                updatePosition(recyclerView, false)
            }
        }

        /**
         * Uses the last visible position, because after snapping usually only one item is visible.
         * Without ads, position 4 shows as page 5. With ads, an ad leaves the counter unchanged,
         * while a page position is mapped back through getOriginalPosition. For example, position
         * 5 after one ad maps to 4 and shows as page 5.
         */
        internal fun updatePosition(recyclerView: RecyclerView, forceUpdate: Boolean) {
            val layoutManager = recyclerView.layoutManager
            if (layoutManager is LinearLayoutManager) {
                var currentPage = 0
                val size = adapter.chapterPages?.size ?: 0
                var topVisibleItem = layoutManager.findLastVisibleItemPosition()
                if (forceUpdate)
                    topVisibleItem = Math.max(0, topVisibleItem)
                // When there is no position or no pages, the method returns early and the previous
                // counter text stays.
                if (topVisibleItem == RecyclerView.NO_POSITION || size == 0)
                    return
                currentPage = topVisibleItem + 1
                val adapter = moPubRecyclerAdapter
                if (adapter != null) {
                    if (adapter.isAd(topVisibleItem)) {
                        return
                    }
                    currentPage = adapter.getOriginalPosition(topVisibleItem) + 1
                }
                // max is set on every update because each chapter can have a different page count.
                pageProgressBar.max = size
                pageProgressBar.progress = currentPage
                pageProgressTextView.text = "$currentPage/$size"
            }
        }

    }

    companion object {
        /**
         * Keys and values for the launching intent's extras. MODE_DB equals the Bundle default of
         * 0 for a missing mode.
         */
        const val CHAPTER_ID_KEY = "chapter_id"
        const val MODE_KEY = "mode"
        const val MODE_DB = 0
        const val LOCAL_PATH_KEY = "local_path"
        const val MODE_LOCAL = 1
    }
}
