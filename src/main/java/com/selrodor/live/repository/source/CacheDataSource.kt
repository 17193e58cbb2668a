package com.selrodor.live.repository.source

import android.content.Context
import com.selrodor.live.model.CUEData

/** The last data, in memory. */
class CacheDataSource(@Suppress("UNUSED_PARAMETER") context: Context) {
    @Volatile
    var data: CUEData? = null
}
