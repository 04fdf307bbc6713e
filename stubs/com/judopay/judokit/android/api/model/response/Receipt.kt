// Stand-in for the Judopay SDK's gateway answer.
package com.judopay.judokit.android.api.model.response

import com.judopay.judokit.android.JudoGateway
import com.judopay.judokit.android.model.CardVerificationModel

class Receipt(
    val result: JudoGateway.Result,
    val message: String?,
    val judoId: String,
    val cardToken: String,
    val cardLastFour: String
)

fun Receipt.toCardVerificationModel() = CardVerificationModel(judoId, cardToken)
