// Stand-in for the Judopay SDK (not served here): only what the app calls, and the gateway it
// talks to.
package com.judopay.judokit.android

import com.judopay.judokit.android.api.model.BasicAuthorization
import com.judopay.judokit.android.api.model.response.Receipt
import com.judopay.judokit.android.model.Amount
import com.judopay.judokit.android.model.CardVerificationModel
import com.judopay.judokit.android.model.PaymentWidgetType
import com.judopay.judokit.android.model.Reference
import java.util.UUID

class Judo(val widgetType: PaymentWidgetType) {
    var isSandboxed = false
    lateinit var judoId: String
    lateinit var amount: Amount
    lateinit var reference: Reference
    lateinit var authorization: BasicAuthorization

    class Builder(widgetType: PaymentWidgetType) {
        private val judo = Judo(widgetType)

        fun setIsSandboxed(isSandboxed: Boolean) = apply { judo.isSandboxed = isSandboxed }
        fun setJudoId(judoId: String) = apply { judo.judoId = judoId }
        fun setAmount(amount: Amount) = apply { judo.amount = amount }
        fun setReference(reference: Reference) = apply { judo.reference = reference }
        fun setAuthorization(authorization: BasicAuthorization) = apply { judo.authorization = authorization }
        fun build() = judo
    }
}

/**
 * Stand-in for the Judo payment gateway. A billing service: it declines every request unless a
 * test's own call has queued another answer in [answers]. It knows only the cards that it
 * registered, by the token that it gave them.
 */
object JudoGateway {
    enum class Result { SUCCESS, DECLINED, CHALLENGE_REQUIRED }

    /** The answers to the next requests, in order; a request with none left is declined. */
    val answers = ArrayDeque<Result>()
    private val lastFourByToken = HashMap<String, String>()

    fun registerCard(judo: Judo, cardNumber: String, expiry: String): Receipt {
        val token = UUID.nameUUIDFromBytes("$cardNumber $expiry".toByteArray()).toString()
        lastFourByToken[token] = cardNumber.takeLast(4)
        val declined = "The card ending ${cardNumber.takeLast(4)} was declined"
        return answer(judo.judoId, token, declined).also {
            if (it.result == Result.DECLINED) lastFourByToken.remove(token)
        }
    }

    fun pay(judoId: String, cardToken: String, amount: Amount) =
        answer(judoId, cardToken, "The payment of ${amount.amount} ${amount.currency} was declined")

    fun completeChallenge(model: CardVerificationModel) =
        answer(model.judoId, model.cardToken, "The 3-D Secure check failed")

    private fun answer(judoId: String, cardToken: String, declined: String): Receipt {
        val lastFour = lastFourByToken[cardToken]
        val result = if (lastFour == null) Result.DECLINED else answers.removeFirstOrNull() ?: Result.DECLINED
        val message = if (result == Result.DECLINED) declined else null
        return Receipt(result, message, judoId, cardToken, lastFour.orEmpty())
    }
}
