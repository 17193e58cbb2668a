package com.selrodor.live.model

import androidx.annotation.Keep
import com.selrodor.live.model.lightshow.LightShow
import com.selrodor.live.model.trivia.TriviaGame

/**
 * The data set of a client, as the data server sends it: JSON names are the property names.
 */
@Keep
data class CUEData(
    val clientImageUrl: String? = null,
    val themeColor: String? = null,
    val menuLiveText: String? = null,
    val menuDemoText: String? = null,
    val menuHelpText: String? = null,
    val menuInfoText: String? = null,
    val customMenu: Array<CUEMenuItem>? = null,
    val demoApiKey: String? = null,
    val demoTrackUrl: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val body: String? = null,
    val email: String? = null,
    val fomo: String? = null,
    val fomoButton: String? = null,
    val footerLeftTitle: String? = null,
    val footerCenterTitle: String? = null,
    val footerRightTitle: String? = null,
    val footerLeftBody: String? = null,
    val footerCenterBody: String? = null,
    val footerRightBody: String? = null,
    val linkUrl: String? = null,
    val usesMqtt: Boolean = false,
    val usesMqttDryRun: Boolean = false,
    val services: CUEServices? = null,
    val lightShows: List<LightShow>? = null,
    val triviaGames: List<TriviaGame>? = null,
    val shareToVideoboardText: String? = null,
    val rankQueryDelayTime: Long = 0,
    val rankQueryRetryInterval: Long = 0,
    val rankerQueryTimeout: Long = 0,
    val triviaMaxDelayTime: Long = 0
) {
    /**
     * The drawer's texts in the order of its items (live, demo, help, info); null where the data
     * has none.
     */
    fun getMenuTexts(): Array<String?> = arrayOf(menuLiveText, menuDemoText, menuHelpText, menuInfoText)
}
