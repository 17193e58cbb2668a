package com.selrodor.live.utils.photo

import com.selrodor.live.model.CUETone
import com.selrodor.live.model.selfiecam.SelfieCam

class SelfieCamTimings {
    companion object {
        /**
         * True when the tone's trigger is one of the selfie cam's.
         */
        fun matches(selfieCam: SelfieCam, tone: CUETone): Boolean =
            selfieCam.triggers?.containsKey(tone.trigger) == true

        /**
         * How long after the selfie cam's start the trigger was heard: its place in the selfie cam
         * plus the time it took to detect it.
         */
        @JvmStatic
        fun getTriggerOffset(selfieCam: SelfieCam, trigger: String, latency: Long): Long =
            (selfieCam.triggers?.get(trigger) ?: 0L) + latency
    }
}
