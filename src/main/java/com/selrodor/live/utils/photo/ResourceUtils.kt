package com.selrodor.live.utils.photo

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import com.selrodor.live.utils.AppExecutors
import okhttp3.Request
import java.io.IOException

object ResourceUtils {
    private const val TAG = "ResourceUtils"

    /**
     * Loads the remote image off the main thread and calls back with it, or with null when it fails.
     */
    @JvmStatic
    fun loadDrawable(context: Context, url: String, callback: (Drawable?) -> Unit) {
        val resources = context.applicationContext.resources
        AppExecutors.getInstance().diskIO().execute {
            val drawable = try {
                HttpClients.Default.create(30_000L).newCall(Request.Builder().url(url).build()).execute().use { res ->
                    val bitmap = if (res.isSuccessful) res.body?.byteStream()?.let { BitmapFactory.decodeStream(it) } else null
                    bitmap?.let { BitmapDrawable(resources, it) }
                }
            } catch (e: IOException) {
                Log.w(TAG, "Failed to load $url", e)
                null
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "Not a URL: $url", e)
                null
            }
            callback(drawable)
        }
    }

    /**
     * Fetches the image into the image pipeline's disk cache.
     */
    @JvmStatic
    fun prefetchImage(context: Context, url: String) {
        Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(Uri.parse(url)), context)
    }

    /**
     * The app's drawable of that name, 0 when there is none.
     */
    @JvmStatic
    fun getResourceId(context: Context, name: String): Int =
        context.resources.getIdentifier(name, "drawable", context.packageName)
}
