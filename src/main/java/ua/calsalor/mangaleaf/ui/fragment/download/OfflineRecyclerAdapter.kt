package ua.calsalor.mangaleaf.ui.fragment.download

import ua.calsalor.mangaleaf.R

/**
 * The downloaded manga list of the download screen.
 */
class OfflineRecyclerAdapter : QueueRecyclerAdapter(R.layout.adapter_offline_item)
