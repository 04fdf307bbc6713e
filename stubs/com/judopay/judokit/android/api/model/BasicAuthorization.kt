// Stand-in for the Judopay SDK's API credentials.
package com.judopay.judokit.android.api.model

class BasicAuthorization(val apiToken: String, val apiSecret: String)
