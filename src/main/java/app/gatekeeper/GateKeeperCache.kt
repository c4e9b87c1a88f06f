/*
 * Keeps gate lists per app id in nested concurrent maps; setting replaces an app's whole map, and
 * getting copies its values into a new list, or returns null for an app never set.
 */
package app.gatekeeper

import java.util.concurrent.ConcurrentHashMap

class GateKeeperCache {
    private val gateKeepersByApp = ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>>()

    fun getGateKeepers(appId: String): List<GateKeeper>? {
        return gateKeepersByApp[appId]?.map { it.value }
    }

    fun setGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        // Duplicate names keep the last entry, so [a=true, a=false] stores only a=false.
        gateKeepersByApp[appId] = gateKeeperList.associateByTo(ConcurrentHashMap<String, GateKeeper>()) { it.name }
    }
}
