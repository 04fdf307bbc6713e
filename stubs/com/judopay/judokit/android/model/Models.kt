// Stand-in for the Judopay SDK's models that the app uses.
package com.judopay.judokit.android.model

/**
 * Holds fewer currencies than Judopay's SDK.
 */
enum class Currency { GBP, EUR, USD }

enum class PaymentWidgetType { CARD_PAYMENT }

class Amount {
    lateinit var amount: String
    lateinit var currency: Currency

    class Builder {
        private val amount = Amount()

        fun setAmount(amount: String) = apply { this.amount.amount = amount }
        fun setCurrency(currency: Currency) = apply { amount.currency = currency }
        fun build() = amount
    }
}

class Reference(val consumerReference: String, val paymentReference: String)

/** What a 3-D Secure check needs to know of the card that it checks. */
class CardVerificationModel(val judoId: String, val cardToken: String)
