package com.selrodor.live.model

import androidx.annotation.Keep

/**
 * A trigger published over MQTT: fire it delay ms after timestamp (ms since the epoch).
 */
@Keep
data class CueMqttPayload(val trigger: String? = null, val timestamp: Long = 0, val delay: Long = 0)
