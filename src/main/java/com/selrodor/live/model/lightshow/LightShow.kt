/*
 * A light show entry of the client's data, holding only its trigger.
 */
package com.selrodor.live.model.lightshow

import androidx.annotation.Keep

@Keep
data class LightShow(val trigger: String? = null)
