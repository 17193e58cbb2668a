package com.selrodor.live.repository.source

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.selrodor.live.R
import com.selrodor.live.model.CUEData
import com.selrodor.live.utils.photo.HttpClients
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import java.io.IOException

/**
 * The data server (the `cue_data_url` setting): GET with the client key as `apiKey`.
 */
class RemoteDataSource(context: Context) {
    private val url = context.getString(R.string.cue_data_url)
    private val gson = Gson()

    /**
     * The data for the key; null without a key or when the server can't give it.
     */
    fun fetch(apiKey: String?): CUEData? {
        if (apiKey.isNullOrEmpty()) return null
        val request = url.toHttpUrlOrNull()?.newBuilder()?.addQueryParameter("apiKey", apiKey)?.build()
            ?.let { Request.Builder().url(it).build() } ?: return null
        return try {
            HttpClients.Default.create(TIMEOUT_MS).newCall(request).execute().use { res ->
                if (res.isSuccessful) gson.fromJson(res.body!!.charStream(), CUEData::class.java) else null
            }
        } catch (e: IOException) {
            Log.w(TAG, "Failed to fetch the data", e)
            null
        } catch (e: JsonParseException) {
            Log.w(TAG, "Unreadable data", e)
            null
        }
    }

    private companion object {
        const val TAG = "RemoteDataSource"
        const val TIMEOUT_MS = 30_000L
    }
}
