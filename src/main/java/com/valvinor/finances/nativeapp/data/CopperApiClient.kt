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

    // ── Settings ─────────────────────────────────────────────────────────────
    suspend fun profile(): UserInfo = user(send("GET", "profile"))

    /** A null password leaves it as it is; a new one needs the current one. */
    suspend fun updateProfile(name: String, email: String, currentPassword: String?, newPassword: String?) {
        send("PUT", "profile", body(
            "name" to name, "email" to email, "current_password" to currentPassword, "new_password" to newPassword,
        ))
    }

    suspend fun devices(): List<DeviceInfo> = list("GET", "devices").map { o ->
        DeviceInfo(o.getInt("id"), o.optString("client_type"), o.optString("label"), o.string("last_used_at"), o.optBoolean("is_current"))
    }

    /** The device's token stops working. */
    suspend fun revokeDevice(id: Int) {
        send("DELETE", "devices/$id")
    }

    /** [fields]: name and type. The creator becomes a member with every section. */
    suspend fun createEntity(fields: Map<String, String>) {
        send("POST", "entities", json(fields))
    }

    suspend fun updateEntity(entityId: Int, fields: Map<String, String>) {
        send("PUT", "entities/$entityId", json(fields))
    }

    suspend fun deleteEntity(entityId: Int) {
        send("DELETE", "entities/$entityId")
    }

    /** The active entity's branding, invoice and mail settings; secrets only as has_* flags. */
    suspend fun entitySettings(): EntitySettings {
        val o = send("GET", "entity-settings")
        return EntitySettings(
            id = o.getInt("id"),
            name = o.getString("name"),
            type = o.optString("type"),
            description = o.string("description"),
            color = o.optString("color"),
            invoiceLegalName = o.string("invoice_legal_name"),
            invoiceEmail = o.string("invoice_email"),
            invoicePhone = o.string("invoice_phone"),
            invoiceWebsite = o.string("invoice_website"),
            invoiceAddressLine1 = o.string("invoice_address_line1"),
            invoiceAddressLine2 = o.string("invoice_address_line2"),
            invoiceCity = o.string("invoice_city"),
            invoiceRegion = o.string("invoice_region"),
            invoicePostalCode = o.string("invoice_postal_code"),
            invoiceCountry = o.string("invoice_country"),
            invoicePaymentInstructions = o.string("invoice_payment_instructions"),
            invoiceAccrualTax = o.optBoolean("invoice_accrual_tax"),
            invoiceReminderDays = o.optString("invoice_reminder_days"),
            mailTransport = o.optString("mail_transport", "smtp"),
            mailFromName = o.string("mail_from_name"),
            mailSmtpHost = o.string("mail_smtp_host"),
            mailSmtpPort = o.optInt("mail_smtp_port", 587),
            mailSmtpUser = o.string("mail_smtp_user"),
            mailSmtpEncryption = o.optString("mail_smtp_encryption", "tls"),
            mailM365TenantId = o.string("mail_m365_tenant_id"),
            mailM365ClientId = o.string("mail_m365_client_id"),
            mailM365Sender = o.string("mail_m365_sender"),
            hasStripeSecret = o.optBoolean("has_stripe_secret"),
            hasStripeWebhookSecret = o.optBoolean("has_stripe_webhook_secret"),
            hasSmtpPassword = o.optBoolean("has_smtp_password"),
            hasM365ClientSecret = o.optBoolean("has_m365_client_secret"),
        )
    }

    /** Sends each secret only when its draft is filled in; answers the user's entities. */
    suspend fun saveEntitySettings(settings: EntitySettings): List<EntityInfo> {
        val s = settings
        val b = body(
            "name" to s.name, "type" to s.type, "description" to s.description, "color" to s.color,
            "invoice_legal_name" to s.invoiceLegalName, "invoice_email" to s.invoiceEmail,
            "invoice_phone" to s.invoicePhone, "invoice_website" to s.invoiceWebsite,
            "invoice_address_line1" to s.invoiceAddressLine1, "invoice_address_line2" to s.invoiceAddressLine2,
            "invoice_city" to s.invoiceCity, "invoice_region" to s.invoiceRegion,
            "invoice_postal_code" to s.invoicePostalCode, "invoice_country" to s.invoiceCountry,
            "invoice_payment_instructions" to s.invoicePaymentInstructions,
            "invoice_accrual_tax" to s.invoiceAccrualTax, "invoice_reminder_days" to s.invoiceReminderDays,
            "mail_transport" to s.mailTransport, "mail_from_name" to s.mailFromName,
            "mail_smtp_host" to s.mailSmtpHost, "mail_smtp_port" to s.mailSmtpPort,
            "mail_smtp_user" to s.mailSmtpUser, "mail_smtp_encryption" to s.mailSmtpEncryption,
            "mail_m365_tenant_id" to s.mailM365TenantId, "mail_m365_client_id" to s.mailM365ClientId,
            "mail_m365_sender" to s.mailM365Sender,
        )
        listOf(
            "stripe_secret_key" to s.stripeSecretKeyDraft, "stripe_webhook_secret" to s.stripeWebhookSecretDraft,
            "mail_smtp_pass" to s.mailSmtpPassDraft, "mail_m365_client_secret" to s.mailM365ClientSecretDraft,
        ).forEach { (k, v) -> if (v.isNotBlank()) b.put(k, v) }
        return entities(send("PUT", "entity-settings", b).getJSONArray("entities"))
    }

    suspend fun entityMembers(): EntityMembersSnapshot {
        val o = send("GET", "entity-members")
        val keys = o.getJSONArray("section_keys")
        val levels = o.optJSONArray("levels") ?: JSONArray()
        return EntityMembersSnapshot(
            members = o.getJSONArray("members").objects().map { m ->
                EntityMemberInfo(
                    userId = m.getInt("user_id"),
                    email = m.optString("email"),
                    displayName = m.optString("display_name"),
                    role = m.optString("role"),
                    isEntityAdmin = m.optBoolean("is_entity_admin"),
                    sections = m.stringMap("sections"),
                )
            },
            sectionKeys = (0 until keys.length()).map { keys.getString(it) },
            sectionLabels = o.stringMap("section_labels"),
            levels = (0 until levels.length()).map { levels.getString(it) },
        )
    }

    /** Adds an existing user, found by email, to the active entity. */
    suspend fun addEntityMember(email: String, displayName: String?, isAdmin: Boolean) {
        send("POST", "entity-members", body("email" to email, "display_name" to displayName, "is_entity_admin" to isAdmin))
    }

    suspend fun updateEntityMember(userId: Int, isAdmin: Boolean, sectionLevels: Map<String, String>) {
        send("PUT", "entity-members/$userId", body("is_entity_admin" to isAdmin, "sections" to sectionLevels))
    }

    suspend fun removeEntityMember(userId: Int) {
        send("DELETE", "entity-members/$userId")
    }

    /** The active entity's data as one JSON document. */
    suspend fun backupExport(): BackupExport {
        val o = send("GET", "backup")
        return BackupExport(o.getString("json"), o.getInt("size_bytes"))
    }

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
