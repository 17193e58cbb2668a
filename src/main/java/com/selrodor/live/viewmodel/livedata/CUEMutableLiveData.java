/*
 * A MutableLiveData subtype that declares nothing of its own.
 */
package com.selrodor.live.viewmodel.livedata;

import androidx.lifecycle.MutableLiveData;

public class CUEMutableLiveData<T> extends MutableLiveData<T> {
}
