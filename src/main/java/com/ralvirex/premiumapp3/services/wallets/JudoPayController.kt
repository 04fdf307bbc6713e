/*
 * Runs a card through JudoGateway in up to three calls: addCard registers it, then reports a
 * decline, hands a challenge back as CardVerificationRequired, or pays at once; verify completes
 * such a challenge and passes Authorize to its listener. Results leave as bus events, not return
 * values. addCard and startPayment dereference judo, so it must be built first.
 */
package com.ralvirex.premiumapp3.services.wallets

import appevents.CardAddFailed
import appevents.CardVerificationRequired
import appevents.ContinueRequested
import appevents.HideProgress
import appevents.PaymentError
import bookingserver.BookingServer
import cardpayment.PaymentListener
import cardpayment.PaymentState
import com.judopay.judokit.android.Judo
import com.judopay.judokit.android.JudoGateway
import com.judopay.judokit.android.JudoGateway.Result
import com.judopay.judokit.android.api.model.BasicAuthorization
import com.judopay.judokit.android.model.CardVerificationModel
import com.judopay.judokit.android.model.Reference
import com.ralvirex.premiumapp3.services.PaymentSettings
import java.util.UUID

/** Adds cards through the Judo gateway and takes the first payment with them. */
object JudoPayController {
    var judo: Judo? = null

    /**
     * A null reference is replaced by a fresh random UUID on each call.
     */
    fun createReference(consumerReference: String?, paymentReference: String?) = Reference(
        consumerReference ?: UUID.randomUUID().toString(),
        paymentReference ?: UUID.randomUUID().toString()
    )

    fun createAuthorization() =
        BasicAuthorization(PaymentSettings.judoToken, PaymentSettings.judoSecret)

    fun addCard(
        cardNumber: String, cvv: String, expiry: String, startDate: String?, issueNumber: String?,
        postcode: String, country: String, paymentMethodId: Long?
    ) {
        val receipt = JudoGateway.registerCard(judo!!, cardNumber, expiry)
        // The challenge branch sends the whole receipt with the payment method id, so this same
        // card can be verified later.
        when (receipt.result) {
            Result.DECLINED -> CardAddFailed(receipt.message)
            Result.CHALLENGE_REQUIRED -> CardVerificationRequired(paymentMethodId, receipt)
            Result.SUCCESS -> startPayment(receipt.judoId, receipt.cardToken, paymentMethodId)
        }
    }

    /** Takes the Judo amount with the card; once paid, the card is saved on the server. */
    fun startPayment(judoId: String, cardToken: String, paymentMethodId: Long?) {
        val receipt = JudoGateway.pay(judoId, cardToken, judo!!.amount)
        if (receipt.result == Result.SUCCESS) {
            // With a null paymentMethodId the server files the card under a new key; the
            // description takes the receipt's last four digits, as in Card ending 3436.
            BookingServer.saveCard(paymentMethodId, "Card ending ${receipt.cardLastFour}")
            ContinueRequested()
        } else {
            PaymentError()
        }
    }

    /** Runs the 3-D Secure check of a card, telling the listener how it goes. */
    fun verify(model: CardVerificationModel, listener: PaymentListener) {
        listener.onStateChanged(PaymentState.Processing)
        // After Processing has reached the listener, HideProgress drops the screen's spinner while
        // the check runs.
        HideProgress()
        val receipt = JudoGateway.completeChallenge(model)
        if (receipt.result == Result.SUCCESS) {
            listener.onStateChanged(PaymentState.Authorize(receipt.judoId, receipt.cardToken))
        } else {
            CardAddFailed(receipt.message)
        }
    }
}
