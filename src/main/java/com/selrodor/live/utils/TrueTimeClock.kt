package com.selrodor.live.utils

/**
 * The time that MQTT payloads are timed against. No time server can be reached here, so it is the
 * device clock.
 */
object TrueTimeClock {
    fun now(): Long = System.currentTimeMillis()
}
