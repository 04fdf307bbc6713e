package com.ralvirex.premiumapp3.feed

import bookingserver.BookingServer
import com.ralvirex.premiumapp3.feeddata.GetPaymentMethodsContent

/** Asks the booking server for the user's payment methods. */
class GetPaymentMethods(val type: Type) {
    enum class Type { UPDATE_CARDS }

    /**
     * The caller keeps the result; this class holds no copy.
     */
    fun run(): List<GetPaymentMethodsContent> = BookingServer.getPaymentMethods()
}
