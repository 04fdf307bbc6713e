/*
 * Bus events for the activity's progress overlay and up arrow; like the appevents classes, each
 * posts itself when built.
 */
package com.ralvirex.premiumapp3.events

import org.greenrobot.eventbus.EventBus

class EVENT_PROGRESS_VIEW(val status: Status) {
    enum class Status { PROGRESS_WAITING_SHOW, PROGRESS_WAITING_DISMISS }

    init { EventBus.getDefault().post(this) }
}

class EVENT_SET_ACTION_BAR_TITLE(val navigationMode: NavigationMode) {
    enum class NavigationMode { NONE, BACK }

    init { EventBus.getDefault().post(this) }
}
