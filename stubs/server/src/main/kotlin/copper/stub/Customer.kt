// Server stand-in for the app's back end (a test/dev replacement, not the real service).
package copper.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/** Endpoints of the customer area (client-api.md). See the notes at the top of StubServer.kt. */
fun StubServer.registerCustomer() {
    route("GET", "customers") { req -> jsonArray(store.list(req.entityId, "customers")) }
    route("GET", "products") { req -> jsonArray(store.list(req.entityId, "products")) }

    // ── Customers ──
    route("POST", "customers") { req ->
        req.requireAccess("customer", edit = true)
        store.insert(req.entityId, "customers", customerFields(req.body))
    }
    route("PUT", "customers/{id}") { req ->
        req.requireAccess("customer", edit = true)
        store.update(req.entityId, "customers", req.intParam(), customerFields(req.body))
            ?: throw ApiError(404, "not_found", "Customer not found")
    }
    route("DELETE", "customers/{id}") { req ->
        req.requireAccess("customer", edit = true)
        if (!store.delete(req.entityId, "customers", req.intParam())) throw ApiError(404, "not_found", "Customer not found")
        null
    }

    // ── Products ──
    route("POST", "products") { req ->
        req.requireAccess("customer", edit = true)
        val b = req.body
        store.insert(req.entityId, "products", json(
            "name" to required(b, "name", "Product name is required"), "sku" to b.str("sku"),
            "unit_price" to b.optDouble("unit_price", 0.0), "description" to b.str("description"),
            "is_active" to true, "taxable" to b.optBoolean("taxable", true),
        ))
    }
    route("PUT", "products/{id}") { req ->
        req.requireAccess("customer", edit = true)
        val b = req.body
        val changes = json(
            "name" to required(b, "name", "Product name is required"), "sku" to b.str("sku"),
            "description" to b.str("description"), "is_active" to b.optBoolean("is_active", true),
            "taxable" to b.optBoolean("taxable", true),
        )
        // A null price leaves the stored one.
        if (b.str("unit_price") != null) changes.put("unit_price", b.getDouble("unit_price"))
        store.update(req.entityId, "products", req.intParam(), changes) ?: throw ApiError(404, "not_found", "Product not found")
    }
    route("DELETE", "products/{id}") { req ->
        req.requireAccess("customer", edit = true)
        if (!store.delete(req.entityId, "products", req.intParam())) throw ApiError(404, "not_found", "Product not found")
        null
    }

    // ── Invoices (the customer is vendor_id / vendor_name) ──
    route("GET", "invoices") { req ->
        req.requireAccess("customer")
        jsonArray(store.list(req.entityId, "invoices").sortedByDescending { it.optString("issue_date") })
    }
    route("GET", "invoices/{id}") { req ->
        req.requireAccess("customer")
        val inv = findInvoice(req)
        val customer = inv.optInt("vendor_id").let { store.find(req.entityId, "customers", it) }
        json(
            "invoice" to inv, "notes" to inv.str("notes"), "bill_to_name" to inv.str("vendor_name"),
            "bill_to_email" to customer?.str("email"), "subtotal" to inv.optDouble("subtotal", inv.optDouble("total", 0.0)),
            "tax_amount" to inv.optDouble("tax_amount", 0.0), "tax_rate" to inv.optDouble("tax_rate", 0.0),
            "lines" to (inv.optJSONArray("lines") ?: JSONArray()), "payments" to (inv.optJSONArray("payments") ?: JSONArray()),
        )
    }
    route("POST", "invoices") { req ->
        req.requireAccess("customer", edit = true)
        val b = req.body
        val issue = b.str("issue_date") ?: LocalDate.now().toString()
        val count = store.list(req.entityId, "invoices").size
        val inv = json(
            "number" to "INV-%04d".format(count + 1), "status" to (b.str("status") ?: "draft"),
            "document_type" to "invoice", "issue_date" to issue,
            "due_date" to LocalDate.parse(issue).plusDays(b.optLong("due_days", 30)).toString(),
            "tax_rate" to b.optDouble("tax_rate", 0.0), "notes" to b.str("notes"), "amount_paid" to 0.0,
            "currency" to "USD", "payments" to JSONArray(),
        )
        setCustomer(req, inv, b.optInt("vendor_id"))
        setLines(inv, b.getJSONArray("lines"))
        json("id" to store.insert(req.entityId, "invoices", inv).getInt("id"))
    }
    route("PUT", "invoices/{id}") { req ->
        req.requireAccess("customer", edit = true)
        val inv = findInvoice(req)
        val b = req.body
        b.str("issue_date")?.let { inv.put("issue_date", it) }
        if (b.str("due_days") != null) inv.put("due_date", LocalDate.parse(inv.getString("issue_date")).plusDays(b.getLong("due_days")).toString())
        if (b.str("tax_rate") != null) inv.put("tax_rate", b.getDouble("tax_rate"))
        b.str("status")?.let { inv.put("status", it) }
        if (b.has("notes")) inv.put("notes", b.opt("notes"))
        if (b.has("vendor_id")) setCustomer(req, inv, b.optInt("vendor_id"))
        setLines(inv, b.optJSONArray("lines") ?: inv.optJSONArray("lines") ?: JSONArray())
        store.update(req.entityId, "invoices", inv.getInt("id"), inv)
    }
    // Candidates: the entity's credit transactions not linked yet, those of the invoice's balance first.
    route("GET", "invoices/{id}/link-candidates") { req ->
        req.requireAccess("customer")
        val balance = findInvoice(req).optDouble("balance_due", 0.0)
        jsonArray(store.list(req.entityId, "transactions")
            .filter { it.str("type") == "credit" && it.str("invoice_id") == null && !it.optBoolean("is_transfer") }
            .sortedWith(compareBy({ Math.abs(it.optDouble("amount") - balance) > 0.005 }, { it.optString("date") })))
    }
    route("POST", "invoices/{id}/link") { req ->
        req.requireAccess("customer", edit = true)
        val inv = findInvoice(req)
        val tx = store.find(req.entityId, "transactions", req.body.getInt("transaction_id"))
            ?: throw ApiError(404, "not_found", "Transaction not found")
        if (tx.str("type") != "credit" || tx.str("invoice_id") != null) throw ApiError(409, "conflict", "This transaction cannot pay the invoice")
        val amount = minOf(tx.getDouble("amount"), inv.optDouble("balance_due", 0.0))
        val payments = inv.optJSONArray("payments") ?: JSONArray()
        payments.put(json(
            "id" to payments.length() + 1, "amount" to amount, "paid_at" to tx.getString("date"), "method" to "bank",
            "notes" to null, "tx_description" to tx.str("description"), "tx_date" to tx.str("date"),
            "account_name" to tx.str("account_name"), "transaction_id" to tx.getInt("id"),
        ))
        inv.put("payments", payments).put("amount_paid", inv.optDouble("amount_paid", 0.0) + amount)
        settle(inv)
        store.update(req.entityId, "transactions", tx.getInt("id"), json("invoice_id" to inv.getInt("id")))
        store.update(req.entityId, "invoices", inv.getInt("id"), inv)
    }

    // ── Invoice templates ──
    route("GET", "invoice-templates") { req ->
        req.requireAccess("customer")
        jsonArray(store.list(req.entityId, "invoice_templates"))
    }
    route("POST", "invoice-templates") { req ->
        req.requireAccess("customer", edit = true)
        store.insert(req.entityId, "invoice_templates", templateFields(req, JSONObject()))
    }
    route("PUT", "invoice-templates/{id}") { req ->
        req.requireAccess("customer", edit = true)
        val tpl = store.find(req.entityId, "invoice_templates", req.intParam()) ?: throw ApiError(404, "not_found", "Template not found")
        store.update(req.entityId, "invoice_templates", tpl.getInt("id"), templateFields(req, tpl))
    }
    route("DELETE", "invoice-templates/{id}") { req ->
        req.requireAccess("customer", edit = true)
        if (!store.delete(req.entityId, "invoice_templates", req.intParam())) throw ApiError(404, "not_found", "Template not found")
        null
    }

    // ── Recurring invoices ──
    route("GET", "invoice-recurrences") { req ->
        req.requireAccess("customer")
        jsonArray(store.list(req.entityId, "invoice_recurrences"))
    }
    route("POST", "invoice-recurrences") { req ->
        req.requireAccess("customer", edit = true)
        val b = req.body
        val tpl = store.find(req.entityId, "invoice_templates", b.getInt("template_id"))
            ?: throw ApiError(404, "not_found", "Template not found")
        val frequency = b.optString("frequency")
        if (frequency !in listOf("weekly", "monthly", "quarterly", "yearly")) {
            throw ApiError(422, "invalid", "Frequency must be weekly, monthly, quarterly or yearly")
        }
        val next = runCatching { LocalDate.parse(b.optString("next_run_date")).toString() }
            .getOrElse { throw ApiError(422, "invalid", "Next run date must be yyyy-MM-dd") }
        val vendorId = b.str("vendor_id")?.toInt() ?: tpl.str("default_vendor_id")?.toInt()
        store.insert(req.entityId, "invoice_recurrences", json(
            "template_id" to tpl.getInt("id"), "template_name" to tpl.str("name"), "vendor_id" to vendorId,
            "vendor_name" to vendorId?.let { store.find(req.entityId, "customers", it)?.str("name") },
            "frequency" to frequency, "next_run_date" to next, "end_date" to null, "auto_send" to false,
            "notes" to null, "is_active" to true,
        ))
    }
    route("PUT", "invoice-recurrences/{id}") { req ->
        req.requireAccess("customer", edit = true)
        val changes = JSONObject()
        if (req.body.has("active")) changes.put("is_active", req.body.getBoolean("active"))
        if (req.body.has("is_active")) changes.put("is_active", req.body.getBoolean("is_active"))
        store.update(req.entityId, "invoice_recurrences", req.intParam(), changes)
            ?: throw ApiError(404, "not_found", "Recurring invoice not found")
    }
    route("DELETE", "invoice-recurrences/{id}") { req ->
        req.requireAccess("customer", edit = true)
        if (!store.delete(req.entityId, "invoice_recurrences", req.intParam())) throw ApiError(404, "not_found", "Recurring invoice not found")
        null
    }
}

private fun required(b: JSONObject, key: String, message: String): String =
    b.str(key)?.trim()?.takeIf { it.isNotEmpty() } ?: throw ApiError(422, "invalid", message)

private fun customerFields(b: JSONObject): JSONObject {
    val o = json("name" to required(b, "name", "Customer name is required"), "heat_rate" to b.optDouble("heat_rate", 100.0))
    for (k in listOf("company_name", "email", "phone", "city", "address_line1", "address_line2", "region", "postal_code", "country", "tax_id", "notes")) {
        o.put(k, b.str(k) ?: JSONObject.NULL)
    }
    return o.put("category_id", b.str("category_id")?.toInt() ?: JSONObject.NULL)
}

private fun StubServer.findInvoice(req: Req): JSONObject =
    store.find(req.entityId, "invoices", req.intParam()) ?: throw ApiError(404, "not_found", "Invoice not found")

private fun StubServer.setCustomer(req: Req, inv: JSONObject, customerId: Int) {
    val c = store.find(req.entityId, "customers", customerId)
    inv.put("vendor_id", c?.getInt("id") ?: JSONObject.NULL).put("vendor_name", c?.str("name") ?: "")
}

/** Stores [lines] and the totals they give: subtotal, tax on the taxable lines at tax_rate %, total, balance. */
private fun setLines(inv: JSONObject, lines: JSONArray) {
    if (lines.length() == 0) throw ApiError(422, "invalid", "Add at least one line")
    val stored = JSONArray()
    var subtotal = 0.0
    var taxable = 0.0
    lines.objects().forEachIndexed { i, l ->
        val total = round2(l.optDouble("quantity", 0.0) * l.optDouble("unit_price", 0.0))
        subtotal += total
        if (l.optBoolean("taxable", true)) taxable += total
        stored.put(json(
            "id" to i + 1, "item_id" to l.str("item_id")?.toInt(), "description" to l.optString("description"),
            "quantity" to l.optDouble("quantity", 0.0), "unit_price" to l.optDouble("unit_price", 0.0),
            "line_total" to total, "taxable" to l.optBoolean("taxable", true),
        ))
    }
    val tax = round2(taxable * inv.optDouble("tax_rate", 0.0) / 100)
    inv.put("lines", stored).put("subtotal", round2(subtotal)).put("tax_amount", tax).put("total", round2(subtotal + tax))
    settle(inv)
}

/** balance_due = total - amount_paid; a fully paid invoice becomes "paid", a partly paid one "partial". */
private fun settle(inv: JSONObject) {
    val paid = inv.optDouble("amount_paid", 0.0)
    val balance = round2(inv.optDouble("total", 0.0) - paid)
    inv.put("balance_due", maxOf(balance, 0.0))
    if (paid > 0) inv.put("status", if (balance <= 0.005) "paid" else "partial")
}

private fun round2(v: Double) = Math.round(v * 100) / 100.0

private fun StubServer.templateFields(req: Req, old: JSONObject): JSONObject {
    val b = req.body
    val vendorId = b.str("default_vendor_id")?.toInt()
    val o = json(
        "name" to required(b, "name", "Template name is required"), "document_title" to b.str("document_title"),
        "numbering_prefix" to (b.str("numbering_prefix") ?: "INV"), "default_due_days" to b.optInt("default_due_days", 30),
        "default_payment_terms" to b.str("default_payment_terms"), "default_tax_rate" to b.optDouble("default_tax_rate", 0.0),
        "footer_notes" to b.str("footer_notes"), "default_vendor_id" to vendorId,
        "default_vendor_name" to vendorId?.let { store.find(req.entityId, "customers", it)?.str("name") },
    )
    val lines = b.optJSONArray("lines") ?: old.optJSONArray("lines") ?: JSONArray()
    o.put("lines", jsonArray(lines.objects().mapIndexed { i, l ->
        json(
            "id" to i + 1, "item_id" to l.str("item_id")?.toInt(), "description" to l.optString("description"),
            "quantity" to l.optDouble("quantity", 0.0), "unit_price" to l.optDouble("unit_price", 0.0),
        )
    }))
    return o
}
