package com.selrodor.live.model

import androidx.annotation.Keep

/**
 * A service of the show (a selfie cam, a trivia game) as the score server knows it.
 */
@Keep
data class CUEService(val id: Int = 0, val modifiedDate: Long = 0)
