package com.selrodor.live.utils.photo.mappers

import com.selrodor.live.model.CUEData
import com.selrodor.live.model.lightshow.LightShow

/**
 * The data's light shows keyed by trigger.
 */
class LightShowsMapper {
    fun map(data: CUEData?): Map<String, LightShow> =
        data?.lightShows.orEmpty().filter { it.trigger != null }.associateBy { it.trigger!! }
}
