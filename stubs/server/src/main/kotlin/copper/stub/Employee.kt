// Server stand-in for the app's back end (a test/dev replacement, not the real service).
package copper.stub

import kotlin.math.roundToInt

/** Endpoints of the employee and time area (client-api.md). See the notes at the top of StubServer.kt. */
fun StubServer.registerEmployee() {
    // The user's own entries (all entries for an employee-section editor) between from and to.
    route("GET", "time-entries") { req ->
        val self = membership(req.entityId, req.userId)?.str("self_contact_id")?.toInt()
        val editor = req.sections.str("employee") == "edit"
        val from = req.query["from"] ?: ""
        val to = req.query["to"] ?: "9999-12-31"
        val entries = store.list(req.entityId, "time_entries").filter {
            val date = it.getString("entry_date")
            date in from..to && (editor || it.optInt("contact_id") == self)
        }
        json("entries" to jsonArray(entries), "self_contact_id" to self, "can_edit" to (editor || self != null))
    }
    route("POST", "time-entries") { req ->
        val b = req.body
        val contact = store.find(req.entityId, "employees", b.getInt("contact_id"))
            ?: throw ApiError(422, "invalid_contact", "Unknown worker")
        val hours = b.getDouble("hours")
        if (hours <= 0) throw ApiError(422, "invalid_hours", "Hours must be more than zero")
        val customer = b.str("vendor_id")?.let { store.find(req.entityId, "customers", it.toInt()) }
        val product = b.str("item_id")?.let { store.find(req.entityId, "products", it.toInt()) }
        store.insert(req.entityId, "time_entries", json(
            "contact_id" to contact.getInt("id"),
            "worker_name" to contact.str("name"),
            "vendor_id" to customer?.getInt("id"),
            "customer_name" to customer?.str("name"),
            "item_id" to product?.getInt("id"),
            "service_name" to product?.str("name"),
            "entry_date" to b.getString("entry_date"),
            "duration_minutes" to (hours * 60).roundToInt(),
            "hours" to hours,
            "description" to b.str("description"),
            "is_billable" to b.optBoolean("is_billable"),
            "bill_rate" to product?.optDouble("unit_price"),
            "pay_rate" to contact.str("pay_rate")?.toDouble(),
            "status" to "draft",
            "invoice_id" to null,
            "pay_run_id" to null,
        ))
    }
}
