/*
 * Integer codes for download locations, kept as constants inside nested classes.
 */
package ua.calsalor.mangaleaf.utils

class Const {
    /**
     * Kinds of download location:
     * [DownloadLocation.LOCAL_STORAGE]
     * [DownloadLocation.EXTERNAL_STORAGE] */
    class DownloadLocation {
        companion object {
            const val LOCAL_STORAGE = 1
            const val EXTERNAL_STORAGE = 2
        }
    }

}
