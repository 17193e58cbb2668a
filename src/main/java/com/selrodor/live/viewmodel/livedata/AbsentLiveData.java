package com.selrodor.live.viewmodel.livedata;

import androidx.lifecycle.LiveData;

/**
 * A LiveData that never emits.
 */
public final class AbsentLiveData<T> extends LiveData<T> {
}
