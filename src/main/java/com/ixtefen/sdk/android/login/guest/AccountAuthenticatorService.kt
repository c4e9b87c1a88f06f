/*
 * Bound service whose onBind returns the IBinder of a new AuthenticatorBinder built around this
 * service.
 */
package com.ixtefen.sdk.android.login.guest

import guestauth.AuthenticatorBinder
import android.app.Service
import android.content.Intent
import android.os.IBinder

class AccountAuthenticatorService : Service() {

    override fun onBind(intent: Intent): IBinder =
        AuthenticatorBinder(this).iBinder
}
