package com.selrodor.live.repository.source

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selrodor.live.model.CUEData
import com.selrodor.live.repository.config.ApiKeyProvider

// SKELETON: behaviour to be written (data issue)
class CUEDataRepository @JvmOverloads constructor(
    context: Context,
    private val remote: RemoteDataSource = RemoteDataSource(context),
    private val local: LocalDataSource = LocalDataSource(context),
    private val cache: CacheDataSource = CacheDataSource(context)
) {
    fun get(): LiveData<CUEData> = MutableLiveData()

    @JvmOverloads
    fun refresh(apiKey: String? = ApiKeyProvider.getApiKey()): LiveData<CUEData> = MutableLiveData()

    fun fetchCueData(apiKey: String?): LiveData<CUEData> = refresh(apiKey)
}
