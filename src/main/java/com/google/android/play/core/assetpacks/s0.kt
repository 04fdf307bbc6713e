package com.google.android.play.core.assetpacks

import androidx.lifecycle.MutableLiveData

/** LiveData helpers of the view models. */
object s0 {
    /** Sets the value. */
    fun <T> W(liveData: MutableLiveData<T>, value: T) {
        liveData.value = value
    }

    /** Fires a one-off event. */
    fun V(event: MutableLiveData<Unit>) {
        event.value = Unit
    }
}
