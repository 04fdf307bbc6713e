/*
 * Keeps card-payment configuration in mutable process-wide objects read through get functions;
 * tests reassign fields between cases, and only avsSupported announces a change.
 */
package com.ralvirex.premiumapp3.services

import appevents.CardSettingsChanged
import com.ralvirex.premiumapp3.utils.PaymentUtility

/** The card payment part of the system configuration. */
object PaymentSettings {
    object TranslatedSettings {
        var judoAVSEnabled = true
        var creditCardCurrency: String? = "GBP"
    }

    /**
     * Returns the one shared TranslatedSettings, so a flag changed through any reference is seen
     * by every reader.
     */
    object settings {
        fun getTranslatedSettings() = TranslatedSettings
    }

    @JvmField var maxCardLength = 19
    @JvmField var creditCardProvider: PaymentUtility.CreditCardProvider? =
        PaymentUtility.CreditCardProvider.JudoPay
    @JvmField var judoId = "100200300"
    @JvmField var judoAmount = "1.00"
    @JvmField var judoSandboxed = true
    @JvmField var judoToken = "sandbox-token"
    @JvmField var judoSecret = "sandbox-secret"
    @JvmField var cardDisclaimer: String? = null

    /** AVS support of the card gateway; a change makes the add-card screen recompute. */
    var avsSupported = true
        set(value) {
            // Stores first so subscribers read the new value; it posts even when the value is
            // unchanged.
            field = value
            CardSettingsChanged()
        }

    fun getMaxCardLength() = maxCardLength
    fun getCreditCardProvider() = creditCardProvider
    fun getJudoId() = judoId
    fun getJudoAmount() = judoAmount
    fun isJudoSandboxed() = judoSandboxed
    fun getCardDisclaimer() = cardDisclaimer
}
