package auth.login

import android.app.Activity

abstract class ErrorLoginActivity(activity: Activity) : ActivityLoginBase(activity) {

    fun showMessage(message: String?) {
        handleResult(ErrorResult(message))
    }

    /**
     * Null and empty messages both give hasMessage false and an empty message.
     */
    open class ErrorResult(errorMessage: String?) : ActivityLoginBase.Outcome {
        override val hasMessage: Boolean = !errorMessage.isNullOrEmpty()
        val message: String = errorMessage.orEmpty()
    }
}
