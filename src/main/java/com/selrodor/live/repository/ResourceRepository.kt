package com.selrodor.live.repository

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selrodor.live.model.CUEData
import java.io.File

// SKELETON: behaviour to be written (data issue)
class ResourceRepository(application: Application) {
    class Result(val url: String, val file: File?, val error: Throwable?)

    fun prefetch(url: String): LiveData<Result> = MutableLiveData()

    fun prefetchResources(data: CUEData) {}
}
