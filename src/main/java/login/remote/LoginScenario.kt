/*
 * Lists the login flows and makes them Parcelable by writing the enum constant name, which CREATOR
 * turns back into the same constant. fromLoginParams picks the flow from the parameter type.
 */
package login.remote

import android.os.Parcel
import android.os.Parcelable
import com.ixtefen.sdk.android.login.model.LoginParams
import com.ixtefen.sdk.android.login.model.LoginScenarioCarrier

enum class LoginScenario(val scenario: String) : Parcelable {
    NORMAL("normal"),
    APP_PLATFORM_BIND("app_platform_bind"),
    ACCOUNT_SWAP("account_swap"),
    GUEST_SWAP("guest_swap");

    override fun describeContents() = 0

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        // Writes name rather than scenario, because createFromParcel rebuilds the value with
        // valueOf, which matches constant names: ACCOUNT_SWAP, not account_swap.
        dest.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LoginScenario> = object : Parcelable.Creator<LoginScenario> {
            override fun createFromParcel(parcel: Parcel): LoginScenario {
                // Throws if the parcel holds null or a string that matches no constant.
                return LoginScenario.valueOf(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<LoginScenario?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Only params that implement LoginScenarioCarrier supply their own scenario, and every
         * other type gets NORMAL.
         */
        fun fromLoginParams(loginParams: LoginParams): LoginScenario {
            return when (loginParams) {
                is LoginScenarioCarrier -> loginParams.loginScenario
                else -> NORMAL
            }
        }
    }
}
