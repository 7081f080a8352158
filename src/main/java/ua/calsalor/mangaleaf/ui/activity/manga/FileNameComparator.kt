/*
 * Orders files by name only, via Utils.compareStringsWithNumbers, so a folder's page files can be
 * sorted before they are numbered.
 */
package ua.calsalor.mangaleaf.ui.activity.manga

import java.io.File
import ua.calsalor.mangaleaf.utils.Utils

internal object FileNameComparator : Comparator<File> {
    override fun compare(f1: File, f2: File): Int {
        return Utils.compareStringsWithNumbers(f1.name, f2.name)
    }
}
