/*
 * Checks that sorting with compareStringsWithNumbers orders digit runs numerically: 2.jpg comes
 * before 10.jpg, and page2 comes before page10a and page10b.
 */
package ua.calsalor.mangaleaf.data

import org.junit.Assert.assertEquals
import org.junit.Test
import ua.calsalor.mangaleaf.utils.Utils

class UtilsTest {
    @Test
    fun digitRunsCompareAsNumbers() {
        val names = listOf("10.jpg", "2.jpg", "page10b", "page2", "page10a", "1.png", "b", "a")
        assertEquals(listOf("1.png", "2.jpg", "10.jpg", "a", "b", "page2", "page10a", "page10b"),
            names.sortedWith(Comparator { a, b -> Utils.compareStringsWithNumbers(a, b) }))
    }
}
