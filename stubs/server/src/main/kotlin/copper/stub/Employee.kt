// Server stand-in for the app's back end (a test/dev replacement, not the real service).
package copper.stub

import org.json.JSONObject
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

    route("PUT", "time-entries/{id}") { req ->
        val entry = ownDraftEntry(req)
        val b = req.body
        val hours = b.getDouble("hours")
        if (hours <= 0) throw ApiError(422, "invalid_hours", "Hours must be more than zero")
        val customer = b.str("vendor_id")?.let { store.find(req.entityId, "customers", it.toInt()) }
        val product = b.str("item_id")?.let { store.find(req.entityId, "products", it.toInt()) }
        store.update(req.entityId, "time_entries", entry.getInt("id"), json(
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
        ))
        null
    }
    route("DELETE", "time-entries/{id}") { req ->
        store.delete(req.entityId, "time_entries", ownDraftEntry(req).getInt("id"))
        null
    }
    route("POST", "time-entries/{id}/submit") { req ->
        store.update(req.entityId, "time_entries", ownDraftEntry(req).getInt("id"), json("status" to "submitted"))
    }

    crud("employees", "Employee", listOf("name", "job_title", "email", "city", "region", "country", "tin_last4", "address_line1", "postal_code", "hire_date"))
    crud("contractors", "Contractor", listOf("name", "business_name", "email", "city", "tin_last4"))

    route("GET", "employee-overview") { req ->
        req.requireAccess("employee")
        val year = java.time.Year.now().value
        json(
            "contractor_count" to store.list(req.entityId, "contractors").size,
            "nec_count" to necForms(req.entityId, year).size,
            "nec_year" to year,
        )
    }

    route("GET", "nec") { req ->
        req.requireAccess("employee")
        val year = req.query["year"]?.toIntOrNull() ?: java.time.Year.now().value
        val forms = necForms(req.entityId, year)
        val payer = store.list(req.entityId, "nec_payer").firstOrNull()?.let { p ->
            p.put("ein_set", p.str("ein") != null)
            p.remove("ein")
            p
        }
        json("year" to year, "recipient_count" to forms.size, "payer" to payer, "forms" to jsonArray(forms))
    }
    route("PUT", "nec/payer") { req ->
        req.requireAccess("employee", edit = true)
        val b = req.body
        val changes = json()
        for (k in listOf("legal_tax_name", "address_line1", "address_line2", "city", "region", "postal_code", "country", "phone")) {
            changes.put(k, b.opt(k) ?: JSONObject.NULL)
        }
        // The EIN is write-only: it changes only when one is sent.
        b.str("ein")?.let { changes.put("ein", it) }
        val current = store.list(req.entityId, "nec_payer").firstOrNull()
        if (current == null) store.insert(req.entityId, "nec_payer", changes)
        else store.update(req.entityId, "nec_payer", current.getInt("id"), changes)
        null
    }

    route("GET", "w2") { req ->
        req.requireAccess("employee")
        val year = req.query["year"]?.toIntOrNull() ?: java.time.Year.now().value
        val forms = store.list(req.entityId, "w2_forms").filter { it.optInt("calendar_year") == year }
        json("year" to year, "employee_count" to store.list(req.entityId, "employees").size, "forms" to jsonArray(forms))
    }
    route("POST", "w2") { req ->
        req.requireAccess("employee", edit = true)
        store.insert(req.entityId, "w2_forms", w2Record(req))
    }
    route("PUT", "w2/{id}") { req ->
        req.requireAccess("employee", edit = true)
        store.update(req.entityId, "w2_forms", req.intParam(), w2Record(req))
            ?: throw ApiError(404, "not_found", "W-2 form not found")
    }
    route("DELETE", "w2/{id}") { req ->
        req.requireAccess("employee", edit = true)
        if (!store.delete(req.entityId, "w2_forms", req.intParam())) throw ApiError(404, "not_found", "W-2 form not found")
        null
    }

    route("GET", "pay-runs") { req ->
        req.requireAccess("employee")
        jsonArray(store.list(req.entityId, "pay_runs").sortedByDescending { it.getString("period_start") })
    }
    route("GET", "pay-runs/{id}") { req ->
        req.requireAccess("employee")
        val run = store.find(req.entityId, "pay_runs", req.intParam()) ?: throw ApiError(404, "not_found", "Pay run not found")
        payRunJson(req.entityId, run)
    }
    // Each employee's line: the submitted or approved hours of the period not yet in a pay run,
    // times the employee's pay rate. Those entries then belong to the new run.
    route("POST", "pay-runs") { req ->
        req.requireAccess("employee", edit = true)
        val start = req.body.getString("period_start")
        val end = req.body.getString("period_end")
        val dates = try { java.time.LocalDate.parse(start) to java.time.LocalDate.parse(end) } catch (e: Exception) {
            throw ApiError(422, "invalid_period", "Dates must be yyyy-MM-dd")
        }
        if (dates.first > dates.second) throw ApiError(422, "invalid_period", "The period ends before it starts")
        val entries = store.list(req.entityId, "time_entries").filter {
            it.getString("entry_date") in start..end && it.optString("status") in listOf("submitted", "approved") && it.str("pay_run_id") == null
        }
        val run = store.insert(req.entityId, "pay_runs", json(
            "period_start" to start, "period_end" to end, "status" to "draft", "gross_total" to 0.0, "notes" to req.body.str("notes"),
        ))
        var total = 0.0
        for (emp in store.list(req.entityId, "employees")) {
            val mine = entries.filter { it.optInt("contact_id") == emp.getInt("id") }
            if (mine.isEmpty()) continue
            val hours = mine.sumOf { it.optDouble("hours", 0.0) }
            val rate = emp.str("pay_rate")?.toDouble()
            val gross = Math.round(hours * (rate ?: 0.0) * 100) / 100.0
            total += gross
            store.insert(req.entityId, "pay_run_lines", json(
                "pay_run_id" to run.getInt("id"), "contact_id" to emp.getInt("id"), "worker_name" to emp.str("name"),
                "hours" to hours, "pay_rate" to rate, "salary_amount" to null, "gross_amount" to gross,
            ))
            for (e in mine) store.update(req.entityId, "time_entries", e.getInt("id"), json("pay_run_id" to run.getInt("id")))
        }
        payRunJson(req.entityId, store.update(req.entityId, "pay_runs", run.getInt("id"), json("gross_total" to total))!!)
    }
}

/** The entry of the path's id, if the user may change it (their own, or any as an employee editor) and it is still a draft. */
private fun StubServer.ownDraftEntry(req: Req): JSONObject {
    val entry = store.find(req.entityId, "time_entries", req.intParam()) ?: throw ApiError(404, "not_found", "Time entry not found")
    val self = membership(req.entityId, req.userId)?.str("self_contact_id")?.toInt()
    if (req.sections.str("employee") != "edit" && entry.optInt("contact_id") != self) throw ApiError(403, "forbidden", "Not your time entry")
    if (entry.optString("status") != "draft") throw ApiError(409, "locked", "Submitted entries can't be changed")
    return entry
}

/** GET list, POST, PUT {id}, DELETE {id} of an employee-section collection with these fields; a name is required. */
private fun StubServer.crud(coll: String, label: String, fields: List<String>) {
    fun record(req: Req): JSONObject {
        if (req.body.str("name").isNullOrBlank()) throw ApiError(422, "invalid_name", "Name is required")
        val o = json()
        for (k in fields) o.put(k, req.body.opt(k) ?: JSONObject.NULL)
        return o
    }
    route("GET", coll) { req ->
        req.requireAccess("employee")
        jsonArray(store.list(req.entityId, coll).sortedBy { it.optString("name").lowercase() })
    }
    route("POST", coll) { req ->
        req.requireAccess("employee", edit = true)
        store.insert(req.entityId, coll, record(req))
    }
    route("PUT", "$coll/{id}") { req ->
        req.requireAccess("employee", edit = true)
        store.update(req.entityId, coll, req.intParam(), record(req)) ?: throw ApiError(404, "not_found", "$label not found")
    }
    route("DELETE", "$coll/{id}") { req ->
        req.requireAccess("employee", edit = true)
        if (!store.delete(req.entityId, coll, req.intParam())) throw ApiError(404, "not_found", "$label not found")
        null
    }
}

/** One 1099-NEC form per contractor paid in [year]: box 1 is the sum of those payments. */
private fun StubServer.necForms(entityId: Int, year: Int): List<JSONObject> {
    val payments = store.list(entityId, "contractor_payments").filter { it.getString("payment_date").startsWith("$year-") }
    return store.list(entityId, "contractors").mapNotNull { c ->
        val paid = payments.filter { it.optInt("contact_id") == c.getInt("id") }
        if (paid.isEmpty()) null else json(
            "id" to c.getInt("id"), "contact_id" to c.getInt("id"), "calendar_year" to year,
            "recipient_name" to c.getString("name"), "recipient_business_name" to c.str("business_name"),
            "box1" to paid.sumOf { it.optDouble("amount", 0.0) }, "box4" to 0.0, "is_corrected" to false, "notes" to null,
        )
    }
}

private fun StubServer.w2Record(req: Req): JSONObject {
    val b = req.body
    val employee = store.find(req.entityId, "employees", b.getInt("contact_id"))
        ?: throw ApiError(422, "invalid_contact", "Unknown employee")
    val form = b.getJSONObject("form")
    return json(
        "contact_id" to employee.getInt("id"), "calendar_year" to b.getInt("calendar_year"),
        "employee_name" to employee.str("name"), "form" to form, "notes" to form.str("notes"),
    )
}

private fun StubServer.payRunJson(entityId: Int, run: JSONObject): JSONObject =
    json("pay_run" to run, "lines" to jsonArray(store.list(entityId, "pay_run_lines").filter { it.optInt("pay_run_id") == run.getInt("id") }))
