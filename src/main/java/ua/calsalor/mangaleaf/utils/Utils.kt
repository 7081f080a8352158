package ua.calsalor.mangaleaf.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object Utils {

    const val NOTIFICATION_CHANNEL_ID = "Manga Leaf Notifications"

    /**
     * Notifications on API 26+ need their channel; creating an existing channel again does nothing.
     */
    fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW)
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    /**
     * Compares the strings piece by piece, where a run of digits compares as a number, so "2.jpg"
     * comes before "10.jpg". Other characters compare as they are.
     */
    fun compareStringsWithNumbers(first: String, second: String): Int {
        var i = 0
        var j = 0
        while (i < first.length && j < second.length) {
            if (first[i].isDigit() && second[j].isDigit()) {
                val startI = i
                val startJ = j
                while (i < first.length && first[i].isDigit()) i++
                while (j < second.length && second[j].isDigit()) j++
                val result = first.substring(startI, i).toBigInteger().compareTo(second.substring(startJ, j).toBigInteger())
                if (result != 0) return result
            } else {
                if (first[i] != second[j]) return first[i].compareTo(second[j])
                i++
                j++
            }
        }
        return (first.length - i).compareTo(second.length - j)
    }
}
