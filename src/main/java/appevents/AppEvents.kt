/*
 * Events of the card and screen flow, each posted to the default EventBus by its own init block,
 * so building one is the whole act of sending and callers keep no reference. Subscribers with a
 * plain @Subscribe, as in MainActivity, run on the posting thread before the constructor returns.
 */
package appevents

import com.judopay.judokit.android.api.model.response.Receipt
import com.ralvirex.premiumapp3.ApplicationInstance
import com.ralvirex.premiumapp3.ui.dialogs.CustomMessageDialogFragment
import org.greenrobot.eventbus.EventBus

// Each event posts itself on the bus once its fields are set.
private fun Any.post() = EventBus.getDefault().post(this)

class CardAddCancelled { init { post() } }

class CardAddFailed(val error: String?) { init { post() } }

class CardSettingsChanged { init { post() } }

class CardVerificationRequired(val paymentMethodId: Long?, val cardVerificationModel: Receipt) {
    init { post() }
}

class ConfirmDialog(
    val title: String,
    val message: String,
    val positiveButton: String,
    val negativeButton: String,
    val style: CustomMessageDialogFragment.DialogStyle,
    val theme: CustomMessageDialogFragment.DialogTheme,
    val onConfirm: () -> Unit
) {
    init { post() }
}

class ContinueRequested { init { post() } }

class ErrorMessage(val title: String, val message: String) {
    /**
     * Resolves both string resources through ApplicationInstance.context, so it throws before that
     * context is set; init still posts just once, after delegation.
     */
    constructor(title: Int, message: Int) : this(
        ApplicationInstance.context.getString(title),
        ApplicationInstance.context.getString(message)
    )

    init { post() }
}

class HideProgress { init { post() } }

class PaymentError { init { post() } }

class PopBackStackRequest(val popBack: Boolean) { init { post() } }

class SubmitInProgress(val inProgress: Boolean) { init { post() } }

class ToolbarVisibility(val visible: Boolean) { init { post() } }
