/*
 * JudoPayController.verify reports Processing, then Authorize with the card's id and token, to a
 * PaymentListener.
 */
package cardpayment

interface PaymentListener {
    fun onStateChanged(event: PaymentState?)
}

sealed class PaymentState {
    object Idle : PaymentState()
    object Processing : PaymentState()
    class Authorize(val judoId: String, val cardToken: String) : PaymentState()
}
