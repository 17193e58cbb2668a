package com.selrodor.live.utils

object TextDefaults {
    /**
     * The value unless it is null or empty, else the default.
     */
    @JvmStatic
    fun valueOrDefault(value: String?, default: String): String =
        if (value.isNullOrEmpty()) default else value
}
