/*
 * Gives a screen's view model its arguments and a keyboard-hide event, and ties its EventBus
 * registration to the lifecycle it observes.
 */
package com.ralvirex.premiumapp3.viewmodels

import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import org.greenrobot.eventbus.EventBus

/** A screen's view model: it hears the bus while its screen exists. */
abstract class BaseViewModel : ViewModel(), DefaultLifecycleObserver {
    /**
     * Empty until setArguments; never null.
     */
    private var arguments = Bundle()
    val hideKeyboardEvent = MutableLiveData<Unit>()

    fun getArguments(): Bundle = arguments

    fun setArguments(arguments: Bundle) {
        this.arguments = arguments
    }

    override fun onCreate(owner: LifecycleOwner) = EventBus.getDefault().register(this)

    override fun onDestroy(owner: LifecycleOwner) = EventBus.getDefault().unregister(this)
}
