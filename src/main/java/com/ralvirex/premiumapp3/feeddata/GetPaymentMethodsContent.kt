/*
 * One server-listed payment method; travel-program accounts have isTravelAccount set.
 */
package com.ralvirex.premiumapp3.feeddata

data class GetPaymentMethodsContent(
    val paymentMethodId: Long,
    val description: String,
    val isTravelAccount: Boolean
)
