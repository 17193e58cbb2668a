/*
 * A trivia game entry of the client's data, holding only its trigger.
 */
package com.selrodor.live.model.trivia

import androidx.annotation.Keep

@Keep
data class TriviaGame(val trigger: String? = null)
