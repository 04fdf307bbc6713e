package com.ralvirex.premiumapp3.services

import com.ralvirex.premiumapp3.feeddata.GetPaymentMethodsContent

/** The booking in progress, as far as its payment goes. */
object BookingController {
    /** The travel program that the booking is made under, if any. */
    var travelProgram: GetPaymentMethodsContent? = null

    /** The payment method that the booking is paid with. */
    var paymentMethodId: Long? = null

    /**
     * Throws NullPointerException when no travel program is set.
     */
    fun getTravelProgram(refresh: Boolean): GetPaymentMethodsContent = travelProgram!!

    fun getTravelProgramPaymentMethodId() = travelProgram?.paymentMethodId

    /** The booking goes on, paid through its travel program. */
    fun onTravelCardAdded() {
        // Sets null when there is no travel program.
        paymentMethodId = getTravelProgramPaymentMethodId()
    }
}
