/*
 * Fetches ahead in two ways. prefetch downloads one URL on the shared disk I/O thread into a file
 * in the cache and answers with the file or the error. prefetchResources gathers the image URLs
 * found in the data and leaves fetching them to the image pipeline.
 */
package com.selrodor.live.repository

import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selrodor.live.model.CUEData
import com.selrodor.live.utils.AppExecutors
import com.selrodor.live.utils.photo.HttpClients
import com.selrodor.live.utils.photo.ResourceUtils
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Fetches the resources that the data names ahead of their use.
 */
class ResourceRepository(private val application: Application) {

    /**
     * A prefetched resource: the file it was kept in, or the failure.
     */
    data class Result(val url: String, val file: File?, val error: Throwable?)

    /**
     * Downloads the URL into the app's cache.
     */
    fun prefetch(url: String): LiveData<Result> {
        val result = MutableLiveData<Result>()
        AppExecutors.getInstance().diskIO().execute {
            // The name is the hex of the URL's hash code, so the same URL always maps to the same
            // file and a later fetch overwrites it.
            val file = File(File(application.cacheDir, "cue_resources"), Integer.toHexString(url.hashCode()))
            try {
                HttpClients.Default.create(TIMEOUT_MS).newCall(Request.Builder().url(url).build()).execute().use { res ->
                    if (!res.isSuccessful) throw IOException("HTTP ${res.code} for $url")
                    file.parentFile!!.mkdirs()
                    file.outputStream().use { res.body!!.byteStream().copyTo(it) }
                }
                result.postValue(Result(url, file, null))
            } catch (e: IOException) {
                Log.w(TAG, "Failed to prefetch $url", e)
                result.postValue(Result(url, null, e))
            } catch (e: IllegalArgumentException) {
                // Thrown by the request builder for a URL it can't parse; reported without a log.
                result.postValue(Result(url, null, e))
            }
        }
        return result
    }

    /**
     * Fetches the images that the screens show from this data into the image cache.
     */
    fun prefetchResources(data: CUEData) {
        val urls = listOfNotNull(data.clientImageUrl) +
            data.customMenu.orEmpty().mapNotNull { it.icon } +
            data.services?.selfieCams.orEmpty().flatMap { cam ->
                listOfNotNull(cam.bottomImageUrl) + cam.filters.orEmpty().mapNotNull { it.url }
            }
        // Only values starting with "http" go to the pipeline; any other value is skipped.
        urls.filter { it.startsWith("http") }.forEach { ResourceUtils.prefetchImage(application, it) }
    }

    private companion object {
        const val TAG = "ResourceRepository"
        const val TIMEOUT_MS = 30_000L
    }
}
