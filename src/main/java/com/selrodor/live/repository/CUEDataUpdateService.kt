package com.selrodor.live.repository

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.selrodor.live.repository.source.CUEDataRepository
import java.util.Calendar

/**
 * Refreshes the client's data every [UPDATE_INTERVAL_MS] while the local time of day lies between
 * the start and end times (HH:mm, both minutes included; an end before the start spans midnight).
 * Outside that window it fetches nothing.
 */
class CUEDataUpdateService private constructor(
    context: Context,
    private val apiKey: String,
    private val startMinute: Int,
    private val endMinute: Int
) : Runnable {
    private val repository = CUEDataRepository(context)
    private val handler = Handler(Looper.getMainLooper())

    override fun run() {
        val now = Calendar.getInstance()
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val inWindow = if (startMinute <= endMinute) minute in startMinute..endMinute
        else minute >= startMinute || minute <= endMinute
        if (inWindow) repository.refresh(apiKey)
        handler.postDelayed(this, UPDATE_INTERVAL_MS)
    }

    companion object {
        const val UPDATE_INTERVAL_MS = 5 * 60 * 1000L

        fun startAutoUpdate(context: Context, apiKey: String, startTime: String, endTime: String) {
            val service = CUEDataUpdateService(context.applicationContext, apiKey,
                minuteOfDay(startTime), minuteOfDay(endTime))
            service.handler.postDelayed(service, UPDATE_INTERVAL_MS)
        }

        private fun minuteOfDay(time: String): Int {
            val (hours, minutes) = time.trim().split(':')
            return hours.toInt() * 60 + minutes.toInt()
        }
    }
}
