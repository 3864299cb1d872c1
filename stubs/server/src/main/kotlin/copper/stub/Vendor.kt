// Server stand-in for the app's back end (a test/dev replacement, not the real service).
package copper.stub

import org.json.JSONObject
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

/** Endpoints of the vendor area (client-api.md). See the notes at the top of StubServer.kt. */
fun StubServer.registerVendor() {
    fun bill(req: Req, id: Int = req.intParam()) =
        store.find(req.entityId, "bills", id) ?: throw ApiError(404, "not_found", "Bill not found")

    fun categoryName(req: Req, id: Int) =
        store.find(req.entityId, "categories", id)?.str("name") ?: throw ApiError(400, "invalid_category", "Unknown category")

    /** The bill fields of a create/update body, with the category's name. */
    fun billFields(req: Req): JSONObject {
        val b = req.body
        val categoryId = b.getInt("category_id")
        return json(
            "vendor" to b.getString("vendor"), "descriptor" to b.getString("descriptor"), "amount" to b.getDouble("amount"),
            "category_id" to categoryId, "category_name" to categoryName(req, categoryId),
            "vendor_id" to b.opt("vendor_id"), "notes" to b.str("notes"),
        )
    }

    // ── Bills ────────────────────────────────────────────────────────────────
    route("GET", "bills") { req ->
        req.requireAccess("vendor")
        val year = req.query["year"]?.toIntOrNull() ?: LocalDate.now().year
        val month = req.query["month"]?.toIntOrNull() ?: LocalDate.now().monthValue
        val period = YearMonth.of(year, month).toString()
        jsonArray(store.list(req.entityId, "bills").filter { it.str("period_month") == period })
    }
    route("GET", "bills/{id}") { req ->
        req.requireAccess("vendor")
        bill(req)
    }
    route("POST", "bills") { req ->
        req.requireAccess("vendor", edit = true)
        val period = try {
            YearMonth.of(req.body.getInt("year"), req.body.getInt("month")).toString()
        } catch (e: java.time.DateTimeException) {
            throw ApiError(422, "invalid", "Invalid period month")
        }
        val rec = billFields(req).put("status", "pending").put("period_month", period).put("tx_date", JSONObject.NULL)
        json("id" to store.insert(req.entityId, "bills", rec).getInt("id"))
    }
    route("PUT", "bills/{id}") { req ->
        req.requireAccess("vendor", edit = true)
        bill(req)
        store.update(req.entityId, "bills", req.intParam(), billFields(req))
    }
    route("DELETE", "bills/{id}") { req ->
        req.requireAccess("vendor", edit = true)
        if (!store.delete(req.entityId, "bills", req.intParam())) throw ApiError(404, "not_found", "Bill not found")
        null
    }

    // Candidates: debit transactions of the bill's amount that no bill is linked to yet.
    route("GET", "bills/{id}/link-candidates") { req ->
        req.requireAccess("vendor")
        val b = bill(req)
        val linked = store.list(req.entityId, "bills").mapNotNull { it.str("transaction_id")?.toIntOrNull() }.toSet()
        jsonArray(store.list(req.entityId, "transactions").filter {
            it.str("type") == "debit" && it.optInt("id") !in linked && Math.abs(it.optDouble("amount") - b.optDouble("amount")) < 0.005
        })
    }
    // Linking marks the bill paid on the transaction's date; unlinking makes it pending again.
    route("POST", "bills/{id}/link") { req ->
        req.requireAccess("vendor", edit = true)
        bill(req)
        val tx = store.find(req.entityId, "transactions", req.body.getInt("transaction_id"))
            ?: throw ApiError(404, "not_found", "Transaction not found")
        store.update(req.entityId, "bills", req.intParam(), json("transaction_id" to tx.getInt("id"), "status" to "paid", "tx_date" to tx.str("date")))
        null
    }
    route("DELETE", "bills/{id}/link") { req ->
        req.requireAccess("vendor", edit = true)
        bill(req)
        store.update(req.entityId, "bills", req.intParam(), json("transaction_id" to null, "status" to "pending", "tx_date" to null))
        null
    }

    // ── Vendors ──────────────────────────────────────────────────────────────
    fun vendorFields(b: JSONObject) = json(
        "name" to b.getString("name"), "company_name" to b.str("company_name"), "email" to b.str("email"),
        "phone" to b.str("phone"), "default_descriptor" to b.str("default_descriptor"),
    )
    route("GET", "vendors") { req ->
        req.requireAccess("vendor")
        jsonArray(store.list(req.entityId, "vendors").sortedBy { it.str("name")?.lowercase() })
    }
    route("POST", "vendors") { req ->
        req.requireAccess("vendor", edit = true)
        json("id" to store.insert(req.entityId, "vendors", vendorFields(req.body)).getInt("id"))
    }
    route("PUT", "vendors/{id}") { req ->
        req.requireAccess("vendor", edit = true)
        store.update(req.entityId, "vendors", req.intParam(), vendorFields(req.body))
            ?: throw ApiError(404, "not_found", "Vendor not found")
    }

    // ── Bill templates ───────────────────────────────────────────────────────
    fun templateFields(req: Req): JSONObject {
        val b = req.body
        val categoryId = b.getInt("category_id")
        return json(
            "name" to "${b.getString("vendor")} · ${b.getString("descriptor")}",
            "vendor" to b.getString("vendor"), "descriptor" to b.getString("descriptor"),
            "category_id" to categoryId, "category_name" to categoryName(req, categoryId),
            "vendor_id" to b.opt("vendor_id"), "amount_fixed" to b.opt("amount_fixed"),
            "notes" to b.str("notes"), "auto_generate" to b.optBoolean("auto_generate"),
        )
    }
    route("GET", "bill-templates") { req ->
        req.requireAccess("vendor")
        jsonArray(store.list(req.entityId, "bill_templates"))
    }
    route("POST", "bill-templates") { req ->
        req.requireAccess("vendor", edit = true)
        json("id" to store.insert(req.entityId, "bill_templates", templateFields(req)).getInt("id"))
    }
    route("PUT", "bill-templates/{id}") { req ->
        req.requireAccess("vendor", edit = true)
        store.update(req.entityId, "bill_templates", req.intParam(), templateFields(req))
            ?: throw ApiError(404, "not_found", "Template not found")
    }
    route("DELETE", "bill-templates/{id}") { req ->
        req.requireAccess("vendor", edit = true)
        if (!store.delete(req.entityId, "bill_templates", req.intParam())) throw ApiError(404, "not_found", "Template not found")
        null
    }
    // One bill per template and month of the range; a month that already has the template's bill
    // (generated before, or entered with the same vendor and descriptor) is skipped.
    route("POST", "bill-templates/generate") { req ->
        req.requireAccess("vendor", edit = true)
        val b = req.body
        val from = try {
            YearMonth.of(b.getInt("from_year"), b.getInt("from_month"))
        } catch (e: java.time.DateTimeException) {
            throw ApiError(400, "invalid_range", "Invalid start month")
        }
        val to = if (b.isNull("to_year") || b.isNull("to_month")) from else try {
            YearMonth.of(b.getInt("to_year"), b.getInt("to_month"))
        } catch (e: java.time.DateTimeException) {
            throw ApiError(400, "invalid_range", "Invalid end month")
        }
        if (to < from) throw ApiError(400, "invalid_range", "The end month is before the start month")
        var added = 0
        var skipped = 0
        val templates = store.list(req.entityId, "bill_templates")
        var month = from
        while (month <= to) {
            val period = month.toString()
            val bills = store.list(req.entityId, "bills").filter { it.str("period_month") == period }
            for (t in templates) {
                val exists = bills.any {
                    it.optInt("template_id") == t.getInt("id") ||
                        (it.str("vendor") == t.str("vendor") && it.str("descriptor") == t.str("descriptor"))
                }
                if (exists) { skipped++; continue }
                store.insert(req.entityId, "bills", json(
                    "vendor" to t.str("vendor"), "descriptor" to t.str("descriptor"), "amount" to t.optDouble("amount_fixed", 0.0),
                    "status" to "pending", "category_name" to t.str("category_name"), "period_month" to period,
                    "notes" to t.str("notes"), "tx_date" to null, "category_id" to t.opt("category_id"),
                    "vendor_id" to t.opt("vendor_id"), "template_id" to t.getInt("id"),
                ))
                added++
            }
            month = month.plusMonths(1)
        }
        json("added" to added, "skipped" to skipped)
    }

    // ── Reports ──────────────────────────────────────────────────────────────
    // AP aging: unpaid bills by whole months between their period and this month.
    route("GET", "reports/ap-aging") { req ->
        req.requireAccess("vendor")
        val now = YearMonth.now()
        val rows = store.list(req.entityId, "bills").filter { it.str("status") != "paid" }.map {
            val late = ChronoUnit.MONTHS.between(YearMonth.parse(it.getString("period_month")), now).toInt().coerceAtLeast(0)
            json(
                "id" to it.getInt("id"), "vendor" to it.str("vendor"), "descriptor" to it.str("descriptor"),
                "amount" to it.optDouble("amount"), "period_month" to it.str("period_month"), "months_late" to late,
            )
        }.sortedByDescending { it.getInt("months_late") }
        agingJson(rows, "amount") {
            when (it.getInt("months_late")) { 0 -> "current"; 1 -> "1_month_late"; 2 -> "2_months_late"; else -> "3+_months_late" }
        }.put("overdue_count", rows.count { it.getInt("months_late") > 0 })
    }
    route("GET", "reports/spend") { req ->
        req.requireAccess("vendor")
        val year = req.query["year"]?.toIntOrNull() ?: LocalDate.now().year
        val bills = store.list(req.entityId, "bills").filter { it.str("period_month")?.startsWith("$year-") == true }
        json("year" to year, "monthly" to reportRows(bills, "amount") { it.getString("period_month") }.sortedBy { it.getString("label") },
            "by_vendor" to reportRows(bills, "amount") { it.str("vendor") ?: "" })
    }

    // AR aging: open invoices by days past their due date (from the stored invoices).
    route("GET", "reports/ar-aging") { req ->
        req.requireAccess("customer")
        val today = LocalDate.now()
        val rows = openInvoices(req).map {
            val due = it.str("due_date")
            val days = if (due == null) 0 else ChronoUnit.DAYS.between(LocalDate.parse(due), today).toInt().coerceAtLeast(0)
            json(
                "id" to it.getInt("id"), "invoice_number" to it.str("number"), "customer_name" to it.str("vendor_name"),
                "issue_date" to it.str("issue_date"), "due_date" to due, "balance_due" to it.optDouble("balance_due"),
                "status" to it.str("status"), "days_past_due" to days,
            )
        }.sortedByDescending { it.getInt("days_past_due") }
        agingJson(rows, "balance_due") {
            val d = it.getInt("days_past_due")
            when { d == 0 -> "current"; d <= 30 -> "1-30_days"; d <= 60 -> "31-60_days"; d <= 90 -> "61-90_days"; else -> "over_90_days" }
        }.put("overdue_count", rows.count { it.getInt("days_past_due") > 0 })
    }
    route("GET", "reports/revenue") { req ->
        req.requireAccess("customer")
        val year = req.query["year"]?.toIntOrNull() ?: LocalDate.now().year
        val invoices = store.list(req.entityId, "invoices").filter {
            it.str("issue_date")?.startsWith("$year-") == true && it.str("status") != "void" && it.str("status") != "draft"
        }
        json("year" to year, "monthly" to reportRows(invoices, "total") { it.getString("issue_date").take(7) }.sortedBy { it.getString("label") },
            "by_customer" to reportRows(invoices, "total") { it.str("vendor_name") ?: "" })
    }
}

private fun StubServer.openInvoices(req: Req) = store.list(req.entityId, "invoices").filter {
    it.str("status") != "paid" && it.str("status") != "void" && it.str("status") != "draft" && it.optDouble("balance_due") > 0.0
}

/** {buckets, total, rows}: each row's [amountKey] summed into the bucket [bucketOf] names. */
private fun agingJson(rows: List<JSONObject>, amountKey: String, bucketOf: (JSONObject) -> String): JSONObject {
    val buckets = JSONObject()
    for (r in rows) buckets.put(bucketOf(r), buckets.optDouble(bucketOf(r), 0.0) + r.optDouble(amountKey))
    return json("buckets" to buckets, "total" to rows.sumOf { it.optDouble(amountKey) }, "rows" to rows)
}

/** One {label, count, amount} row per [labelOf] group, largest amount first. */
private fun reportRows(records: List<JSONObject>, amountKey: String, labelOf: (JSONObject) -> String): List<JSONObject> =
    records.groupBy(labelOf).map { (label, group) ->
        json("label" to label, "count" to group.size, "amount" to group.sumOf { it.optDouble(amountKey) })
    }.sortedByDescending { it.getDouble("amount") }
