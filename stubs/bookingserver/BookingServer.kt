// Stand-in for the booking server's payment-method calls: kept in memory, empty at start.
package bookingserver

import com.ralvirex.premiumapp3.feeddata.GetPaymentMethodsContent

object BookingServer {
    val paymentMethods = LinkedHashMap<Long, GetPaymentMethodsContent>()

    /** Saves a card under its payment method, or under a new one when none is given. */
    fun saveCard(paymentMethodId: Long?, description: String) {
        val id = paymentMethodId ?: ((paymentMethods.keys.maxOrNull() ?: 0L) + 1)
        val isTravelAccount = paymentMethods[id]?.isTravelAccount ?: false
        paymentMethods[id] = GetPaymentMethodsContent(id, description, isTravelAccount)
    }

    fun getPaymentMethods() = paymentMethods.values.toList()
}
