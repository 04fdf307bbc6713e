/*
 * Robolectric tests of the add-card flow end to end: each launches MainActivity with flag extras,
 * types into the real form, clicks through dialogs, then checks titles, field errors, visibility,
 * saved cards and navigation. The gateway answers from a queue each test fills, one answer per
 * registration, payment or 3-D Secure check, and declines once it is empty.
 */
package com.ralvirex.premiumapp3

import android.app.ActionBar.DISPLAY_HOME_AS_UP
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import appevents.CardAddFailed
import appevents.HideProgress
import bookingserver.BookingServer
import cardpayment.PaymentState
import com.judopay.judokit.android.JudoGateway
import com.judopay.judokit.android.JudoGateway.Result.*
import com.mobitexi.BoroCars.R
import com.ralvirex.premiumapp3.feed.GetPaymentMethods.Type.UPDATE_CARDS
import com.ralvirex.premiumapp3.feeddata.GetPaymentMethodsContent
import com.ralvirex.premiumapp3.services.*
import com.ralvirex.premiumapp3.services.wallets.*
import com.ralvirex.premiumapp3.ui.fragments.registration.*
import com.ralvirex.premiumapp3.utils.PaymentUtility.CreditCardTypes.MAESTRO
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Calendar
import java.util.EnumSet

@RunWith(RobolectricTestRunner::class)
class AddJudoCardTest {
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Each getter reads through the current controller, so after a launch it reaches the new
     * activity, screen and view model.
     */
    private val activity get() = controller!!.get()
    private val screen get() = activity.fragmentManager.findFragmentById(R.id.container)
    private val viewModel get() = (screen as AddJudoCardFragment).viewModel
    private val travelAccount = GetPaymentMethodsContent(7, "Acme Travel", true)
    /**
     * The object the settings hand every caller, so flipping its flags here changes what the
     * screen reads.
     */
    private val avs = PaymentSettings.settings.getTranslatedSettings()

    @Before
    fun reset() {
        // Singletons keep state across tests, so every shared value a test changes is put back
        // here.
        JudoGateway.answers.clear()
        BookingServer.paymentMethods.clear()
        WalletController.fetchPaymentMethods(UPDATE_CARDS)
        WalletController.isUpdatingCard = false
        BookingController.travelProgram = travelAccount
        BookingController.paymentMethodId = null
        PaymentSettings.cardDisclaimer = null
        avs.judoAVSEnabled = true
        PaymentSettings.avsSupported = true
    }

    @After
    fun close() {
        controller?.destroy()
    }

    /**
     * Destroys any earlier activity first; each flag becomes a true boolean extra that reaches the
     * screen as an argument.
     */
    private fun launch(vararg flags: String) {
        close()
        val intent = Intent(Intent.ACTION_MAIN)
        flags.forEach { intent.putExtra(it, true) }
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun field(id: Int) = activity.requireViewById<EditText>(id)
    private fun shown(id: Int) = activity.requireViewById<View>(id).visibility == View.VISIBLE
    private fun submitEnabled() = activity.requireViewById<View>(R.id.submit).isEnabled
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun dialogTitle() = shadowOf(dialog()).title.toString()

    /**
     * Idles the main looper so posted work, such as fragment transactions, has run before the
     * assertions.
     */
    private fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun type(vararg texts: Pair<Int, String>) = texts.forEach { (id, text) -> field(id).setText(text) }

    /**
     * Fills every field with a card the form accepts, unless cvv is overridden, then presses
     * submit.
     */
    private fun submit(vararg flags: String, cvv: String = "452") {
        launch(*flags)
        type(R.id.card_number to "4976 0000 0000 3436", R.id.expiry_date to "12/40", R.id.cvv to cvv,
            R.id.postcode to "TR14 8PA", R.id.country to "GB")
        click(activity.requireViewById(R.id.submit))
    }

    /**
     * Calendar months start at 0, hence the +1; YEAR % 100 with %02d gives the MM/YY form.
     */
    private fun monthText(monthsFromNow: Int) = Calendar.getInstance().run {
        add(Calendar.MONTH, monthsFromNow)
        "%02d/%02d".format(get(Calendar.MONTH) + 1, get(Calendar.YEAR) % 100)
    }

    @Test
    fun opensWithTitleAndNavigationOfEachFlow() {
        BookingServer.paymentMethods[7] = travelAccount
        // travelPrograms is checked against the cached wallet list, so the wallet is refetched
        // before launch.
        WalletController.fetchPaymentMethods(UPDATE_CARDS)
        launch("IS_TRAVEL_PROGRAM_FROM_BOOKING")
        assertEquals("Add card for Acme Travel", activity.title)
        assertEquals(listOf(travelAccount), viewModel.travelPrograms.value!!.second)
        assertNotNull(JudoPayController.judo)
        assertFalse(activity.actionBar!!.isShowing)
        // Masking leaves just the up-arrow bit: equal to the flag means shown, 0 means hidden.
        assertEquals(DISPLAY_HOME_AS_UP, activity.actionBar!!.displayOptions and DISPLAY_HOME_AS_UP)
        WalletController.isUpdatingCard = true
        launch("IS_REGISTERING")
        assertEquals("Update card", activity.title)
        assertEquals(0, activity.actionBar!!.displayOptions and DISPLAY_HOME_AS_UP)
    }

    @Test
    fun typingRecomputesSubmitEnabled() {
        avs.judoAVSEnabled = false
        // AVS off hides postcode and country, and an empty CVV still passes before cvvLength is
        // set.
        submit("IS_REGISTERING", cvv = "")
        assertFalse(shown(R.id.postcode))
        assertTrue(submitEnabled())
        viewModel.cvvLength = 3
        // Setting cvvLength alone changes nothing; this edit makes the model recompute, and now
        // three CVV digits are needed.
        type(R.id.country to "FR")
        assertFalse(submitEnabled())
        viewModel.cardTypes = EnumSet.of(MAESTRO)
        type(R.id.cvv to "452", R.id.issue to "1")
        assertFalse(submitEnabled())
        // Maestro also needs a start date: CVV and issue alone keep submit off.
        type(R.id.start_date to "01/20")
        assertTrue(submitEnabled())
        avs.judoAVSEnabled = true
        submit("IS_REGISTERING")
        type(R.id.postcode to "")
        assertFalse(submitEnabled())
    }

    @Test
    fun submitMarksEachBadFieldAndShowsOneError() {
        launch()
        viewModel.cvvLength = 3
        viewModel.cardTypes = EnumSet.of(MAESTRO)
        // Bad values: a four-digit number, a long-past expiry, a two-digit CVV against length 3
        // and a start date next month; issue and postcode are fine.
        type(R.id.card_number to "4976", R.id.expiry_date to "01/20", R.id.cvv to "45",
            R.id.start_date to monthText(1), R.id.issue to "1", R.id.postcode to "TR14 8PA")
        click(activity.requireViewById(R.id.submit))
        for (id in listOf(R.id.card_number, R.id.expiry_date, R.id.cvv, R.id.start_date)) {
            assertNotNull(field(id).error)
        }
        assertNull(field(R.id.issue).error)
        assertEquals("Card details", dialogTitle())
    }

    @Test
    fun goodCardPassesDisclaimerThenGatewayDeclinesIt() {
        PaymentSettings.cardDisclaimer = "Cards are charged 1.00 GBP."
        submit()
        assertEquals("Cards are charged 1.00 GBP.", shadowOf(dialog()).message)
        // Declining only closes the disclaimer; the next submit shows it again.
        click(dialog().getButton(BUTTON_NEGATIVE))
        assertFalse(dialog().isShowing)
        click(activity.requireViewById(R.id.submit))
        // Confirming reaches the gateway with nothing queued, so registration is declined and its
        // message becomes the title.
        click(dialog().getButton(BUTTON_POSITIVE))
        assertEquals("The card ending 3436 was declined", dialogTitle())
        assertFalse(shown(R.id.progress_view))
    }

    @Test
    fun acceptedCardIsSavedThenEachFlowNavigates() {
        // Two answers per submission, registration then payment, for the three submissions below.
        JudoGateway.answers += List(6) { SUCCESS }
        submit()
        // Key 1 is what saveCard picks for a null id on an empty server: 0 + 1.
        assertEquals("Card ending 3436", BookingServer.paymentMethods[1]!!.description)
        assertTrue(activity.isFinishing)
        submit("IS_REGISTERING")
        assertTrue(screen is ProfileImageFragment)
        submit("IS_CARD_REQUIRED")
        // The card-required flow refetches the wallet, so its cache matches the server.
        assertEquals(BookingServer.getPaymentMethods(), WalletController.getPaymentMethods())
        assertFalse(shown(R.id.progress_view))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun threeDSecureAuthorizesPaymentToTheTravelProgram() {
        // Used in order: the registration challenge, the 3-D Secure check, then the payment.
        JudoGateway.answers += listOf(CHALLENGE_REQUIRED, SUCCESS, SUCCESS)
        submit("IS_TRAVEL_PROGRAM_FROM_BOOKING")
        // Saved under 7, the travel program's payment method id from reset, not a new key.
        assertEquals("Card ending 3436", BookingServer.paymentMethods[7]!!.description)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun paymentStatesDoNothingAfterPause() {
        JudoGateway.answers += CHALLENGE_REQUIRED
        submit()
        assertEquals("The 3-D Secure check failed", dialogTitle())
        viewModel.onStateChanged(PaymentState.Processing)
        assertTrue(shown(R.id.progress_view))
        viewModel.onStateChanged(PaymentState.Idle)
        assertFalse(shown(R.id.progress_view))
        // Once paused, Authorize must not reach the gateway, so the queued SUCCESS stays unused.
        controller!!.pause()
        JudoGateway.answers += SUCCESS
        val card = viewModel.cardVerification.value!!
        viewModel.onStateChanged(PaymentState.Authorize(card.judoId, card.cardToken))
        assertEquals(listOf(SUCCESS), JudoGateway.answers)
    }

    @Test
    fun declinedPaymentLeavesScreenThenShowsPaymentError() {
        // Registration succeeds, but the payment finds no answer left and is declined, so no card
        // is saved.
        JudoGateway.answers += SUCCESS
        submit()
        assertTrue(activity.isFinishing)
        assertEquals("Payment failed", dialogTitle())
        assertTrue(BookingServer.paymentMethods.isEmpty())
    }

    @Test
    fun cancelLeavesEachFlowItsOwnWay() {
        launch("IS_TRAVEL_PROGRAM_FROM_BOOKING")
        click(activity.requireViewById(R.id.cancel))
        assertTrue(activity.isFinishing)
        // Even a cancelled travel flow sets the booking to pay with the travel program's id, 7.
        assertEquals(7L, BookingController.paymentMethodId)
        launch("IS_REGISTERING")
        click(activity.requireViewById(R.id.cancel))
        assertTrue(screen is ProfileImageFragment)
        launch()
        click(activity.requireViewById(R.id.cancel))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun settingsChangeRecomputesSaveCardAndSubmit() {
        submit("IS_REGISTERING", cvv = "")
        assertTrue(viewModel.saveCardAllowed.value!! && submitEnabled())
        // The next assertion needs CardSettingsChanged handled within the setter's post.
        PaymentSettings.avsSupported = false
        assertFalse(viewModel.saveCardAllowed.value!! || submitEnabled())
    }

    @Test
    fun hideProgressHidesProgressAndBlankGatewayErrorFallsBack() {
        launch()
        viewModel.progressVisible.value = true
        assertTrue(shown(R.id.progress))
        HideProgress()
        assertFalse(shown(R.id.progress))
        CardAddFailed(" ")
        assertEquals("The card could not be added", dialogTitle())
    }

    @Test
    fun expiryAndStartDateRules() {
        launch()
        val valid = viewModel::isExpiryValid
        // True means expiry, where the current month still counts; false means start date, where
        // this month or any earlier one, here 13 back, counts.
        assertTrue(valid(monthText(0), true) && valid(monthText(0), false) && valid(monthText(-13), false))
        assertFalse(valid(monthText(-1), true) || valid(monthText(1), false))
        // Only exact MM/YY passes: a one-digit month, another separator, month 13 or 00 and a
        // three-digit year all fail.
        for (text in listOf("1/30", "12-30", "13/30", "00/30", "12/301")) assertFalse(text, valid(text, true))
    }
}
