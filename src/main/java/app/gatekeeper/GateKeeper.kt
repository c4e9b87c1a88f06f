/*
 * Pairs a gate name with its boolean value for per-app caching.
 */
package app.gatekeeper

data class GateKeeper(
    val name: String,
    val value: Boolean,
)
