package com.selrodor.live.dependencies

/**
 * What the app hands to the SDK at start.
 */
object CUEDependencies {
    var fcmTokenSourceDependency: FcmTokenProvider? = null
}
