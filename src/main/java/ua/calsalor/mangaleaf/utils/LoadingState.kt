/*
 * Four loading states a caller can report: done, loading, failed, no data.
 */
package ua.calsalor.mangaleaf.utils

enum class LoadingState {
    DONE, LOADING, FAILED, NO_DATA
}
