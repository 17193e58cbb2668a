/*
 * Submits a game score over HTTP, then polls a leaderboard endpoint until it returns a rank or a
 * configured timeout passes, and publishes the outcome through a LiveData; it also posts user form
 * details. start() creates a HandlerThread whose Handler runs both the score submission and the
 * polling. submitScore does nothing before start() or after stop(). A score goes out in up to two
 * requests, and then a Runnable from scheduleLeaderboardCheck reposts itself every mRankRetry ms
 * until it gets a rank. Each method hands back one shared LiveData instance, so a later call
 * overwrites the value an earlier call left.
 */
package com.selrodor.live.repository

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.annotation.Keep
import androidx.lifecycle.LiveData
import com.selrodor.live.R
import com.selrodor.live.analytics.ErrorReporter
import com.selrodor.live.analytics.event.EventBuilder
import com.selrodor.live.utils.AppExecutors
import com.selrodor.live.utils.photo.HttpClients
import com.selrodor.live.viewmodel.livedata.ValueLiveData
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.IOException
import java.util.Random
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class ScoreRepository(context: Context) {

    private val appContext = context.applicationContext

    private val submitScoreUrl: String =
        context.getString(R.string.cue_trivia_submit_score_url)

    private val leaderboardUrl: String =
        context.getString(R.string.cue_trivia_leaderboard_url)

    private val userDetailsUrl: String =
        context.getString(R.string.cue_trivia_user_details_url)

    private val gson = Gson()

    /**
     * Seeded from the clock and used only for the jitter added to the first leaderboard check.
     */
    private val random = Random(System.currentTimeMillis())

    /**
     * Receives true or false from the HTTP success flag, or null when the request throws
     * IOException.
     */
    private val submitUserInfoResult = ValueLiveData<Boolean?>()

    /**
     * Receives a ranked result, a timeout result, or null when submission fails.
     */
    private val scoreResult = ValueLiveData<ScoreResult>()

    /**
     * Null until start() and again after stop(); every use goes through a safe call, so posts made
     * while it is null are dropped.
     */
    private var handler: Handler? = null

    /**
     * JSON body of the score submission; the wire names come from SerializedName, so renaming the
     * Kotlin properties leaves the request unchanged.
     */
    @Keep
    data class ScoreData(
        @field:SerializedName("serviceId")
        val mGameId: Int,
        @field:SerializedName("deviceId")
        val mDeviceId: String,
        @field:SerializedName("score")
        private val mScore: Int,
        @field:SerializedName("triviaGameLastModified")
        private val mLastModified: Long
    )

    /**
     * Body of the leaderboard request, built from the submitted score's game and device ids.
     */
    @Keep
    private data class LeaderboardData(
        @field:SerializedName("serviceId")
        private val mGameId: Int,
        @field:SerializedName("deviceId")
        private val mDeviceId: String
    )

    @Keep
    data class Rank(
        @field:SerializedName("rank")
        val rank: Int,
        @field:SerializedName("of")
        val of: Int
    ) {
        companion object {
            /**
             * Sentinel below any real rank; timeout() pairs it with of = 0, and every timeout
             * result also sets isWinner false.
             */
            private const val TIMEOUT_RANK = Int.MIN_VALUE

            fun timeout() = Rank(TIMEOUT_RANK, 0)
        }
    }

    class ScoreResult(val rank: Rank, val isWinner: Boolean) {

        override fun equals(other: Any?) = when {
            this === other -> true
            other is ScoreResult -> rank == other.rank && isWinner == other.isWinner
            else -> false
        }

        /**
         * Consistent with equals; for example, a winning result hashes to 31 times the rank hash
         * plus 1.
         */
        override fun hashCode() = 31 * rank.hashCode() + if (isWinner) 1 else 0

        override fun toString(): String {
            return "Results(rank=$rank, isWinner=$isWinner)"
        }
    }

    /**
     * Times are in milliseconds; mType and mIsDemo only select whether a timeout event is logged
     * and under which name.
     */
    @Keep
    data class SubmitConfig(
        val mIsDemo: Boolean,
        val mType: String,
        val mWinners: Int,
        val mRankDelay: Long,
        val mRankRetry: Long,
        val mMaxDelay: Long,
        val mTimeout: Long
    )

    class SubmitBundle(val config: SubmitConfig, val scoreData: ScoreData) {

        override fun equals(other: Any?) = when {
            this === other -> true
            other is SubmitBundle -> config == other.config
                    && scoreData == other.scoreData
            else -> false
        }

        override fun hashCode(): Int {
            var result = config.hashCode()
            result = 31 * result + scoreData.hashCode()
            return result
        }

        override fun toString(): String {
            return ("SubmitBundle(mConfig=" + config
                    + ", mScoreData=" + scoreData + ")")
        }
    }

    /**
     * The JSON keys differ from the property names, for example fullname is sent as name.
     */
    @Keep
    class FormData(
        @SerializedName("name")
        val fullname: String,
        @SerializedName("email")
        val email: String,
        @SerializedName("phone")
        val phone: String,
        @SerializedName("deviceId")
        val deviceId: String,
        @SerializedName("serviceId")
        val gameId: Int
    )

    /**
     * Builds a new client per call and executes synchronously, so it must run off the main thread;
     * the caller owns the Response and has to close it.
     */
    private fun postJson(url: String, payload: String): Response {
        val client = HttpClients.Default.create(30_000L)

        val request = Request.Builder()
            .post(payload.toRequestBody(JSON_MEDIA_TYPE))
            .url(url)
            .build()

        return client.newCall(request).execute()
    }

    /**
     * start is the submission start time, so mTimeout counts from when the score was sent, not
     * from the first poll.
     */
    private fun scheduleLeaderboardCheck(
        data: ScoreData,
        config: SubmitConfig,
        start: Long
    ) = object : Runnable {

        override fun run() {
            try {
                // A failed request is retried until the timeout, as a failed status is.
                val res = try {
                    postJson(
                        leaderboardUrl,
                        gson.toJson(LeaderboardData(data.mGameId, data.mDeviceId))
                    )
                } catch (e: IOException) {
                    Log.w("ScoreRepository", "Failed to get the rank", e)
                    null
                }

                // Only an exact 200 is parsed; any other 2xx status takes the retry path below.
                if (res != null && res.isSuccessful && res.code == 200) {
                    // string() reads the whole body and closes it, so no separate close is needed
                    // on this path.
                    val body = res.body!!.string()

                    if (DEBUG && res.body != null) {
                        Log.d("ScoreRepository", "Leaderboard response: $body")
                    }

                    val rank = gson.fromJson(body, Rank::class.java)
                    // With mWinners 3, rank 3 wins and rank 4 does not.
                    val isWinner = rank.rank <= config.mWinners

                    if (DEBUG) {
                        Log.d("ScoreRepository", "Winner: $isWinner")
                    }

                    scoreResult.postValue(ScoreResult(rank, isWinner))

                } else {
                    res?.close()

                    // The timeout is checked only after a failed poll; with mTimeout 60000, a poll
                    // failing 61000 ms after submission ends polling.
                    if (System.currentTimeMillis() - start > config.mTimeout) {

                        if (DEBUG) {
                            Log.d("ScoreRepository", "Leaderboard request timeout: ${res?.code}")
                        }

                        if (config.mType == "trivia") {
                            val event = EventBuilder(if (config.mIsDemo) "trivia_timeout_demo" else "trivia_timeout")
                            event.put("service", data.mGameId.toString())
                            ErrorReporter.logEvent(appContext, event.build())
                        }

                        scoreResult.postValue(ScoreResult(Rank.timeout(), false))

                        return
                    }

                    if (DEBUG) {
                        Log.d("ScoreRepository", "Leaderboard request failed: ${res?.code}")
                    }

                    // If stop() has cleared the handler, the retry is silently dropped and no
                    // result is posted.
                    handler?.postDelayed(this, config.mRankRetry)
                }
            } catch (e: IOException) {
                // An I/O failure while reading the rank is retried too; the next failed request
                // runs into the timeout.
                Log.w("ScoreRepository", "Failed to send score", e)
                handler?.postDelayed(this, config.mRankRetry)
            }
        }
    }

    fun start() {

        // Quits any earlier thread, discarding its pending polls, so calling start() twice leaves
        // one live thread.
        handler?.looper?.quit()

        val thread = HandlerThread("ScoreRepository")
        thread.start()

        handler = Handler(thread.looper)
    }

    fun stop() {
        // Pending leaderboard checks are removed first so none runs after stop().
        handler?.removeCallbacksAndMessages(null)
        handler?.looper?.quit()
        handler = null
    }

    fun submitUserInfo(formData: FormData): LiveData<Boolean?> {

        // Runs on the disk executor rather than the handler, so it works without start().
        AppExecutors.getInstance().diskIO().execute {
            try {
                val res = postJson(
                    userDetailsUrl, gson.toJson(formData)
                )
                if (DEBUG) {
                    Log.d("ScoreRepository", "Submit user info: ${res.isSuccessful}")
                }
                submitUserInfoResult.postValue(res.isSuccessful)
                res.close()
            } catch (e: IOException) {
                Log.w("ScoreRepository", "Failed to send user data", e)
                submitUserInfoResult.postValue(null)
            }
        }

        return submitUserInfoResult
    }

    fun submitScore(bundle: SubmitBundle): LiveData<ScoreResult> {

        // Without a handler nothing is sent and the returned LiveData keeps whatever value it last
        // held.
        handler?.let { currentHandler ->
            currentHandler.post {
                val start = System.currentTimeMillis()

                try {
                    val data = bundle.scoreData
                    val config = bundle.config
                    val submitBody = gson.toJson(data)

                    // Up to two attempts; a 417 response ends with a timeout rank
                    var attempts = 2
                    while (attempts > 0) {
                        val res = postJson(submitScoreUrl, submitBody)
                        val body = res.body

                        if (DEBUG && body != null) {
                            // Reading the body consumes it; it is used here only for logging.
                            Log.d("ScoreRepository", "Submit response: ${body.string()}")
                        }
                        // Status code and isSuccessful stay readable after close.
                        res.close()

                        if (res.isSuccessful) {
                            break
                        }

                        // A 417 status ends submission at once, without a second attempt, and
                        // reports a timeout result.
                        if (res.code == 417) {
                            scoreResult.postValue(ScoreResult(Rank.timeout(), false))
                            return@post
                        }

                        // A second non-417 failure gives up and posts null.
                        if (--attempts == 0) {
                            scoreResult.postValue(null)
                            return@post
                        }
                    }

                    val delta = System.currentTimeMillis() - start
                    // Waits out the rest of mRankDelay since submission began, plus random jitter
                    // below mMaxDelay (none when it is 0) to spread devices. With mRankDelay 5000,
                    // 1200 ms already spent and jitter 300, the first check runs after 4100 ms.
                    val delay = config.mRankDelay - delta + (if (config.mMaxDelay > 0) random.nextInt(config.mMaxDelay.toInt()) else 0)
                    // If submission took longer than mRankDelay the delay is negative and Handler
                    // runs the check as soon as possible.
                    currentHandler.postDelayed(scheduleLeaderboardCheck(data, config, start), delay)

                } catch (e: IOException) {
                    // Catches IOException from either attempt; an exception skips any remaining
                    // attempt.
                    Log.w("ScoreRepository", "Failed to send score", e)
                    // No result, as after two failed attempts.
                    scoreResult.postValue(null)
                }
            }
        }

        return scoreResult
    }

    companion object {

        /**
         * Turns on logging of response bodies, status codes and outcomes.
         */
        private val DEBUG = false

        /**
         * Content type of every POST body this class sends.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
