/*
 * A client's services; a null selfieCams list means the client has none.
 */
package com.selrodor.live.model

import androidx.annotation.Keep
import com.selrodor.live.model.selfiecam.SelfieCam

@Keep
data class CUEServices(val selfieCams: List<SelfieCam>? = null)
