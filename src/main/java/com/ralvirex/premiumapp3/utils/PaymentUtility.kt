/*
 * Payment enums, grouped in a class with no members of its own.
 */
package com.ralvirex.premiumapp3.utils

class PaymentUtility {
    enum class CreditCardTypes { MAESTRO, INVALID, UNSUPPORTED }

    enum class CreditCardProvider { JudoPay }
}
