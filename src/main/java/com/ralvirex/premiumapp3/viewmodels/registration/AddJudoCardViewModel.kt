/*
 * Runs the add-card screen: it gathers the typed card fields, decides when submit is enabled,
 * validates every field on submit and hands the card to JudoPayController. UI calls to
 * setDetailValue fill detailValues and recompute submitEnabled. submitCard marks each field Clear
 * or Error, then calls sendPayment, directly or from a disclaimer dialog. Replies come back as
 * event-bus events. CardVerificationRequired stores paymentMethodId and sets awaitingVerification,
 * and onStateChanged reads both to start the payment once the verification flow reports Authorize.
 * onResume builds the shared Judo instance if none exists and refreshes the title, AVS and
 * travel-program LiveData.
 */
package com.ralvirex.premiumapp3.viewmodels.registration

import android.graphics.drawable.Drawable
import android.text.InputFilter
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import org.greenrobot.eventbus.Subscribe
import com.ralvirex.premiumapp3.ApplicationInstance
import com.ralvirex.premiumapp3.events.EVENT_PROGRESS_VIEW
import com.ralvirex.premiumapp3.events.EVENT_SET_ACTION_BAR_TITLE
import com.ralvirex.premiumapp3.feed.GetPaymentMethods
import com.ralvirex.premiumapp3.feeddata.GetPaymentMethodsContent
import com.ralvirex.premiumapp3.services.BookingController
import com.ralvirex.premiumapp3.services.PaymentFeatures
import com.ralvirex.premiumapp3.services.PaymentSettings
import com.ralvirex.premiumapp3.services.PresentationController
import com.ralvirex.premiumapp3.services.wallets.JudoPayController
import com.ralvirex.premiumapp3.services.wallets.WalletController
import com.ralvirex.premiumapp3.ui.dialogs.CustomMessageDialogFragment
import com.ralvirex.premiumapp3.ui.fragments.registration.ProfileImageFragment
import com.ralvirex.premiumapp3.utils.PaymentUtility
import com.ralvirex.premiumapp3.utils.fire
import com.ralvirex.premiumapp3.utils.setValue
import com.ralvirex.premiumapp3.viewmodels.BaseViewModel
import com.judopay.judokit.android.Judo
import com.judopay.judokit.android.api.model.BasicAuthorization
import com.judopay.judokit.android.api.model.response.toCardVerificationModel
import com.judopay.judokit.android.model.Amount
import com.judopay.judokit.android.model.CardVerificationModel
import com.judopay.judokit.android.model.Currency
import com.judopay.judokit.android.model.PaymentWidgetType
import com.mobitexi.BoroCars.R
import appevents.CardAddCancelled
import appevents.CardAddFailed
import appevents.CardSettingsChanged
import appevents.CardVerificationRequired
import appevents.ConfirmDialog
import appevents.ContinueRequested
import appevents.ErrorMessage
import appevents.HideProgress
import appevents.PaymentError
import appevents.PopBackStackRequest
import appevents.SubmitInProgress
import appevents.ToolbarVisibility
import cardpayment.PaymentListener
import cardpayment.PaymentState
import java.util.Calendar
import java.util.EnumSet

class AddJudoCardViewModel : BaseViewModel(), PaymentListener {
    /**
     * Visual state of one input field. submitCard sets Clear or Error, and setDetailValue sets
     * Focus when an edit should clear an earlier error.
     */
    enum class State {
        Clear,
        Error,
        Focus
    }

    /**
     * Keys shared by stateByDetail and detailValues, so both maps describe the same set of fields.
     */
    enum class CardDetail {
        CardNumber,
        ExpiryDate,
        StartDate,
        Issue,
        Cvv,
        Postcode,
        Country
    }

    data class CardStyle(
        val showOptional: Boolean,
        val drawable: Drawable?,
        val cvvLength: Int?,
        val hint: String
    )

    data class PostCodeSetup(
        val hint: String,
        val inputType: Int,
        val filters: Array<InputFilter>
    )

    /**
     * Built from every CardDetail value, so each detail has its own LiveData and the lookup in
     * setDetailState finds an entry for all of them.
     */
    val stateByDetail = CardDetail.values().associateWith { MutableLiveData<State>() }
    val progressVisible = MutableLiveData<Boolean>()
    /**
     * True from CardVerificationRequired until the verification flow reports Authorize.
     */
    val verificationPending = MutableLiveData<Boolean>()
    /**
     * Holds the verification model converted from the CardVerificationRequired event for the UI to
     * act on.
     */
    val cardVerification = MutableLiveData<CardVerificationModel>()
    val paymentError = MutableLiveData<Boolean>()
    /**
     * True only when AVS is enabled in the translated settings and PaymentSettings.avsSupported is
     * also true. It is recomputed on resume and on CardSettingsChanged.
     */
    val saveCardAllowed = MutableLiveData<Boolean>()
    val cardStyle = MutableLiveData<CardStyle>()
    val submitEnabled = MutableLiveData<Boolean>()
    val title = MutableLiveData<String>()
    val isRegistering = MutableLiveData<Boolean>()
    val avsEnabledLive = MutableLiveData<Boolean>()
    /**
     * The first value tells whether the screen was opened from the booking travel-program flow.
     * The second holds the wallet's travel-account payment methods.
     */
    val travelPrograms = MutableLiveData<Pair<Boolean, List<GetPaymentMethodsContent>>>()
    val maestroSelected = MutableLiveData<Boolean>()
    val postCodeSetup = MutableLiveData<PostCodeSetup>()

    /**
     * Read once when the view model is created and not refreshed afterwards.
     */
    var maxCardLength: Int = PaymentSettings.getMaxCardLength()
    /**
     * When null, the submit button does not wait for a CVV, and submitCard accepts any non-empty
     * CVV. When set, submitCard requires exactly that many digits.
     */
    var cvvLength: Int? = null

    /**
     * Latest text per field, written only by setDetailValue. A field never edited is read as an
     * empty string everywhere.
     */
    val detailValues = LinkedHashMap<CardDetail, String>()
    /**
     * Set from outside this class. It is checked for MAESTRO, which adds the start-date and issue
     * fields, and for INVALID or UNSUPPORTED, which fail the card number.
     */
    var cardTypes: EnumSet<PaymentUtility.CreditCardTypes> =
        EnumSet.noneOf(PaymentUtility.CreditCardTypes::class.java)

    /**
     * Set by CardVerificationRequired and cleared in onPause. While it is false, onStateChanged
     * ignores every state.
     */
    private var awaitingVerification: Boolean = false
    /**
     * Read once at construction. When true, a postcode is required and the postcode and country
     * are passed to addCard.
     */
    val judoAvsEnabled: Boolean = PaymentSettings.settings.getTranslatedSettings().judoAVSEnabled

    /**
     * Stored from CardVerificationRequired so the later Authorize state can pass it to
     * JudoPayController.startPayment.
     */
    private var paymentMethodId: Long? = null

    /*Logic*/

    fun setDetailState(detail: CardDetail, state: State) {
        stateByDetail[detail]?.let { setValue(it, state) }
    }

    /**
     * Authorize hides both progress indicators for verification, shows the global waiting view and
     * starts the payment with the token and the stored paymentMethodId. Idle hides progress,
     * Processing shows it, and every other state is ignored.
     */
    override fun onStateChanged(event: PaymentState?) {
        // Progress changes from the verification flow only matter while a card verification is pending
        when {
            awaitingVerification ->
                when (event) {
                    is PaymentState.Authorize -> {
                        setValue(progressVisible, false)
                        setValue(verificationPending, false)
                        EVENT_PROGRESS_VIEW(EVENT_PROGRESS_VIEW.Status.PROGRESS_WAITING_SHOW)
                        JudoPayController.startPayment(
                            event.judoId,
                            event.cardToken,
                            paymentMethodId
                        )
                    }
                    is PaymentState.Idle -> {
                        setValue(progressVisible, false)
                        EVENT_PROGRESS_VIEW(EVENT_PROGRESS_VIEW.Status.PROGRESS_WAITING_DISMISS)
                    }
                    is PaymentState.Processing -> {
                        setValue(progressVisible, true)
                        EVENT_PROGRESS_VIEW(EVENT_PROGRESS_VIEW.Status.PROGRESS_WAITING_SHOW)
                    }
                    else -> {}
                }
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        // Clears the flag so that verification states arriving after the screen leaves the
        // foreground start no payment.
        awaitingVerification = false
    }

    @Subscribe
    fun handleEvent(event: PopBackStackRequest) {
        // Dismisses the global waiting view before popping so that it does not stay over the
        // previous screen.
        if (event.popBack) {
            EVENT_PROGRESS_VIEW(EVENT_PROGRESS_VIEW.Status.PROGRESS_WAITING_DISMISS)
            PresentationController.popBackStack()
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // The Judo instance is built only while card payment is available and none exists yet, so
        // later resumes reuse it. The `!!` throws if no currency is configured, and
        // Currency.valueOf throws if the code names no enum constant.
        if (PaymentFeatures.isCardPaymentAvailable() && JudoPayController.judo == null) {
            val provider = PaymentSettings.getCreditCardProvider()
            if (provider == PaymentUtility.CreditCardProvider.JudoPay) {
                val judoId = PaymentSettings.getJudoId()
                val amount = Amount.Builder().setAmount(PaymentSettings.getJudoAmount())
                    .setCurrency(
                        Currency.valueOf(
                            PaymentSettings.settings.getTranslatedSettings().creditCardCurrency!!
                        )
                    )
                    .build()
                val reference =
                    JudoPayController.createReference(null, null)
                val authorization: BasicAuthorization =
                    JudoPayController.createAuthorization()
                JudoPayController.judo =
                    Judo.Builder(
                        PaymentWidgetType.CARD_PAYMENT
                    )
                        .setIsSandboxed(
                            isSandboxed = PaymentSettings.isJudoSandboxed()
                        )
                        .setJudoId(judoId)
                        .setAmount(amount)
                        .setReference(reference)
                        .setAuthorization(authorization)
                        .build()
            }
        }

        // Order decides priority: the travel-program flag wins over card updating, which wins over
        // the plain add title.
        val title = when {
            getArguments().getBoolean("IS_TRAVEL_PROGRAM_FROM_BOOKING") ->
                ApplicationInstance.context.getString(
                    R.string.add_card_travel_program,
                    BookingController.getTravelProgram(false).description
                )
            WalletController.isUpdatingCard ->
                ApplicationInstance.context.getString(R.string.update_card_title)
            else -> ApplicationInstance.context.getString(R.string.add_card_title)
        }

        setValue(this.title, title)

        setValue(this.saveCardAllowed, judoAvsEnabled && PaymentSettings.avsSupported)

        // Recomputed on resume so the button matches any values already held in detailValues.
        updateSubmitEnabled()
        setValue(this.isRegistering, isRegistering())
        setValue(avsEnabledLive, judoAvsEnabled)
        setValue(
            this.travelPrograms,
            Pair(
                getArguments().getBoolean("IS_TRAVEL_PROGRAM_FROM_BOOKING"),
                getTravelAccounts()
            )
        )
        // During registration the action bar gets no back navigation. Otherwise it shows back.
        if (isRegistering()) {
            EVENT_SET_ACTION_BAR_TITLE(navigationMode = EVENT_SET_ACTION_BAR_TITLE.NavigationMode.NONE)
        } else {
            EVENT_SET_ACTION_BAR_TITLE(navigationMode = EVENT_SET_ACTION_BAR_TITLE.NavigationMode.BACK)
        }
        ToolbarVisibility(false)
    }

    /**
     * Registration continues to the profile image screen. If a card is required, the waiting view
     * is shown while payment methods are refetched with UPDATE_CARDS. In every other case the
     * screen is popped.
     */
    fun navigateAfterCardAdded() {
        when (getArguments().getBoolean("IS_REGISTERING")) {
            true -> {
                ProfileImageFragment.show()
            }
            else -> {
                when {
                    getArguments().getBoolean("IS_CARD_REQUIRED") -> {
                        EVENT_PROGRESS_VIEW(EVENT_PROGRESS_VIEW.Status.PROGRESS_WAITING_SHOW)
                        WalletController.fetchPaymentMethods(
                            GetPaymentMethods.Type.UPDATE_CARDS
                        )
                    }
                    else -> {
                        PresentationController.popBackStack()
                    }
                }
            }
        }
    }

    /**
     * Checks only that the required fields are present, not their format. Format is left to
     * submitCard. If judoAvsEnabled is true but avsSupported is false, the AVS clause is false, so
     * submit stays disabled whatever is typed. A Maestro card also needs issue and start date.
     */
    private fun updateSubmitEnabled() {
        val cardNumber = detailValues[CardDetail.CardNumber].orEmpty()
        val expiry = detailValues[CardDetail.ExpiryDate].orEmpty()
        val issue = detailValues[CardDetail.Issue].orEmpty()
        val startDate = detailValues[CardDetail.StartDate].orEmpty()
        val cvv = detailValues[CardDetail.Cvv].orEmpty()
        val postcode = detailValues[CardDetail.Postcode].orEmpty()
        setValue(
            submitEnabled,
            cardNumber.isNotEmpty() && expiry.isNotEmpty() &&
            (cvvLength == null || cvv.isNotEmpty()) &&
            (!judoAvsEnabled ||
             (PaymentSettings.avsSupported && postcode.isNotEmpty())
            ) &&
            (!isMaestroSelected() ||
             (issue.isNotEmpty() && startDate.isNotEmpty())
            )
        )
    }

    fun getTravelAccounts(): List<GetPaymentMethodsContent> {
        // A null list from the wallet gives an empty result rather than failing.
        val paymentMethods = WalletController.getPaymentMethods() ?: return ArrayList()
        return paymentMethods.filter { it.isTravelAccount }
    }

    /*Helpers*/
    fun isRegistering(): Boolean {
        return getArguments().getBoolean("IS_REGISTERING")

    }

    fun isMaestroSelected(): Boolean {
        return this.cardTypes.contains(PaymentUtility.CreditCardTypes.MAESTRO)
    }

    /**
     * Stores the text, announces SubmitInProgress(true) and recomputes submitEnabled on every
     * keystroke-level update.
     */
    fun setDetailValue(detail: CardDetail, value: String, clearsError: Boolean) {
        if (clearsError) {
            setDetailState(detail, State.Focus)
        }
        detailValues[detail] = value
        SubmitInProgress(true)
        updateSubmitEnabled()
    }

    fun submitCard(createOption: Boolean, travelAccount: GetPaymentMethodsContent?) {
        val cardNumber = detailValues[CardDetail.CardNumber].orEmpty()
        val expiry = detailValues[CardDetail.ExpiryDate].orEmpty()
        val startDate = detailValues[CardDetail.StartDate].orEmpty()
        val issueNumber = detailValues[CardDetail.Issue].orEmpty()
        val cvv = detailValues[CardDetail.Cvv].orEmpty()
        val postcode = detailValues[CardDetail.Postcode].orEmpty()
        val country = detailValues[CardDetail.Country].orEmpty()

        fire(hideKeyboardEvent)
        // Length counts every character, spaces included, so the card number passes with at least
        // five characters and a card type that is neither INVALID nor UNSUPPORTED.
        val cardNumberValid = cardNumber.length >= 5 &&
            !cardTypes.contains(PaymentUtility.CreditCardTypes.INVALID) &&
            !cardTypes.contains(PaymentUtility.CreditCardTypes.UNSUPPORTED)
        setDetailState(
            CardDetail.CardNumber,
            when {
                !cardNumberValid -> State.Error
                else -> State.Clear
            }
        )
        val expiryValid = isExpiryValid(expiry, true)
        setDetailState(
            CardDetail.ExpiryDate,
            if (expiryValid)
                State.Clear
            else
                State.Error
        )

        // Each flag below folds in the one before it. After the last step, validToIssue is true only
        // if the card number, expiry, CVV, start date and issue number all passed. Every field
        // still gets its own state set, so all bad fields are marked together.
        val cardAndExpiryValid = expiryValid && cardNumberValid
        // With cvvLength 3, "123" passes, "12a" fails the digit check and "1234" fails the length
        // check. An empty CVV always fails.
        val cvvOK = cvv.length > 0 && (cvvLength == null || (cvv.length == cvvLength && cvv.all { ch -> ch.isDigit() }))
        setDetailState(CardDetail.Cvv, if (cvvOK) State.Clear else State.Error)

        val validToCvv = cardAndExpiryValid && cvvOK

        // Only Maestro cards check the start date, and the start date uses the not-in-the-future
        // rule.
        val startValid = !isMaestroSelected() || isExpiryValid(startDate, false)
        setDetailState(CardDetail.StartDate, if (startValid) State.Clear else State.Error)

        val validToStartDate = validToCvv && startValid

        val issueOK = !isMaestroSelected() || issueNumber.length > 0
        setDetailState(CardDetail.Issue, if (issueOK) State.Clear else State.Error)

        val validToIssue = validToStartDate && issueOK

        // Only presence is checked here. Unlike updateSubmitEnabled, this check does not look at
        // avsSupported.
        val postcodeOK = !judoAvsEnabled || postcode.length > 0
        setDetailState(CardDetail.Postcode, if (postcodeOK) State.Clear else State.Error)

        // Every field state is already set, so all bad fields are marked before the single error
        // message and early return.
        if (!(validToIssue && postcodeOK)) {
            ErrorMessage(
                R.string.error_add_card,
                R.string.error_correct_and_try_again
            )
            return
        }

        // Reached only when every field check passed.
        SubmitInProgress(false)

        // *************************************************************************************
        // Continue through a confirmation dialog if set to do so in the system configuration

        val travel: GetPaymentMethodsContent? =
            if(createOption) (travelAccount ?: getTravelAccounts().firstOrNull()) else null

        // When createOption is true, travel is the given account or else the first travel account,
        // and null if there are none.
        val disclaimerMessage = PaymentSettings.getCardDisclaimer()
        // A null or empty disclaimer sends at once. Otherwise sendPayment runs only from the
        // dialog's onConfirm.
        if(disclaimerMessage.isNullOrEmpty()) {
            sendPayment(cardNumber, expiry, startDate, issueNumber, cvv, postcode,
                country, travel)
        } else {
            // The lambda captures the local values read at submit, so edits made while the dialog
            // is open do not change what is sent.
            ConfirmDialog(
                ApplicationInstance.context.getString(R.string.credit_card_disclaimer_title),
                PaymentSettings.getCardDisclaimer()!!,
                ApplicationInstance.context.getString(R.string.ok),
                ApplicationInstance.context.getString(R.string.cancel),
                CustomMessageDialogFragment.DialogStyle.TWO_BUTTON,
                CustomMessageDialogFragment.DialogTheme.BLUE,
                onConfirm = {
                    sendPayment(cardNumber, expiry, startDate, issueNumber, cvv, postcode,
                                country, travel)
                })
        }
    }

    fun sendPayment(cardNumber: String, expiry: String, startDate: String, issueNumber: String,
        cvv: String, postcode: String, country: String?, travelAccount: GetPaymentMethodsContent?)
    {
        // An explicit travel account wins, then the booking's travel-program method. Otherwise no
        // payment method id is sent.
        val paymentMethodID = when {
            travelAccount != null ->
                travelAccount.paymentMethodId
            getArguments().getBoolean("IS_TRAVEL_PROGRAM_FROM_BOOKING") ->
                BookingController.getTravelProgramPaymentMethodId()
            else -> null
        }

        EVENT_PROGRESS_VIEW(EVENT_PROGRESS_VIEW.Status.PROGRESS_WAITING_SHOW)
        // Non-digits are stripped from the card number, so "4111 1111" becomes "41111111". Start
        // date and issue go only for Maestro. Postcode and country become empty strings when AVS
        // is off.
        JudoPayController.addCard(
            cardNumber.filter { it.isDigit() },
            cvv,
            expiry,
            if (isMaestroSelected()) startDate else null,
            if (isMaestroSelected()) issueNumber else null,
            if (judoAvsEnabled) postcode else "",
            if (judoAvsEnabled && country != null) country else "",
            paymentMethodID
        )
    }

    /**
     * Accepts only "MM/YY". The year is placed in the current century: in a year ending 40,
     * "05/47" gives expiryYear 47 years past the century start, that is seven years ahead.
     */
    fun isExpiryValid(string: String, isCardExpiry: Boolean): Boolean {
        // Regex.matches needs the whole string to fit the pattern, so anything other than exactly
        // five characters in MM/YY form fails here.
        if (string.length < 5 || !expiryDatePattern.matches(string))
            return false
        val digits = string.filter(Char::isDigit)
        if (digits.length < 4)
            return false
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        // The century start is the current year with its last two digits zeroed.
        val century = year - year % 100
        val expirySuffix = digits.substring(2).toInt()
        val expiryYear = expirySuffix + century
        val expiryMonth = digits.substring(0, 2).toInt()
        // A card expiry must not be in the past. A start date (isCardExpiry false) must not be in
        // the future. The month comparison only matters when the year equals the current year.
        // Calendar.MONTH counts from 0, so the current month is month + 1.
        return expiryMonth in 1..12 &&
               (!isCardExpiry || expiryYear >= year && ((expiryYear != year) || expiryMonth > month)) &&
               (isCardExpiry || expiryYear <= year && ((expiryYear != year) || expiryMonth <= month + 1))
    }

    /*Events and action handlers*/

    @Subscribe
    fun handleEvent(event: CardVerificationRequired) {
        // Flags the pending verification before publishing the model, so states from the flow it
        // starts are already accepted by onStateChanged.
        paymentMethodId = event.paymentMethodId
        awaitingVerification = true
        setValue(verificationPending, true)
        setValue(progressVisible, false)
        setValue(
            cardVerification,
            event.cardVerificationModel.toCardVerificationModel()
        )
    }

    @Subscribe
    fun handleEvent(event: CardAddFailed) {
        fire(hideKeyboardEvent)
        setValue(progressVisible, false)
        EVENT_PROGRESS_VIEW(EVENT_PROGRESS_VIEW.Status.PROGRESS_WAITING_DISMISS)
        if (event.error.isNullOrBlank()) {
            ErrorMessage(
                R.string.custom_credit_card_failed_to_add,
                R.string.error_check_and_try_again
            )
        } else {
            ErrorMessage(
                event.error,
                ApplicationInstance.context.getString(R.string.error_check_and_try_again)
            )
        }
    }

    @Subscribe
    fun handleEvent(event: CardAddCancelled) {
        EVENT_PROGRESS_VIEW(EVENT_PROGRESS_VIEW.Status.PROGRESS_WAITING_DISMISS)
        val travelCardsOnlyFlow =
            getArguments().getBoolean("IS_TRAVEL_PROGRAM_FROM_BOOKING")
        val registeringFlow =
            getArguments().getBoolean("IS_REGISTERING")
        if (travelCardsOnlyFlow) {
            PresentationController.popBackStack()
            BookingController.onTravelCardAdded()
        } else if (registeringFlow)
            ProfileImageFragment.show()
        else
            PresentationController.popBackStack()
    }
    @Subscribe
    fun handleEvent(progressHidden: HideProgress) = setValue(progressVisible, false)

    @Subscribe
    fun handleEvent(event: ContinueRequested) {
        // Runs the same navigation as after a successful add.
        navigateAfterCardAdded()
    }

    @Subscribe
    fun handleEvent(event: PaymentError) {
        setValue(paymentError, true)
        navigateAfterCardAdded()
        ErrorMessage(
            R.string.default_payment_error_toast_title,
            R.string.default_payment_error_toast_message
        )
    }

    @Subscribe
    fun handleEvent(event: CardSettingsChanged) {
        setValue(saveCardAllowed, judoAvsEnabled && PaymentSettings.avsSupported)
        updateSubmitEnabled()
    }

    companion object {
        /**
         * Two digits, a slash and two digits. It does not check the month range, which
         * isExpiryValid checks separately.
         */
        private val expiryDatePattern = Regex("""[0-9]{2}/[0-9]{2}""")
    }


}
