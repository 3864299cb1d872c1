// Server stand-in for the app's back end (a test/dev replacement, not the real service).
package copper.stub

import java.time.LocalDateTime

/** Endpoints of bank sync: connections to the stand-in bank aggregators. See the notes at the top of StubServer.kt. */
fun StubServer.registerBankSync() {
    // Syncs every connection of the entity: records the time and answers the counts.
    route("POST", "bank-sync") { req ->
        req.requireAccess("banking", edit = true)
        val connections = store.list(req.entityId, "bank_connections")
        connections.forEach { store.update(req.entityId, "bank_connections", it.getInt("id"), json("last_synced_at" to LocalDateTime.now().toString())) }
        json("imported" to 0, "updated" to 0, "removed" to 0, "errors" to jsonArray(emptyList()))
    }
}
