package com.ralvirex.premiumapp3.utils

import androidx.lifecycle.MutableLiveData

// LiveData helpers of the view models.

/** Sets the value. */
fun <T> setValue(liveData: MutableLiveData<T>, value: T) {
    // Must run on the main thread; LiveData.setValue throws otherwise.
    liveData.value = value
}

/** Fires a one-off event. */
fun fire(event: MutableLiveData<Unit>) {
    event.value = Unit
}
