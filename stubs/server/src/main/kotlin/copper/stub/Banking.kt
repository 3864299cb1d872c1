// Server stand-in for the app's back end (a test/dev replacement, not the real service).
package copper.stub

/** Endpoints of the banking area (client-api.md). See the notes at the top of StubServer.kt. */
fun StubServer.registerBanking() {
    route("GET", "accounts") { req -> jsonArray(store.list(req.entityId, "accounts")) }
    route("GET", "categories") { req -> jsonArray(store.list(req.entityId, "categories")) }
}
