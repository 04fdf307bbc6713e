/*
 * The single activity: screens go into its container through PresentationController, and bus
 * events become UI. It hands itself to the controller before the first screen is shown and listens
 * on the bus from creation to destruction; EventBus picks the handleEvent overload by the event's
 * class.
 */
package com.ralvirex.premiumapp3

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import appevents.ConfirmDialog
import appevents.ErrorMessage
import appevents.ToolbarVisibility
import com.mobitexi.BoroCars.R
import com.ralvirex.premiumapp3.events.EVENT_PROGRESS_VIEW
import com.ralvirex.premiumapp3.events.EVENT_SET_ACTION_BAR_TITLE
import com.ralvirex.premiumapp3.services.PresentationController
import com.ralvirex.premiumapp3.ui.dialogs.CustomMessageDialogFragment
import com.ralvirex.premiumapp3.ui.fragments.registration.AddJudoCardFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/** Hosts the screens, starting with the add-card screen, and shows what they ask for. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must come before show, which commits through PresentationController.activity.
        PresentationController.activity = this
        EventBus.getDefault().register(this)
        // After recreation the fragment manager restores the screens itself, so only a fresh start
        // adds the add-card screen, with the intent's flag extras as its arguments.
        if (savedInstanceState == null) {
            val screen = AddJudoCardFragment()
            screen.arguments = intent.extras
            PresentationController.show(screen)
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onNavigateUp(): Boolean {
        PresentationController.popBackStack()
        return true
    }

    @Subscribe
    fun handleEvent(event: ErrorMessage) {
        AlertDialog.Builder(this)
            .setTitle(event.title)
            .setMessage(event.message)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /**
     * The fragment keeps the event, so its positive button can run onConfirm.
     */
    @Subscribe
    fun handleEvent(event: ConfirmDialog) = CustomMessageDialogFragment(event).show(fragmentManager, null)

    @Subscribe
    fun handleEvent(event: EVENT_PROGRESS_VIEW) {
        // Any status but PROGRESS_WAITING_SHOW takes the overlay out of layout.
        val show = event.status == EVENT_PROGRESS_VIEW.Status.PROGRESS_WAITING_SHOW
        requireViewById<View>(R.id.progress_view).visibility = if (show) View.VISIBLE else View.GONE
    }

    @Subscribe
    fun handleEvent(event: EVENT_SET_ACTION_BAR_TITLE) {
        // Only BACK shows the up arrow, whose taps reach onNavigateUp.
        val back = event.navigationMode == EVENT_SET_ACTION_BAR_TITLE.NavigationMode.BACK
        actionBar?.setDisplayHomeAsUpEnabled(back)
    }

    @Subscribe
    fun handleEvent(event: ToolbarVisibility) {
        if (event.visible) actionBar?.show() else actionBar?.hide()
    }
}
