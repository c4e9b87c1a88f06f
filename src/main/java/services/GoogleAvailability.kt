/*
 * Asks Google Play services for its availability with the app context, and turns any code other
 * than SUCCESS into a failure carrying that code and the library's error text.
 */
package services

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import core.AppContextHolder
import errors.ErrorFactory
import result.ShareResult

object GoogleAvailability {
    /** Success when Google Play services can be used; else the ConnectionResult code and its text. */
    fun check(): ShareResult<Unit> {
        val availability = GoogleApiAvailability.getInstance()
        val code = availability.isGooglePlayServicesAvailable(AppContextHolder.context)
        return if (code == ConnectionResult.SUCCESS) ShareResult.success()
        else ShareResult.Failure(ErrorFactory.create(code, availability.getErrorString(code)))
    }
}
