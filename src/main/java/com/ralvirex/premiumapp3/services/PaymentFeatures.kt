/*
 * Card payment needs both a provider and a non-empty Judo id.
 */
package com.ralvirex.premiumapp3.services

object PaymentFeatures {
    fun isCardPaymentAvailable() =
        PaymentSettings.getCreditCardProvider() != null && PaymentSettings.getJudoId().isNotEmpty()
}
