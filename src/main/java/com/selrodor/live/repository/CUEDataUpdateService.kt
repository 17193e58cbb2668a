package com.selrodor.live.repository

import android.content.Context

// SKELETON: behaviour to be written (app-start issue)
class CUEDataUpdateService {
    companion object {
        fun startAutoUpdate(context: Context, apiKey: String, startTime: String, endTime: String) {}
    }
}
