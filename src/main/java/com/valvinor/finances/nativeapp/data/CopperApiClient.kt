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

    /** Vendor and item ids of 0 or below mean none. */
    suspend fun updateTimeEntry(
        entryId: Int,
        contactId: Int,
        entryDate: String,
        hours: Double,
        description: String?,
        vendorId: Int?,
        itemId: Int?,
        isBillable: Boolean,
    ) {
        send("PUT", "time-entries/$entryId", body(
            "contact_id" to contactId, "entry_date" to entryDate, "hours" to hours, "description" to description,
            "vendor_id" to vendorId?.takeIf { it > 0 }, "item_id" to itemId?.takeIf { it > 0 }, "is_billable" to isBillable,
        ))
    }

    suspend fun deleteTimeEntry(id: Int) {
        send("DELETE", "time-entries/$id")
    }

    suspend fun submitTimeEntry(id: Int) {
        send("POST", "time-entries/$id/submit")
    }

    suspend fun employees(): List<EmployeeInfo> = list("GET", "employees").map { o ->
        EmployeeInfo(
            id = o.getInt("id"),
            name = o.getString("name"),
            jobTitle = o.string("job_title"),
            email = o.string("email"),
            city = o.string("city"),
            region = o.string("region"),
            country = o.string("country"),
            tinLast4 = o.string("tin_last4"),
            addressLine1 = o.string("address_line1"),
            postalCode = o.string("postal_code"),
            hireDate = o.string("hire_date"),
        )
    }

    /** Null [id] creates the employee. */
    suspend fun saveEmployee(
        id: Int?,
        name: String,
        jobTitle: String?,
        email: String?,
        city: String?,
        region: String?,
        country: String?,
        addressLine1: String?,
        postalCode: String?,
        hireDate: String?,
        tinLast4: String?,
    ) {
        val b = body(
            "name" to name, "job_title" to jobTitle, "email" to email, "city" to city, "region" to region,
            "country" to country, "address_line1" to addressLine1, "postal_code" to postalCode,
            "hire_date" to hireDate, "tin_last4" to tinLast4,
        )
        if (id == null) send("POST", "employees", b) else send("PUT", "employees/$id", b)
    }

    suspend fun deleteEmployee(id: Int) {
        send("DELETE", "employees/$id")
    }

    /** Contractor count, 1099-NEC form count and that NEC year. */
    suspend fun employeeOverview(): Triple<Int, Int, Int> {
        val o = send("GET", "employee-overview")
        return Triple(o.getInt("contractor_count"), o.getInt("nec_count"), o.getInt("nec_year"))
    }

    suspend fun contractors(): List<ContractorInfo> = list("GET", "contractors").map { o ->
        ContractorInfo(o.getInt("id"), o.getString("name"), o.string("business_name"), o.string("email"), o.string("city"), o.string("tin_last4"))
    }

    /** Null [contractorId] creates the contractor. */
    suspend fun saveContractor(
        contractorId: Int?,
        name: String,
        businessName: String?,
        email: String?,
        city: String?,
        tinLast4: String?,
    ) {
        val b = body("name" to name, "business_name" to businessName, "email" to email, "city" to city, "tin_last4" to tinLast4)
        if (contractorId == null) send("POST", "contractors", b) else send("PUT", "contractors/$contractorId", b)
    }

    suspend fun deleteContractor(contractorId: Int) {
        send("DELETE", "contractors/$contractorId")
    }

    /** The year's 1099-NEC forms and the payer; no year means the server's current one. */
    suspend fun necIndex(year: Int?): NecSnapshot {
        val o = send("GET", "nec" + query("year" to year))
        val p = o.optJSONObject("payer")
        return NecSnapshot(
            year = o.getInt("year"),
            recipientCount = o.optInt("recipient_count"),
            payer = p?.let {
                NecPayerInfo(
                    legalTaxName = it.string("legal_tax_name"),
                    einSet = it.optBoolean("ein_set"),
                    addressLine1 = it.string("address_line1"),
                    addressLine2 = it.string("address_line2"),
                    city = it.string("city"),
                    region = it.string("region"),
                    postalCode = it.string("postal_code"),
                    country = it.string("country"),
                    phone = it.string("phone"),
                )
            },
            forms = o.getJSONArray("forms").objects().map { f ->
                NecFormInfo(
                    id = f.getInt("id"),
                    contactId = f.getInt("contact_id"),
                    calendarYear = f.getInt("calendar_year"),
                    recipientName = f.getString("recipient_name"),
                    recipientBusinessName = f.string("recipient_business_name"),
                    box1 = f.optDouble("box1", 0.0),
                    box4 = f.optDouble("box4", 0.0),
                    isCorrected = f.optBoolean("is_corrected"),
                    notes = f.string("notes"),
                )
            },
        )
    }

    /** The EIN is write-only: null leaves the stored one as it is. */
    suspend fun necPayerSave(
        legalName: String,
        address1: String,
        city: String,
        region: String,
        postal: String,
        country: String,
        phone: String,
        ein: String?,
        address2: String?,
    ) {
        send("PUT", "nec/payer", body(
            "legal_tax_name" to legalName, "ein" to ein, "address_line1" to address1, "address_line2" to address2,
            "city" to city, "region" to region, "postal_code" to postal, "country" to country, "phone" to phone,
        ))
    }

    /** The year's W-2 forms; no year means the server's current one. */
    suspend fun w2Index(year: Int?): W2Snapshot {
        val o = send("GET", "w2" + query("year" to year))
        return W2Snapshot(o.getInt("year"), o.optInt("employee_count"), o.getJSONArray("forms").objects().map { f ->
            val b = f.getJSONObject("form")
            W2FormInfo(
                id = f.getInt("id"),
                contactId = f.getInt("contact_id"),
                calendarYear = f.getInt("calendar_year"),
                employeeName = f.optString("employee_name"),
                form = W2FormData(
                    box1Wages = b.optDouble("box1_wages", 0.0),
                    box2FederalWithheld = b.optDouble("box2_federal_withheld", 0.0),
                    box3SsWages = b.optDouble("box3_ss_wages", 0.0),
                    box4SsTax = b.optDouble("box4_ss_tax", 0.0),
                    box5MedicareWages = b.optDouble("box5_medicare_wages", 0.0),
                    box6MedicareTax = b.optDouble("box6_medicare_tax", 0.0),
                    box16StateWages = b.optDouble("box16_state_wages", 0.0),
                    box17StateTax = b.optDouble("box17_state_tax", 0.0),
                    notes = b.string("notes"),
                ),
                notes = f.string("notes"),
            )
        })
    }

    /** Null [formId] creates the form. */
    suspend fun saveW2(formId: Int?, contactId: Int, year: Int, form: W2FormData) {
        val b = body(
            "contact_id" to contactId, "calendar_year" to year,
            "form" to mapOf(
                "box1_wages" to form.box1Wages, "box2_federal_withheld" to form.box2FederalWithheld,
                "box3_ss_wages" to form.box3SsWages, "box4_ss_tax" to form.box4SsTax,
                "box5_medicare_wages" to form.box5MedicareWages, "box6_medicare_tax" to form.box6MedicareTax,
                "box16_state_wages" to form.box16StateWages, "box17_state_tax" to form.box17StateTax,
                "notes" to form.notes,
            ),
        )
        if (formId == null) send("POST", "w2", b) else send("PUT", "w2/$formId", b)
    }

    suspend fun deleteW2(formId: Int) {
        send("DELETE", "w2/$formId")
    }

    suspend fun payRuns(): List<PayRunInfo> = list("GET", "pay-runs").map(::payRunInfo)

    suspend fun payRun(id: Int): PayRunDetail = payRunDetail(send("GET", "pay-runs/$id"))

    /** The server computes the lines from the employees' time in the period. */
    suspend fun createPayRun(periodStart: String, periodEnd: String, notes: String?): PayRunDetail =
        payRunDetail(send("POST", "pay-runs", body("period_start" to periodStart, "period_end" to periodEnd, "notes" to notes)))

    private fun payRunInfo(o: JSONObject) = PayRunInfo(
        id = o.getInt("id"),
        periodStart = o.getString("period_start"),
        periodEnd = o.getString("period_end"),
        status = o.optString("status"),
        grossTotal = o.optDouble("gross_total", 0.0),
        notes = o.string("notes"),
    )

    private fun payRunDetail(o: JSONObject) = PayRunDetail(
        payRunInfo(o.getJSONObject("pay_run")),
        o.getJSONArray("lines").objects().map { l ->
            PayRunLineInfo(
                id = l.getInt("id"),
                contactId = l.getInt("contact_id"),
                workerName = l.string("worker_name"),
                hours = l.optDouble("hours", 0.0),
                payRate = l.double("pay_rate"),
                salaryAmount = l.double("salary_amount"),
                grossAmount = l.optDouble("gross_amount", 0.0),
            )
        },
    )

    // ── Company ──────────────────────────────────────────────────────────────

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
