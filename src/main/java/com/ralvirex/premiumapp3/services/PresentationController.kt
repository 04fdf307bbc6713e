package com.ralvirex.premiumapp3.services

import android.app.Activity
import android.app.Fragment
import com.mobitexi.BoroCars.R

/** Shows the screens of the current activity. */
object PresentationController {
    /**
     * Set by MainActivity.onCreate. Any call before then throws.
     */
    lateinit var activity: Activity

    fun show(fragment: Fragment) {
        val fragmentManager = activity.fragmentManager
        val transaction = fragmentManager.beginTransaction().replace(R.id.container, fragment)
        // The first screen stays off the back stack, so going back from it closes the activity
        // instead of leaving an empty container.
        if (fragmentManager.findFragmentById(R.id.container) != null) transaction.addToBackStack(null)
        transaction.commit()
    }

    /** Goes back a screen; at the first screen the activity closes. */
    fun popBackStack() {
        if (activity.fragmentManager.backStackEntryCount > 0) activity.fragmentManager.popBackStack()
        else activity.finish()
    }
}
