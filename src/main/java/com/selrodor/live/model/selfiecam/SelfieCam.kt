package com.selrodor.live.model.selfiecam

import androidx.annotation.Keep
import com.selrodor.live.model.CUEService

/**
 * A selfie cam of the show. [triggers] maps each trigger that starts it to the time (ms) after the
 * selfie cam's start at which that trigger plays; the picture is taken [duration] ms after the start.
 */
@Keep
data class SelfieCam(
    val triggers: Map<String, Long>? = null,
    val duration: Long = 0,
    val delay: Long = 0,
    val titleText: String? = null,
    val bottomImageUrl: String? = null,
    val filters: List<Filter>? = null,
    val shareText: String? = null,
    val forwardingURL: String? = null,
    val forwardingTitle: String? = null,
    val forwardingBody: String? = null,
    val service: CUEService? = null
)
