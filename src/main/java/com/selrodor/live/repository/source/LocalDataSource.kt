/*
 * Keeps one JSON copy of the data in the app's files directory through Gson. save replaces it
 * whole and load reads it back. Every read or parse failure is logged and turned into null, the
 * same answer as when no file exists.
 */
package com.selrodor.live.repository.source

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.selrodor.live.model.CUEData
import java.io.File
import java.io.IOException

/**
 * The last data, as a JSON file in the app's files.
 */
class LocalDataSource(context: Context) {
    private val file = File(context.filesDir, "cue_data.json")
    private val gson = Gson()

    fun load(): CUEData? = try {
        if (file.exists()) file.reader().use { gson.fromJson(it, CUEData::class.java) } else null
    } catch (e: IOException) {
        Log.w(TAG, "Failed to read the data", e)
        null
    } catch (e: JsonParseException) {
        Log.w(TAG, "Unreadable data", e)
        null
    }

    fun save(data: CUEData) {
        try {
            file.writeText(gson.toJson(data))
        } catch (e: IOException) {
            Log.w(TAG, "Failed to keep the data", e)
        }
    }

    private companion object {
        const val TAG = "LocalDataSource"
    }
}
