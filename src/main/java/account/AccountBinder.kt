/*
 * A contract with two reset-style operations and no state of its own.
 */
package account

/**
 * Holder of the account binding state, cleared at logout.
 */
interface AccountBinder {
    fun clear()
    fun reset()
}
