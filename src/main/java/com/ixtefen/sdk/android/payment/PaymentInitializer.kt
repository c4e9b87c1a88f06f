/*
 * Registers a LoginTracker listener at app startup through androidx.startup, which reports an
 * event whenever the tracked event equals 2.
 */
package com.ixtefen.sdk.android.payment

import android.content.Context
import androidx.startup.Initializer
import com.ixtefen.sdk.android.MSDKInitializer
import events.EventReporter
import monitor.LoginTracker

class PaymentInitializer: Initializer<PaymentInitializer> {
    /**
     * Listing MSDKInitializer makes androidx.startup run it before this create.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(
            MSDKInitializer::class.java
        )
    }

    override fun create(context: Context): PaymentInitializer {
        LoginTracker.addListener(InitCallback(2))
        return this
    }

    private class InitCallback(private val targetEvent: Int) : LoginTracker.Listener {
        override fun onEvent(event: Int): LoginTracker.Result {
            if (event == targetEvent) {
                EventReporter().report()
            }
            // Returns CONTINUE for every event, matching or not.
            return LoginTracker.Result.CONTINUE
        }

    }
}
