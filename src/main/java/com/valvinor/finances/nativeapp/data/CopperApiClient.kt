package com.valvinor.finances.nativeapp.data

import com.valvinor.finances.nativeapp.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client of the Copper back end. Every call is a suspend function that does its own IO on
 * Dispatchers.IO. JSON keys are snake_case, dates yyyy-MM-dd; updates are sent as PUT. A non-2xx
 * answer becomes an [ApiException] with the body's `{"error":{"code","message"}}`, or
 * `("http_error", "HTTP <status>")` without one; an IOException passes through.
 *
 * The base URL is [BuildConfig.COPPER_API_BASE] unless the system property `copper.api.base` is set.
 */
class CopperApiClient(private val tokenStore: TokenStore) {

    private val baseUrl: String
        get() = (System.getProperty("copper.api.base") ?: BuildConfig.COPPER_API_BASE).let {
            if (it.endsWith("/")) it else "$it/"
        }

    // ── Session ──────────────────────────────────────────────────────────────
    suspend fun login(email: String, password: String, clientName: String): Triple<String, UserInfo, List<EntityInfo>> {
        val o = send("POST", "auth/login", body("email" to email, "password" to password, "client_name" to clientName))
        val token = o.getString("token")
        tokenStore.setToken(token)
        tokenStore.setEntityId(o.int("active_entity_id"))
        return Triple(token, user(o.getJSONObject("user")), entities(o.getJSONArray("entities")))
    }

    suspend fun logout() {
        send("POST", "auth/logout")
        tokenStore.setToken(null)
    }

    suspend fun me(): Pair<UserInfo, List<EntityInfo>> {
        val o = send("GET", "me")
        o.int("active_entity_id")?.let { tokenStore.setEntityId(it) }
        return user(o.getJSONObject("user")) to entities(o.getJSONArray("entities"))
    }

    suspend fun setEntity(entityId: Int): List<EntityInfo> {
        val o = send("PUT", "session/entity", body("entity_id" to entityId))
        tokenStore.setEntityId(o.int("active_entity_id") ?: entityId)
        return entities(o.getJSONArray("entities"))
    }

    suspend fun nav(): NavInfo {
        val o = send("GET", "nav")
        return NavInfo(
            activeEntityId = o.int("active_entity_id"),
            sections = o.stringMap("sections"),
            canAccessMyTime = o.optBoolean("can_access_my_time"),
            user = user(o.getJSONObject("user")),
            entities = entities(o.getJSONArray("entities")),
        )
    }

    suspend fun dashboard(): DashboardSnapshot {
        val o = send("GET", "dashboard")
        return DashboardSnapshot(
            entityId = o.getInt("entity_id"),
            cashTotal = o.getDouble("cash_total"),
            monthIncome = o.getDouble("month_income"),
            monthExpenses = o.getDouble("month_expenses"),
            openInvoiceCount = o.getInt("open_invoice_count"),
            openInvoiceTotal = o.getDouble("open_invoice_total"),
            pendingBillCount = o.getInt("pending_bill_count"),
            pendingBillTotal = o.getDouble("pending_bill_total"),
            showBanking = o.optBoolean("show_banking"),
            showCustomer = o.optBoolean("show_customer"),
            showVendor = o.optBoolean("show_vendor"),
            showCompany = o.optBoolean("show_company"),
            showEmployee = o.optBoolean("show_employee"),
        )
    }

    private fun user(o: JSONObject) = UserInfo(o.getInt("id"), o.getString("email"), o.getString("name"))

    private fun entities(a: JSONArray) = a.objects().map { o ->
        EntityInfo(
            id = o.getInt("id"),
            name = o.getString("name"),
            type = o.optString("type"),
            netBalance = o.double("net_balance"),
            licensed = o.optBoolean("licensed"),
            sections = o.stringMap("sections"),
        )
    }

    // ── Banking ──────────────────────────────────────────────────────────────
    suspend fun accounts(): List<AccountInfo> = list("GET", "accounts").map { o ->
        AccountInfo(
            id = o.getInt("id"),
            name = o.getString("name"),
            type = o.getString("type"),
            institution = o.string("institution"),
            balance = o.optDouble("balance", 0.0),
            currency = o.optString("currency", "USD"),
            mask = o.string("mask"),
        )
    }

    /** One page of transactions and the total count of the filter. */
    suspend fun transactions(limit: Int = 50, offset: Int = 0, accountId: Int? = null): Pair<List<TxInfo>, Int> {
        val o = send("GET", "transactions" + query("limit" to limit, "offset" to offset, "account_id" to accountId))
        return o.getJSONArray("items").objects().map(::tx) to o.getInt("total")
    }

    private fun tx(o: JSONObject) = TxInfo(
        id = o.getInt("id"),
        date = o.getString("date"),
        description = o.getString("description"),
        amount = o.getDouble("amount"),
        type = o.getString("type"),
        accountName = o.optString("account_name"),
        categoryName = o.string("category_name"),
        status = o.optString("status", "cleared"),
        accountId = o.int("account_id"),
        categoryId = o.int("category_id"),
        notes = o.string("notes"),
        isTransfer = o.optBoolean("is_transfer"),
    )

    suspend fun categories(): List<CategoryInfo> = list("GET", "categories").map { o ->
        CategoryInfo(o.getInt("id"), o.int("parent_id"), o.getString("name"), o.optString("color"), o.optString("type"))
    }

    // ── Bank sync ────────────────────────────────────────────────────────────
    suspend fun runBankSync(): BankSyncResult {
        val o = send("POST", "bank-sync")
        val errors = o.optJSONArray("errors") ?: JSONArray()
        return BankSyncResult(o.optInt("imported"), o.optInt("updated"), o.optInt("removed"), (0 until errors.length()).map { errors.getString(it) })
    }

    // ── Customer ─────────────────────────────────────────────────────────────
    suspend fun invoices(): List<InvoiceInfo> = list("GET", "invoices").map(::invoice)

    private fun invoice(o: JSONObject) = InvoiceInfo(
        id = o.getInt("id"),
        number = o.optString("number"),
        status = o.optString("status"),
        documentType = o.optString("document_type", "invoice"),
        issueDate = o.optString("issue_date"),
        dueDate = o.string("due_date"),
        vendorName = o.optString("vendor_name"),
        total = o.optDouble("total", 0.0),
        balanceDue = o.optDouble("balance_due", 0.0),
        amountPaid = o.optDouble("amount_paid", 0.0),
        currency = o.optString("currency", "USD"),
        vendorId = o.int("vendor_id"),
    )

    suspend fun customers(): List<CustomerInfo> = list("GET", "customers").map { o ->
        CustomerInfo(
            id = o.getInt("id"),
            name = o.getString("name"),
            companyName = o.string("company_name"),
            email = o.string("email"),
            phone = o.string("phone"),
            city = o.string("city"),
            addressLine1 = o.string("address_line1"),
            addressLine2 = o.string("address_line2"),
            region = o.string("region"),
            postalCode = o.string("postal_code"),
            country = o.string("country"),
            taxId = o.string("tax_id"),
            notes = o.string("notes"),
            categoryId = o.int("category_id"),
            heatRate = o.double("heat_rate") ?: 100.0,
        )
    }

    suspend fun products(): List<ProductInfo> = list("GET", "products").map { o ->
        ProductInfo(
            id = o.getInt("id"),
            name = o.getString("name"),
            sku = o.string("sku"),
            unitPrice = o.optDouble("unit_price", 0.0),
            description = o.string("description"),
            isActive = o.optBoolean("is_active", true),
            taxable = o.optBoolean("taxable", true),
        )
    }

    // ── Vendor ───────────────────────────────────────────────────────────────
    suspend fun bills(year: Int, month: Int): List<BillInfo> =
        list("GET", "bills" + query("year" to year, "month" to month)).map(::bill)

    private fun bill(o: JSONObject) = BillInfo(
        id = o.getInt("id"),
        vendor = o.optString("vendor"),
        descriptor = o.optString("descriptor"),
        amount = o.optDouble("amount", 0.0),
        status = o.optString("status"),
        categoryName = o.optString("category_name"),
        periodMonth = o.optString("period_month"),
        notes = o.string("notes"),
        txDate = o.string("tx_date"),
        categoryId = o.int("category_id"),
        vendorId = o.int("vendor_id"),
    )

    // ── Employee and time ────────────────────────────────────────────────────
    suspend fun timeEntries(from: String, to: String): TimeEntriesSnapshot {
        val o = send("GET", "time-entries" + query("from" to from, "to" to to))
        return TimeEntriesSnapshot(o.getJSONArray("entries").objects().map(::timeEntry), o.int("self_contact_id"), o.optBoolean("can_edit"))
    }

    private fun timeEntry(o: JSONObject) = TimeEntryInfo(
        id = o.getInt("id"),
        contactId = o.getInt("contact_id"),
        workerName = o.string("worker_name"),
        vendorId = o.int("vendor_id"),
        customerName = o.string("customer_name"),
        itemId = o.int("item_id"),
        serviceName = o.string("service_name"),
        entryDate = o.getString("entry_date"),
        durationMinutes = o.optInt("duration_minutes"),
        hours = o.optDouble("hours", 0.0),
        description = o.string("description"),
        isBillable = o.optBoolean("is_billable"),
        billRate = o.double("bill_rate"),
        payRate = o.double("pay_rate"),
        status = o.optString("status"),
        invoiceId = o.int("invoice_id"),
        payRunId = o.int("pay_run_id"),
    )

    suspend fun createTimeEntry(
        contactId: Int,
        entryDate: String,
        hours: Double,
        description: String?,
        vendorId: Int?,
        itemId: Int?,
        isBillable: Boolean,
    ) {
        send("POST", "time-entries", body(
            "contact_id" to contactId, "entry_date" to entryDate, "hours" to hours, "description" to description,
            "vendor_id" to vendorId, "item_id" to itemId, "is_billable" to isBillable,
        ))
    }

    // ── Company ──────────────────────────────────────────────────────────────
    suspend fun budget(): BudgetSnapshot {
        val o = send("GET", "budget")
        return BudgetSnapshot(
            year = o.getInt("year"),
            month = o.getInt("month"),
            budgetExpense = o.optDouble("budget_expense", 0.0),
            budgetIncome = o.optDouble("budget_income", 0.0),
            actualExpense = o.optDouble("actual_expense", 0.0),
            actualIncome = o.optDouble("actual_income", 0.0),
            items = o.getJSONArray("items").objects().map { i ->
                BudgetItemInfo(
                    id = i.getInt("id"),
                    name = i.getString("name"),
                    type = i.getString("type"),
                    budget = i.optDouble("budget", 0.0),
                    actual = i.optDouble("actual", 0.0),
                    variance = i.optDouble("variance", 0.0),
                    categoryName = i.string("category_name"),
                    categoryId = i.int("category_id"),
                    amount = i.optDouble("amount", 0.0),
                    period = i.optString("period", "monthly"),
                )
            },
        )
    }

    suspend fun createBudgetItem(name: String?, categoryId: Int?, amount: Double, period: String, type: String) {
        send("POST", "budget/items", budgetItemBody(name, categoryId, amount, period, type))
    }

    suspend fun updateBudgetItem(itemId: Int, name: String?, categoryId: Int?, amount: Double, period: String, type: String) {
        send("PUT", "budget/items/$itemId", budgetItemBody(name, categoryId, amount, period, type))
    }

    suspend fun deleteBudgetItem(itemId: Int) {
        send("DELETE", "budget/items/$itemId")
    }

    private fun budgetItemBody(name: String?, categoryId: Int?, amount: Double, period: String, type: String) =
        body("name" to name, "category_id" to categoryId, "amount" to amount, "period" to period, "type" to type)

    suspend fun assets(): List<AssetInfo> = list("GET", "assets").map { o ->
        AssetInfo(
            id = o.getInt("id"),
            name = o.getString("name"),
            assetType = o.optString("asset_type"),
            costBasis = o.optDouble("cost_basis", 0.0),
            acquisitionDate = o.string("acquisition_date"),
            depreciationMethod = o.optString("depreciation_method"),
        )
    }

    /** One asset with its mileage logs. */
    suspend fun assetDetail(assetId: Int): AssetDetail {
        val o = send("GET", "assets/$assetId")
        val a = o.getJSONObject("asset")
        return AssetDetail(
            asset = AssetDetailInfo(
                id = a.getInt("id"),
                name = a.getString("name"),
                description = a.string("description"),
                assetType = a.optString("asset_type"),
                isVehicle = a.optBoolean("is_vehicle"),
                acquisitionDate = a.string("acquisition_date"),
                costBasis = a.optDouble("cost_basis", 0.0),
                section179Deduction = a.optDouble("section179_deduction", 0.0),
                salvageValue = a.optDouble("salvage_value", 0.0),
                placedInServiceDate = a.string("placed_in_service_date"),
                depreciationMethod = a.optString("depreciation_method"),
                straightLineYears = a.int("straight_line_years"),
                businessUsePercent = a.optDouble("business_use_percent", 100.0),
                disposedDate = a.string("disposed_date"),
                notes = a.string("notes"),
                vehicleExpenseMethod = a.optString("vehicle_expense_method"),
            ),
            mileageLogs = o.getJSONArray("mileage_logs").objects().map { m ->
                MileageLogInfo(m.getInt("id"), m.getString("log_date"), m.optDouble("miles", 0.0), m.string("notes"))
            },
        )
    }

    /** [body] keys are already snake_case; answers the new asset's id. */
    suspend fun createAsset(body: Map<String, Any?>): Int = send("POST", "assets", json(body)).getInt("id")

    suspend fun updateAsset(assetId: Int, body: Map<String, Any?>) {
        send("PUT", "assets/$assetId", json(body))
    }

    suspend fun deleteAsset(assetId: Int) {
        send("DELETE", "assets/$assetId")
    }

    suspend fun addMileage(assetId: Int, logDate: String, miles: Double, notes: String?) {
        send("POST", "assets/$assetId/mileage", body("log_date" to logDate, "miles" to miles, "notes" to notes))
    }

    suspend fun deleteMileage(logId: Int) {
        send("DELETE", "mileage/$logId")
    }

    suspend fun taxes(): List<TaxFilingInfo> = list("GET", "tax-filings").map(::taxFiling)

    private fun taxFiling(o: JSONObject) = TaxFilingInfo(
        id = o.getInt("id"),
        taxYear = o.getInt("tax_year"),
        status = o.optString("status"),
        filingScope = o.string("filing_scope"),
        notes = o.string("notes"),
        updatedAt = o.string("updated_at"),
    )

    /** Creates the filing of [year]; answers its id. */
    suspend fun createTaxFiling(year: Int): Int = send("POST", "tax-filings", body("tax_year" to year)).getInt("id")

    suspend fun taxDetail(filingId: Int): TaxDetail {
        val o = send("GET", "tax-filings/$filingId")
        return TaxDetail(
            filing = taxFiling(o.getJSONObject("filing")),
            returns = o.getJSONArray("returns").objects().map { r ->
                TaxReturnInfo(r.getInt("id"), r.getString("jurisdiction_code"), r.optString("display_name"), r.optString("status"), r.optString("implementation"))
            },
        )
    }

    /** Creates the filing's return of [code] unless it exists. */
    suspend fun ensureTaxReturn(filingId: Int, code: String) {
        send("POST", "tax-filings/$filingId/returns", body("jurisdiction_code" to code))
    }

    suspend fun taxFederal(filingId: Int): TaxFederalSnapshot = taxFederalSnapshot(send("GET", "tax-filings/$filingId/federal"))

    suspend fun saveTaxFederal(filingId: Int, payload: Map<String, Any?>): TaxFederalSnapshot =
        taxFederalSnapshot(send("PUT", "tax-filings/$filingId/federal", body("form" to payload)))

    /** Computes [form] without storing it. */
    suspend fun dryRunTaxFederal(filingId: Int, form: Map<String, Any?>): TaxFederalSnapshot =
        taxFederalSnapshot(send("POST", "tax-filings/$filingId/federal/dry-run", body("form" to form)))

    suspend fun taxFederalMarkBooked(filingId: Int): TaxFederalSnapshot =
        taxFederalSnapshot(send("POST", "tax-filings/$filingId/federal/mark-booked"))

    private fun taxFederalSnapshot(o: JSONObject) = TaxFederalSnapshot(
        o.getInt("filing_id"), o.getInt("return_id"), o.optString("status"), o.stringMap("form"), o.stringMap("computed"),
    )

    /** Submits a return; with `accepted = true` the submission is also accepted. */
    suspend fun taxFederalSubmit(returnId: Int, body: TaxSubmitPayload? = null) {
        send("POST", "tax-returns/$returnId/submit", body?.let { this.body("accepted" to it.accepted) })
    }

    suspend fun taxReturn(filingId: Int, code: String): TaxReturnSnapshot = taxReturnSnapshot(send("GET", "tax-filings/$filingId/returns/$code"))

    suspend fun saveTaxReturn(filingId: Int, code: String, payload: Map<String, Any?>): TaxReturnSnapshot =
        taxReturnSnapshot(send("PUT", "tax-filings/$filingId/returns/$code", body("form" to payload)))

    /** Fills the return's form from the books (stored income and expenses of the tax year). */
    suspend fun applyTaxReturnFromBooks(filingId: Int, code: String): TaxReturnSnapshot =
        taxReturnSnapshot(send("POST", "tax-filings/$filingId/returns/$code/apply-from-books"))

    private fun taxReturnSnapshot(o: JSONObject) = TaxReturnSnapshot(
        o.getInt("filing_id"), o.getString("jurisdiction_code"), o.getInt("return_id"), o.optString("status"),
        o.stringMap("form"), o.stringMap("computed"),
    )

    suspend fun taxPatch(returnId: Int, update: TaxFormUpdate) {
        send("PUT", "tax-returns/$returnId", body("form" to update.form))
    }

    suspend fun taxSubmit(returnId: Int) {
        send("POST", "tax-returns/$returnId/submit")
    }

    suspend fun taxAccept(returnId: Int, body: TaxSubmitPayload) {
        send("POST", "tax-returns/$returnId/accept", this.body("accepted" to body.accepted))
    }

    suspend fun advisorBundle(): AdvisorBundle {
        val o = send("GET", "advisor")
        return AdvisorBundle(
            questions = o.getJSONArray("questions").objects().map { q ->
                val options = q.optJSONArray("options")
                AdvisorQuestion(
                    q.getString("id"), q.optString("group"), q.optString("type"), q.getString("prompt"),
                    options?.let { a -> (0 until a.length()).map { a.getString(it) } },
                )
            },
            answers = o.stringMap("answers"),
            indicators = o.stringMap("indicators"),
            recommendations = o.getJSONArray("recommendations").objects().map { r ->
                AdvisorRecommendation(r.getString("id"), r.getString("title"), r.optString("body"))
            },
            llmEnabled = o.optBoolean("llm_enabled"),
        )
    }

    suspend fun saveAdvisor(answers: Map<String, String>) {
        send("PUT", "advisor/answers", body("answers" to answers))
    }

    /** The advisor's reply to [message], given the earlier [history]. */
    suspend fun advisorChat(message: String, history: List<ChatMessage>): String {
        val turns = history.map { mapOf("role" to it.role, "content" to it.content) }
        return send("POST", "advisor/chat", body("message" to message, "history" to turns)).getString("reply")
    }

    // ── Settings ─────────────────────────────────────────────────────────────

    // ── HTTP and JSON ────────────────────────────────────────────────────────
    /** Sends one request; the answer's text, or "" for an empty body. */
    private suspend fun call(method: String, path: String, body: Any? = null): String = withContext(Dispatchers.IO) {
        val token = tokenStore.getToken()
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            conn.setRequestProperty("Accept", "application/json")
            if (!token.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { it.readBytes().decodeToString() }.orEmpty()
            if (status !in 200..299) {
                val error = runCatching { JSONObject(text).getJSONObject("error") }.getOrNull()
                throw if (error != null) {
                    ApiException(error.optString("code", "http_error"), error.optString("message", "HTTP $status"), status)
                } else {
                    ApiException("http_error", "HTTP $status", status)
                }
            }
            text
        } finally {
            conn.disconnect()
        }
    }

    private suspend fun send(method: String, path: String, body: Any? = null): JSONObject =
        call(method, path, body).let { if (it.isBlank()) JSONObject() else JSONObject(it) }

    private suspend fun list(method: String, path: String, body: Any? = null): List<JSONObject> =
        JSONArray(call(method, path, body)).objects()

    /** A JSON body; a null value is sent as JSON null, a Map or List as an object or array. */
    private fun body(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply {
        pairs.forEach { (k, v) -> put(k, json(v)) }
    }

    private fun json(v: Any?): Any = when (v) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().apply { v.forEach { (k, x) -> put(k.toString(), json(x)) } }
        is Collection<*> -> JSONArray().apply { v.forEach { put(json(it)) } }
        else -> v
    }

    /** A query string of the non-null pairs, or "" when none is set. */
    private fun query(vararg pairs: Pair<String, Any?>): String =
        pairs.filter { it.second != null }
            .joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v.toString(), "UTF-8") }
            .let { if (it.isEmpty()) "" else "?$it" }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    private fun JSONObject.string(key: String): String? = if (has(key) && !isNull(key)) getString(key) else null

    private fun JSONObject.int(key: String): Int? = if (has(key) && !isNull(key)) getInt(key) else null

    private fun JSONObject.double(key: String): Double? = if (has(key) && !isNull(key)) getDouble(key) else null

    private fun JSONObject.stringMap(key: String): Map<String, String> {
        val o = optJSONObject(key) ?: return emptyMap()
        return o.keys().asSequence().associateWith { o.get(it).toString() }
    }
}
