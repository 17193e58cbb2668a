package com.selrodor.live.model.selfiecam

import androidx.annotation.Keep

/**
 * A picture drawn over the selfie; a null url is "no filter".
 */
@Keep
data class Filter(val name: String?, val url: String?)
