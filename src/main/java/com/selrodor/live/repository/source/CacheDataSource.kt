package com.selrodor.live.repository.source

import android.content.Context
import com.selrodor.live.model.CUEData

/**
 * The last data, in memory: one for the process, as the data file is one for the app.
 */
class CacheDataSource(@Suppress("UNUSED_PARAMETER") context: Context) {
    var data: CUEData?
        get() = last
        set(value) {
            last = value
        }

    private companion object {
        @Volatile
        var last: CUEData? = null
    }
}
