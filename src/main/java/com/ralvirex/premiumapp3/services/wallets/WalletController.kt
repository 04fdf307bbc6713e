package com.ralvirex.premiumapp3.services.wallets

import appevents.PopBackStackRequest
import com.ralvirex.premiumapp3.feed.GetPaymentMethods
import com.ralvirex.premiumapp3.feeddata.GetPaymentMethodsContent

/** The user's payment methods, as last fetched from the server. */
object WalletController {
    var isUpdatingCard = false
    /**
     * Null until the first fetch.
     */
    private var paymentMethods: List<GetPaymentMethodsContent>? = null

    fun getPaymentMethods() = paymentMethods

    fun fetchPaymentMethods(type: GetPaymentMethods.Type) {
        // Each fetch replaces the whole list.
        paymentMethods = GetPaymentMethods(type).run()
        // The cards were updated on the server: the screen that asked can close.
        if (type == GetPaymentMethods.Type.UPDATE_CARDS) PopBackStackRequest(true)
    }
}
