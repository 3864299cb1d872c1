// Server stand-in for the app's back end (a test/dev replacement, not the real service).
package copper.stub

import org.json.JSONObject
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToLong

/** Endpoints of the company area (client-api.md). See the notes at the top of StubServer.kt. */
fun StubServer.registerCompany() {
    // ── Budget: items with the month's actuals summed from stored transactions by category ──
    route("GET", "budget") { req ->
        req.requireAccess("company")
        val ym = YearMonth.of(req.query["year"]?.toInt() ?: YearMonth.now().year, req.query["month"]?.toInt() ?: YearMonth.now().monthValue)
        val monthTx = store.list(req.entityId, "transactions").filter { (it.str("date") ?: "").startsWith(ym.toString()) }
        val categories = store.list(req.entityId, "categories")
        val items = store.list(req.entityId, "budget_items").map { item ->
            val type = item.getString("type")
            val amount = item.optDouble("amount", 0.0)
            val budget = if (item.str("period") == "yearly") amount / 12 else amount
            val categoryId = item.str("category_id")?.toInt()
            val actual = monthTx.filter { it.str("category_id")?.toInt() == categoryId && categoryId != null }
                .filter { it.str("type") == (if (type == "income") "credit" else "debit") }
                .sumOf { it.optDouble("amount", 0.0) }
            json(
                "id" to item.getInt("id"), "name" to item.str("name"), "type" to type,
                "budget" to money(budget), "actual" to money(actual), "variance" to money(budget - actual),
                "category_name" to categories.firstOrNull { it.getInt("id") == categoryId }?.str("name"),
                "category_id" to categoryId, "amount" to amount, "period" to item.str("period"),
            )
        }
        fun total(type: String, key: String) = money(items.filter { it.getString("type") == type }.sumOf { it.getDouble(key) })
        json(
            "year" to ym.year, "month" to ym.monthValue,
            "budget_expense" to total("expense", "budget"), "budget_income" to total("income", "budget"),
            "actual_expense" to money(monthTx.filter { it.str("type") == "debit" }.sumOf { it.optDouble("amount", 0.0) }),
            "actual_income" to money(monthTx.filter { it.str("type") == "credit" }.sumOf { it.optDouble("amount", 0.0) }),
            "items" to items,
        )
    }
    route("POST", "budget/items") { req ->
        req.requireAccess("company", edit = true)
        store.insert(req.entityId, "budget_items", budgetItem(req))
        null
    }
    route("PUT", "budget/items/{id}") { req ->
        req.requireAccess("company", edit = true)
        store.update(req.entityId, "budget_items", req.intParam(), budgetItem(req)) ?: throw ApiError(404, "not_found", "Budget item not found")
        null
    }
    route("DELETE", "budget/items/{id}") { req ->
        req.requireAccess("company", edit = true)
        if (!store.delete(req.entityId, "budget_items", req.intParam())) throw ApiError(404, "not_found", "Budget item not found")
        null
    }

    // ── Assets and their mileage logs ──
    route("GET", "assets") { req ->
        req.requireAccess("company")
        jsonArray(store.list(req.entityId, "assets"))
    }
    route("GET", "assets/{id}") { req ->
        req.requireAccess("company")
        val asset = asset(req)
        json("asset" to asset, "mileage_logs" to store.list(req.entityId, "mileage_logs").filter { it.optInt("asset_id") == asset.getInt("id") }.sortedBy { it.str("log_date") })
    }
    route("POST", "assets") { req ->
        req.requireAccess("company", edit = true)
        val record = json(
            "description" to null, "section179_deduction" to 0.0, "salvage_value" to 0.0, "placed_in_service_date" to null,
            "straight_line_years" to 5, "business_use_percent" to 100.0, "disposed_date" to null, "vehicle_expense_method" to "actual",
        )
        val fields = assetFields(req)
        for (k in fields.keys()) record.put(k, fields.get(k))
        json("id" to store.insert(req.entityId, "assets", record).getInt("id"))
    }
    route("PUT", "assets/{id}") { req ->
        req.requireAccess("company", edit = true)
        store.update(req.entityId, "assets", asset(req).getInt("id"), assetFields(req))
        null
    }
    route("DELETE", "assets/{id}") { req ->
        req.requireAccess("company", edit = true)
        val id = asset(req).getInt("id")
        store.list(req.entityId, "mileage_logs").filter { it.optInt("asset_id") == id }.forEach { store.delete(req.entityId, "mileage_logs", it.getInt("id")) }
        store.delete(req.entityId, "assets", id)
        null
    }
    route("POST", "assets/{id}/mileage") { req ->
        req.requireAccess("company", edit = true)
        val asset = asset(req)
        if (!asset.optBoolean("is_vehicle")) throw ApiError(422, "not_a_vehicle", "Mileage is kept only for vehicles")
        val date = req.body.optString("log_date")
        if (runCatching { LocalDate.parse(date) }.isFailure) throw ApiError(422, "invalid_date", "Enter the trip date as yyyy-MM-dd")
        val miles = req.body.getDouble("miles")
        if (miles <= 0) throw ApiError(422, "invalid_miles", "Miles must be more than zero")
        store.insert(req.entityId, "mileage_logs", json("asset_id" to asset.getInt("id"), "log_date" to date, "miles" to miles, "notes" to req.body.str("notes")))
        null
    }
    route("DELETE", "mileage/{id}") { req ->
        req.requireAccess("company", edit = true)
        if (!store.delete(req.entityId, "mileage_logs", req.intParam())) throw ApiError(404, "not_found", "Mileage log not found")
        null
    }

    // ── Tax filings and their returns; the tax engine is a stand-in (see computeTax) ──
    route("GET", "tax-filings") { req ->
        req.requireAccess("company")
        jsonArray(store.list(req.entityId, "tax_filings").sortedByDescending { it.getInt("tax_year") })
    }
    route("POST", "tax-filings") { req ->
        req.requireAccess("company", edit = true)
        val year = req.body.optInt("tax_year", 0)
        if (year !in 1900..2999) throw ApiError(422, "invalid_year", "Enter a four-digit tax year")
        if (store.list(req.entityId, "tax_filings").any { it.getInt("tax_year") == year }) {
            throw ApiError(409, "duplicate_year", "A $year filing already exists")
        }
        val filing = store.insert(req.entityId, "tax_filings", json(
            "tax_year" to year, "status" to "open", "filing_scope" to "federal", "notes" to null, "updated_at" to LocalDate.now().toString(),
        ))
        ensureReturn(req.entityId, filing.getInt("id"), "FEDERAL")
        json("id" to filing.getInt("id"))
    }
    route("GET", "tax-filings/{id}") { req ->
        req.requireAccess("company")
        val filing = filing(req)
        val returns = store.list(req.entityId, "tax_returns").filter { it.optInt("filing_id") == filing.getInt("id") }.map {
            json("id" to it.getInt("id"), "jurisdiction_code" to it.str("jurisdiction_code"), "display_name" to it.str("display_name"),
                "status" to it.str("status"), "implementation" to it.str("implementation"))
        }
        json("filing" to filing, "returns" to returns)
    }
    route("POST", "tax-filings/{id}/returns") { req ->
        req.requireAccess("company", edit = true)
        val code = req.body.getString("jurisdiction_code").uppercase()
        if (!code.matches(Regex("[A-Z]{2}|FEDERAL"))) throw ApiError(422, "invalid_code", "Unknown jurisdiction $code")
        ensureReturn(req.entityId, filing(req).getInt("id"), code)
        null
    }
    route("GET", "tax-filings/{id}/federal") { req ->
        req.requireAccess("company")
        snapshot(federal(req), federal = true)
    }
    route("PUT", "tax-filings/{id}/federal") { req ->
        req.requireAccess("company", edit = true)
        snapshot(saveForm(req.entityId, federal(req), req.body.getJSONObject("form")), federal = true)
    }
    route("POST", "tax-filings/{id}/federal/dry-run") { req ->
        req.requireAccess("company")
        val ret = federal(req)
        // Computed from the sent form; nothing is stored.
        snapshot(ret.put("form", merged(ret.getJSONObject("form"), req.body.optJSONObject("form") ?: JSONObject())), federal = true)
    }
    route("POST", "tax-filings/{id}/federal/mark-booked") { req ->
        req.requireAccess("company", edit = true)
        snapshot(store.update(req.entityId, "tax_returns", federal(req).getInt("id"), json("status" to "booked"))!!, federal = true)
    }
    route("GET", "tax-filings/{id}/returns/{code}") { req ->
        req.requireAccess("company")
        snapshot(taxReturn(req))
    }
    route("PUT", "tax-filings/{id}/returns/{code}") { req ->
        req.requireAccess("company", edit = true)
        snapshot(saveForm(req.entityId, taxReturn(req), req.body.getJSONObject("form")))
    }
    route("POST", "tax-filings/{id}/returns/{code}/apply-from-books") { req ->
        req.requireAccess("company", edit = true)
        val ret = taxReturn(req)
        val year = filing(req).getInt("tax_year").toString()
        val tx = store.list(req.entityId, "transactions").filter { (it.str("date") ?: "").startsWith(year) && !it.optBoolean("is_transfer") }
        val income = money(tx.filter { it.str("type") == "credit" }.sumOf { it.optDouble("amount", 0.0) })
        val expenses = money(tx.filter { it.str("type") == "debit" }.sumOf { it.optDouble("amount", 0.0) })
        val books = if (ret.str("jurisdiction_code") == "FEDERAL") json("schedule_c_net" to money(income - expenses))
        else json("business_income" to income, "business_expenses" to expenses)
        snapshot(saveForm(req.entityId, ret, books))
    }
    route("PUT", "tax-returns/{rid}") { req ->
        req.requireAccess("company", edit = true)
        saveForm(req.entityId, returnById(req), req.body.getJSONObject("form"))
        null
    }
    route("POST", "tax-returns/{rid}/submit") { req ->
        req.requireAccess("company", edit = true)
        val status = if (req.body.optBoolean("accepted")) "accepted" else "submitted"
        store.update(req.entityId, "tax_returns", returnById(req).getInt("id"), json("status" to status))
        null
    }
    route("POST", "tax-returns/{rid}/accept") { req ->
        req.requireAccess("company", edit = true)
        val ret = returnById(req)
        if (ret.str("status") != "submitted") throw ApiError(409, "not_submitted", "Submit the return before accepting it")
        store.update(req.entityId, "tax_returns", ret.getInt("id"), json("status" to "accepted"))
        null
    }

    // ── Advisor: stored answers; recommendations and chat replies computed from the entity's numbers ──
    route("GET", "advisor") { req ->
        req.requireAccess("company")
        val answers = store.list(req.entityId, "advisor_answers").firstOrNull()?.optJSONObject("answers") ?: JSONObject()
        val n = advisorNumbers(req.entityId)
        val recs = mutableListOf<JSONObject>()
        val months = if (n.expenses > 0) n.cash / n.expenses else Double.POSITIVE_INFINITY
        if (months < (answers.str("reserve_months")?.toDoubleOrNull() ?: 3.0)) {
            recs += json("id" to "reserve", "title" to "Build your cash reserve", "body" to "Cash covers ${f2(months, 1)} months of this month's expenses.")
        } else {
            recs += json("id" to "reserve", "title" to "Cash reserve on track", "body" to "Cash of ${f2(n.cash)} covers this month's expenses.")
        }
        if (n.expenses > n.income) {
            recs += json("id" to "spending", "title" to "Spending exceeds income", "body" to "This month: income ${f2(n.income)}, expenses ${f2(n.expenses)}.")
        }
        if (answers.str("retirement_plan")?.lowercase() in setOf("no", "none")) {
            recs += json("id" to "retirement", "title" to "Start a retirement plan", "body" to "You answered that no retirement plan is in place.")
        }
        json(
            "questions" to ADVISOR_QUESTIONS.map { (id, group, prompt) -> json("id" to id, "group" to group, "type" to "text", "prompt" to prompt, "options" to null) },
            "answers" to answers,
            "indicators" to json("cash_total" to n.cash, "month_income" to n.income, "month_expenses" to n.expenses),
            "recommendations" to recs,
            "llm_enabled" to true,
        )
    }
    route("PUT", "advisor/answers") { req ->
        req.requireAccess("company", edit = true)
        val answers = req.body.getJSONObject("answers")
        val row = store.list(req.entityId, "advisor_answers").firstOrNull()
        if (row == null) store.insert(req.entityId, "advisor_answers", json("answers" to answers))
        else store.update(req.entityId, "advisor_answers", row.getInt("id"), json("answers" to answers))
        null
    }
    route("POST", "advisor/chat") { req ->
        req.requireAccess("company")
        val message = req.body.optString("message").trim()
        if (message.isEmpty()) throw ApiError(422, "empty_message", "Enter a message")
        val n = advisorNumbers(req.entityId)
        json("reply" to "About \"$message\": cash on hand is ${f2(n.cash)}; this month's income is " +
            "${f2(n.income)} and expenses are ${f2(n.expenses)}.")
    }
}

private val ADVISOR_QUESTIONS = listOf(
    Triple("goal", "Goals", "What is your main financial goal this year?"),
    Triple("reserve_months", "Goals", "How many months of expenses should your cash reserve cover?"),
    Triple("retirement_plan", "Retirement", "Which retirement plan do you contribute to (or \"no\")?"),
)

private class AdvisorNumbers(val cash: Double, val income: Double, val expenses: Double)

private fun StubServer.advisorNumbers(entityId: Int): AdvisorNumbers {
    val month = YearMonth.now().toString()
    val tx = store.list(entityId, "transactions").filter { (it.str("date") ?: "").startsWith(month) }
    return AdvisorNumbers(
        cashTotal(entityId),
        tx.filter { it.str("type") == "credit" }.sumOf { it.optDouble("amount", 0.0) },
        tx.filter { it.str("type") == "debit" }.sumOf { it.optDouble("amount", 0.0) },
    )
}

private fun money(v: Double): Double = (v * 100).roundToLong() / 100.0

private fun f2(v: Double, digits: Int = 2): String = String.format(Locale.US, "%.${digits}f", v)

/** A budget item from the request: a name (or the category's) and a type of expense or income. */
private fun StubServer.budgetItem(req: Req): JSONObject {
    val b = req.body
    val type = b.optString("type").trim()
    if (type != "expense" && type != "income") throw ApiError(422, "invalid_type", "Type must be expense or income")
    val categoryId = b.str("category_id")?.toInt()
    val category = categoryId?.let { id -> store.list(req.entityId, "categories").firstOrNull { it.getInt("id") == id } }
    val name = b.str("name")?.trim()?.ifEmpty { null } ?: category?.str("name")
        ?: throw ApiError(422, "invalid_name", "Enter a name or pick a category")
    return json("name" to name, "type" to type, "amount" to b.getDouble("amount"), "period" to (b.str("period") ?: "monthly"), "category_id" to categoryId)
}

private fun StubServer.asset(req: Req): JSONObject =
    store.find(req.entityId, "assets", req.intParam()) ?: throw ApiError(404, "not_found", "Asset not found")

/** The asset fields the form sends; a name is required. */
private fun assetFields(req: Req): JSONObject {
    val b = req.body
    if (b.optString("name").isBlank()) throw ApiError(422, "invalid_name", "Enter the asset's name")
    val out = JSONObject()
    for (k in listOf("name", "asset_type", "cost_basis", "acquisition_date", "depreciation_method", "is_vehicle", "notes")) {
        if (b.has(k)) out.put(k, b.get(k))
    }
    return out
}

private fun StubServer.filing(req: Req): JSONObject =
    store.find(req.entityId, "tax_filings", req.intParam()) ?: throw ApiError(404, "not_found", "Tax filing not found")

private fun StubServer.ensureReturn(entityId: Int, filingId: Int, code: String): JSONObject =
    store.list(entityId, "tax_returns").firstOrNull { it.optInt("filing_id") == filingId && it.str("jurisdiction_code") == code }
        ?: store.insert(entityId, "tax_returns", json(
            "filing_id" to filingId, "jurisdiction_code" to code,
            "display_name" to if (code == "FEDERAL") "Federal return" else "$code state return",
            "status" to "draft", "implementation" to "stand-in",
            "form" to if (code == "FEDERAL") {
                json("filing_status" to "single", "w2_wages" to "0", "use_standard_deduction" to "true")
            } else {
                json("business_income" to "0", "business_expenses" to "0", "state_tax_withheld" to "0")
            },
        ))

private fun StubServer.federal(req: Req): JSONObject = ensureReturn(req.entityId, filing(req).getInt("id"), "FEDERAL")

private fun StubServer.taxReturn(req: Req): JSONObject {
    val filingId = filing(req).getInt("id")
    val code = req.params.getValue("code").uppercase()
    return store.list(req.entityId, "tax_returns").firstOrNull { it.optInt("filing_id") == filingId && it.str("jurisdiction_code") == code }
        ?: throw ApiError(404, "not_found", "No $code return on this filing")
}

private fun StubServer.returnById(req: Req): JSONObject =
    store.find(req.entityId, "tax_returns", req.intParam("rid")) ?: throw ApiError(404, "not_found", "Tax return not found")

/** Stores [changes] (values as text) over the return's form; returns the updated return. */
private fun StubServer.saveForm(entityId: Int, ret: JSONObject, changes: JSONObject): JSONObject {
    if (ret.str("status") in setOf("submitted", "accepted")) throw ApiError(409, "locked", "A ${ret.str("status")} return can't be changed")
    return store.update(entityId, "tax_returns", ret.getInt("id"), json("form" to merged(ret.getJSONObject("form"), changes)))!!
}

private fun merged(form: JSONObject, changes: JSONObject): JSONObject {
    val out = copy(form)
    for (k in changes.keys()) out.put(k, if (changes.isNull(k)) "" else changes.get(k).toString())
    return out
}

/** The snapshot shape of both TaxFederalSnapshot and TaxReturnSnapshot. */
private fun snapshot(ret: JSONObject, federal: Boolean = false): JSONObject {
    val form = ret.getJSONObject("form")
    return json(
        "filing_id" to ret.getInt("filing_id"), "return_id" to ret.getInt("id"),
        "jurisdiction_code" to if (federal) "FEDERAL" else ret.str("jurisdiction_code"),
        "status" to ret.str("status"), "form" to form, "computed" to computeTax(ret.str("jurisdiction_code") == "FEDERAL", form),
    )
}

/** Stand-in for the tax engine: totals from the form, a flat 12% federal and 5% state rate. */
private fun computeTax(federal: Boolean, form: JSONObject): JSONObject {
    fun n(k: String) = form.str(k)?.toDoubleOrNull() ?: 0.0
    fun f(v: Double) = f2(money(v))
    return if (federal) {
        val income = n("w2_wages") + n("interest_income") + n("ordinary_dividends") + n("schedule_c_net")
        val agi = income - n("adjustments_total")
        val deduction = if (form.str("use_standard_deduction")?.lowercase() == "false") n("itemized_deductions") else 14600.0
        val taxable = max(0.0, agi - deduction)
        val tax = taxable * 0.12
        json("total_income" to f(income), "agi" to f(agi), "deduction" to f(deduction), "taxable_income" to f(taxable),
            "tax" to f(tax), "balance_due" to f(tax - n("federal_tax_withheld") - n("estimated_tax_payments")))
    } else {
        val taxable = max(0.0, n("business_income") - n("business_expenses"))
        json("taxable_income" to f(taxable), "tax" to f(taxable * 0.05), "balance_due" to f(taxable * 0.05 - n("state_tax_withheld")))
    }
}
