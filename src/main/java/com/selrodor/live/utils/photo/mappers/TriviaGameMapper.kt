package com.selrodor.live.utils.photo.mappers

import com.selrodor.live.model.CUEData
import com.selrodor.live.model.trivia.TriviaGame

/**
 * The data's trivia games keyed by trigger.
 */
class TriviaGameMapper {
    fun map(data: CUEData?): Map<String, TriviaGame> =
        data?.triviaGames.orEmpty().filter { it.trigger != null }.associateBy { it.trigger!! }
}
