// Server stand-in for the app's back end (a test/dev replacement, not the real service).
package copper.stub

/** Endpoints of the customer area (client-api.md). See the notes at the top of StubServer.kt. */
fun StubServer.registerCustomer() {
    route("GET", "customers") { req -> jsonArray(store.list(req.entityId, "customers")) }
    route("GET", "products") { req -> jsonArray(store.list(req.entityId, "products")) }
}
