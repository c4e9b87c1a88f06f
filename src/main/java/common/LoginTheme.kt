/*
 * Three looks a caller can pick for the login dialog.
 */
package common

/** The look of the login dialog; Default follows the system's night mode. */
enum class LoginTheme {
    Default, Light, Dark
}
