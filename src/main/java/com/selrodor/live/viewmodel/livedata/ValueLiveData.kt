/*
 * A Kotlin MutableLiveData subclass that adds no members.
 */
package com.selrodor.live.viewmodel.livedata

import androidx.lifecycle.MutableLiveData

class ValueLiveData<T> : MutableLiveData<T>()
