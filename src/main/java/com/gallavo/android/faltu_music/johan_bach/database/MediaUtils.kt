/*
 * Stateless helpers that turn millisecond playback times into progress percentages, display
 * strings and seek positions, and report whether the active network is connected.
 */
package com.gallavo.android.faltu_music.johan_bach.database

import android.content.Context
import android.net.ConnectivityManager

object MediaUtils {

    fun getProgressPercent(position: Long, total: Long): Int {
        // Both values are truncated to whole seconds first, so 90,500 of 180,999 ms becomes
        // 90/180, giving 50.
        val posSeconds = position / 1000
        val totalSeconds = total / 1000
        val percent = posSeconds.toDouble() / totalSeconds.toDouble() * 100.0
        return percent.toInt()
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    //conversion from milli to string//
    fun formatDuration(duration: Long): String {
        var duration = duration
        // Hours appear only when nonzero, and minutes are not padded: 3,725,000 ms gives 1:2:05,
        // and 65,000 ms gives 1:05.
        val hours = (duration / (1000 * 60 * 60)).toInt()
        duration %= (1000 * 60 * 60).toLong()
        val mins = (duration / (1000 * 60)).toInt()
        duration %= (1000 * 60).toLong()
        val secs = (duration / 1000).toInt()
        return (if (hours > 0) "$hours:" else "") +
                "$mins:" + if (secs < 10) "0$secs" else "$secs"

    }

    //conversion for seek//
    fun percentToMillis(percent: Int, duration: Int): Int {
        val durationInSecs = duration / 1000
        // Sub-second parts are dropped: 50 percent of 185,500 ms uses 185 s, giving 92.5, which is
        // truncated to 92 and returned as 92,000.
        return (percent / 100.0 * durationInSecs).toInt() * 1000
    }
}
