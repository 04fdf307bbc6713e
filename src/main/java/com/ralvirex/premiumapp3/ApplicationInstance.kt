/*
 * Publishes the Application as a global Context in onCreate; reading it any earlier throws.
 */
package com.ralvirex.premiumapp3

import android.app.Application
import android.content.Context

class ApplicationInstance : Application() {
    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        lateinit var context: Context
    }
}
