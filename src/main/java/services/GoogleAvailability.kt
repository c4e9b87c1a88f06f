package services

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import core.AppContextHolder
import errors.ErrorCodes
import errors.ErrorFactory
import result.ShareResult

/** Whether Google Play services can be used on this device. */
object GoogleAvailability {
    fun check(): ShareResult<Unit> {
        val availability = GoogleApiAvailability.getInstance()
        val status = availability.isGooglePlayServicesAvailable(AppContextHolder.context)
        return if (status == ConnectionResult.SUCCESS) ShareResult.success()
        else ShareResult.Failure(ErrorFactory.create(ErrorCodes.UNSUPPORTED, "Google Play services: " + availability.getErrorString(status)))
    }
}
