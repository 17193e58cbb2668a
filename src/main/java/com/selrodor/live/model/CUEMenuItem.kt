package com.selrodor.live.model

import androidx.annotation.Keep

/**
 * A client's own drawer item: its title, the URL of its icon and the page it opens.
 */
@Keep
data class CUEMenuItem(val title: String? = null, val icon: String? = null, val url: String? = null)
