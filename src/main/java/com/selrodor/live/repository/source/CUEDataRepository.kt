package com.selrodor.live.repository.source

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selrodor.live.model.CUEData
import com.selrodor.live.repository.config.ApiKeyProvider
import com.selrodor.live.utils.AppExecutors

/**
 * The client's data: fetched from the data server, kept in memory and on disk. Work runs off the
 * main thread; each call answers with a LiveData that gets the data once it is there.
 */
class CUEDataRepository @JvmOverloads constructor(
    context: Context,
    private val remote: RemoteDataSource = RemoteDataSource(context),
    private val local: LocalDataSource = LocalDataSource(context),
    private val cache: CacheDataSource = CacheDataSource(context)
) {
    private val executor = AppExecutors.getInstance().diskIO()

    /**
     * The kept data: memory, else disk; nothing when none is kept.
     */
    fun get(): LiveData<CUEData> {
        val result = MutableLiveData<CUEData>()
        executor.execute { kept()?.let { result.postValue(it) } }
        return result
    }

    /**
     * Fetches the data for the key and keeps it; when the fetch fails, the kept data.
     */
    @JvmOverloads
    fun refresh(apiKey: String? = ApiKeyProvider.getApiKey()): LiveData<CUEData> {
        val result = MutableLiveData<CUEData>()
        executor.execute {
            val fresh = remote.fetch(apiKey)
            if (fresh != null) {
                cache.data = fresh
                local.save(fresh)
            }
            (fresh ?: kept())?.let { result.postValue(it) }
        }
        return result
    }

    fun fetchCueData(apiKey: String?): LiveData<CUEData> = refresh(apiKey)

    private fun kept(): CUEData? = cache.data ?: local.load()?.also { cache.data = it }
}
