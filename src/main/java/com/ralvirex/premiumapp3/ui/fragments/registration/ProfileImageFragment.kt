/*
 * Registration screen that only inflates its layout; show() puts it in the activity's container,
 * onto the back stack when a screen was already there.
 */
package com.ralvirex.premiumapp3.ui.fragments.registration

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.mobitexi.BoroCars.R
import com.ralvirex.premiumapp3.services.PresentationController

/** The registration step after the card: the user's profile image. */
class ProfileImageFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_profile_image, container, false)

    companion object {
        // Needs PresentationController.activity, which MainActivity.onCreate sets.
        fun show() = PresentationController.show(ProfileImageFragment())
    }
}
