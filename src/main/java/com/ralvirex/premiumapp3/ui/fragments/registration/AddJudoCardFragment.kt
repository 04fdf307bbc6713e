/*
 * Builds the add-card form and links it both ways to AddJudoCardViewModel: every edit goes into
 * the model, and the model's LiveData sets field errors, the submit button, the AVS fields, the
 * spinner, the keyboard and the title. Because android.app.Fragment is no LifecycleOwner, the
 * fragment forwards its callbacks to its own LifecycleRegistry, which scopes the observers and
 * tells the view model when to join and leave the bus.
 */
package com.ralvirex.premiumapp3.ui.fragments.registration

import android.app.Fragment
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Lifecycle.Event.*
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import appevents.CardAddCancelled
import com.mobitexi.BoroCars.R
import com.ralvirex.premiumapp3.services.wallets.JudoPayController
import com.ralvirex.premiumapp3.viewmodels.registration.AddJudoCardViewModel
import com.ralvirex.premiumapp3.viewmodels.registration.AddJudoCardViewModel.CardDetail

/** The add-card screen: its fields feed the view model, which decides what it shows. */
class AddJudoCardFragment : Fragment(), LifecycleOwner {
    /**
     * LiveData observed with this owner delivers only while the registry is at least STARTED and
     * drops its observers at ON_DESTROY.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    val viewModel = AddJudoCardViewModel()

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments go in before the view model hears ON_CREATE; a screen opened without any gets
        // an empty Bundle, not null.
        viewModel.setArguments(arguments ?: Bundle())
        lifecycleRegistry.addObserver(viewModel)
        // BaseViewModel's onCreate, reached through this event, registers the view model on the
        // bus.
        lifecycleRegistry.handleLifecycleEvent(ON_CREATE)
        // Observed once per screen, not per view, so that a view made anew runs no check again.
        viewModel.cardVerification.observe(this) { JudoPayController.verify(it, viewModel) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_add_judo_card, container, false)
        // One pass per fieldIds entry; each id must exist in the layout, or requireViewById
        // throws.
        for ((detail, id) in fieldIds) {
            val field = view.requireViewById<EditText>(id)
            field.addTextChangedListener(object : TextWatcher {
                // setText counts as an edit too, so text typed by the tests reaches the model at
                // once.
                override fun afterTextChanged(text: Editable) =
                    viewModel.setDetailValue(detail, text.toString(), true)

                override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {}
            })
            // getValue throws for a detail with no state LiveData; an Error state shows the shared
            // invalid-entry text.
            viewModel.stateByDetail.getValue(detail).observe(this) {
                field.error =
                    if (it == AddJudoCardViewModel.State.Error) getString(R.string.invalid_entry) else null
            }
        }
        val submit = view.requireViewById<View>(R.id.submit)
        submit.setOnClickListener { viewModel.submitCard(false, null) }
        viewModel.submitEnabled.observe(this) { submit.isEnabled = it }
        // Cancel only posts CardAddCancelled; its subscriber decides where each flow goes.
        view.requireViewById<View>(R.id.cancel).setOnClickListener { CardAddCancelled() }
        viewModel.avsEnabledLive.observe(this) { avsEnabled ->
            for (id in listOf(R.id.postcode, R.id.country)) {
                view.requireViewById<View>(id).visibility = if (avsEnabled) View.VISIBLE else View.GONE
            }
        }
        // The screen's own spinner, separate from the activity's progress_view.
        val progress = view.requireViewById<View>(R.id.progress)
        viewModel.progressVisible.observe(this) {
            progress.visibility = if (it) View.VISIBLE else View.GONE
        }
        viewModel.hideKeyboardEvent.observe(this) {
            activity.getSystemService(InputMethodManager::class.java)
                ?.hideSoftInputFromWindow(view.windowToken, 0)
        }
        viewModel.title.observe(this) { activity.title = it }
        return view
    }

    /**
     * Events reach the registry after super on the way up and before super on the way down, so
     * observers never see the screen more active than it is.
     */
    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(ON_DESTROY)
        super.onDestroy()
    }

    companion object {
        /**
         * mapOf keeps insertion order, so fields are wired in the order listed.
         */
        private val fieldIds = mapOf(
            CardDetail.CardNumber to R.id.card_number,
            CardDetail.ExpiryDate to R.id.expiry_date,
            CardDetail.StartDate to R.id.start_date,
            CardDetail.Issue to R.id.issue,
            CardDetail.Cvv to R.id.cvv,
            CardDetail.Postcode to R.id.postcode,
            CardDetail.Country to R.id.country
        )
    }
}
