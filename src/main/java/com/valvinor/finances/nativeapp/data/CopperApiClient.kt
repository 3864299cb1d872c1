/*
 * Wraps the back end's JSON REST API as typed suspend calls for the app's screens, grouped by
 * section: session, banking, bank sync, customers, vendors, employees and time, company, and
 * settings. Each public method builds its path, and where needed a JSON body with `body`/`json` or
 * a query with `query`. It sends them through `send` (an object answer) or `list` (an array
 * answer), which both go through `call`, and then maps the answer into model classes with private
 * mappers and the nullable `JSONObject` helpers at the end. The shared state is the injected
 * `TokenStore`: `call` reads the token on every request, `login` writes the token and entity id,
 * `logout` clears the token, and `me` and `setEntity` refresh the entity id. A session therefore
 * starts with `login`, and later calls carry whatever token is stored at the moment they run.
 */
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

    /**
     * A getter, not a stored value, so the system property is read again on every request; setting
     * `copper.api.base` at run time redirects the next call without rebuilding the client.
     */
    private val baseUrl: String
        get() = (System.getProperty("copper.api.base") ?: BuildConfig.COPPER_API_BASE).let {
            if (it.endsWith("/")) it else "$it/"
        }

    // ── Session ──────────────────────────────────────────────────────────────
    suspend fun login(email: String, password: String, clientName: String): Triple<String, UserInfo, List<EntityInfo>> {
        // The login request runs with whatever token is stored, since `call` adds a Bearer header
        // only for a non-blank token; the answer must hold `token`, `user` and `entities`, or
        // `getString`/`getJSONObject`/`getJSONArray` throw a JSONException.
        val o = send("POST", "auth/login", body("email" to email, "password" to password, "client_name" to clientName))
        val token = o.getString("token")
        // The token is stored before `user` and `entities` are parsed, so a malformed user or
        // entities part still leaves the new token saved even though login throws.
        tokenStore.setToken(token)
        // `int` gives null when `active_entity_id` is missing or JSON null, and that null is
        // passed straight to the store, unlike `me`, which only writes a non-null id.
        tokenStore.setEntityId(o.int("active_entity_id"))
        return Triple(token, user(o.getJSONObject("user")), entities(o.getJSONArray("entities")))
    }

    suspend fun logout() {
        // If the request throws (an ApiException or IOException), the next line never runs and the
        // stored token stays as it was.
        send("POST", "auth/logout")
        tokenStore.setToken(null)
    }

    suspend fun me(): Pair<UserInfo, List<EntityInfo>> {
        val o = send("GET", "me")
        // The entity id is written only when the answer carries a non-null one, so a missing field
        // keeps the previously stored id.
        o.int("active_entity_id")?.let { tokenStore.setEntityId(it) }
        return user(o.getJSONObject("user")) to entities(o.getJSONArray("entities"))
    }

    suspend fun setEntity(entityId: Int): List<EntityInfo> {
        val o = send("PUT", "session/entity", body("entity_id" to entityId))
        // Falls back to the requested id when the answer has no `active_entity_id`, so after a
        // successful PUT the store always holds some id, e.g. `setEntity(4)` with no id in the
        // answer stores 4.
        tokenStore.setEntityId(o.int("active_entity_id") ?: entityId)
        return entities(o.getJSONArray("entities"))
    }

    suspend fun nav(): NavInfo {
        // The `sections` values are stringified by `stringMap`, and a missing `sections` object
        // gives an empty map rather than an error.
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
        // Counts and totals are required (`getInt`/`getDouble` throw when absent), while each
        // `show_*` flag defaults to false when missing.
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

    /**
     * Shared by login, me, nav, profile and the entity views; all three fields are required.
     */
    private fun user(o: JSONObject) = UserInfo(o.getInt("id"), o.getString("email"), o.getString("name"))

    /**
     * Maps each element of the array, which must all be objects; `type` becomes "" when missing,
     * and `net_balance` stays null when absent or JSON null, so callers can tell "no balance" from
     * 0.0.
     */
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
        // `query` drops null pairs, so the default call requests "transactions?limit=50&offset=0",
        // and `accountId = 7` adds "&account_id=7".
        val o = send("GET", "transactions" + query("limit" to limit, "offset" to offset, "account_id" to accountId))
        // `total` counts every match of the filter, not this page, so another page exists while
        // `offset + items.size < total`; e.g. offset 50, 50 items, total 120 leaves one more page.
        return o.getJSONArray("items").objects().map(::tx) to o.getInt("total")
    }

    /**
     * One mapper serves the list, `bankingOverview().recent`, `getTransaction`,
     * `createTransaction` and `updateTransaction`, so a field added here appears in all of them; a
     * missing `status` reads as "cleared".
     */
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

    /**
     * Positional arguments, in the order id, parent id, name, color, type; `parent_id` is null
     * when absent or JSON null, and color and type become "" when missing.
     */
    suspend fun categories(): List<CategoryInfo> = list("GET", "categories").map { o ->
        CategoryInfo(o.getInt("id"), o.int("parent_id"), o.getString("name"), o.optString("color"), o.optString("type"))
    }

    suspend fun createAccount(name: String, type: String, institution: String?, balance: Double) {
        // `body` turns a null `institution` into JSON null, so the key is always sent, as
        // `"institution": null` rather than being left out.
        send("POST", "accounts", body("name" to name, "type" to type, "institution" to institution, "balance" to balance))
    }

    /** A null balance leaves the stored balance as it is. */
    suspend fun updateAccount(accountId: Int, name: String, type: String, institution: String?, balance: Double?) {
        // Every key is always present; a null `balance` arrives as an explicit JSON null, so the
        // server sees the difference through the value, not through a missing key.
        send("PUT", "accounts/$accountId", body("name" to name, "type" to type, "institution" to institution, "balance" to balance))
    }

    suspend fun deleteAccount(accountId: Int) {
        // The answer goes through `send`, so an empty success body is fine, but a non-JSON body
        // would make `JSONObject(...)` throw even though the delete went through.
        send("DELETE", "accounts/$accountId")
    }

    suspend fun bankingOverview(): BankingOverview {
        // Every summary field and the `recent` array are required; `recent` is parsed with the
        // same `tx` mapper as the transaction list.
        val o = send("GET", "banking/overview")
        return BankingOverview(
            totalAssets = o.getDouble("total_assets"),
            totalLiabilities = o.getDouble("total_liabilities"),
            netWorth = o.getDouble("net_worth"),
            totalAccounts = o.getInt("total_accounts"),
            monthIncome = o.getDouble("month_income"),
            monthExpenses = o.getDouble("month_expenses"),
            recent = o.getJSONArray("recent").objects().map(::tx),
        )
    }

    /**
     * The answer is the transaction object itself at the top level, not wrapped under a key.
     */
    suspend fun getTransaction(txId: Int): TxInfo = tx(send("GET", "transactions/$txId"))

    suspend fun createTransaction(
        accountId: Int,
        description: String,
        amount: Double,
        type: String,
        date: String,
        categoryId: Int?,
        notes: String?,
    ): TxInfo = tx(send("POST", "transactions", body(
        "account_id" to accountId, "description" to description, "amount" to amount, "type" to type,
        "date" to date, "category_id" to categoryId, "notes" to notes,
    )))

    /** A null date or amount leaves the stored one as it is. */
    suspend fun updateTransaction(
        txId: Int,
        categoryId: Int?,
        notes: String,
        description: String,
        date: String?,
        amount: Double?,
        type: String,
    ): TxInfo = tx(send("PUT", "transactions/$txId", body(
        "category_id" to categoryId, "notes" to notes, "description" to description,
        "date" to date, "amount" to amount, "type" to type,
    )))

    /**
     * Returns nothing; any non-2xx status surfaces as an ApiException from `call`.
     */
    suspend fun deleteTransaction(txId: Int) {
        send("DELETE", "transactions/$txId")
    }

    /** Other accounts' transactions that [txId] can be linked to as the two sides of a transfer. */
    suspend fun transferCandidates(txId: Int): List<BillLinkCandidateInfo> =
        list("GET", "transactions/$txId/transfer-candidates").map { o ->
            BillLinkCandidateInfo(
                id = o.getInt("id"),
                date = o.getString("date"),
                description = o.getString("description"),
                amount = o.getDouble("amount"),
                type = o.getString("type"),
                accountName = o.optString("account_name"),
            )
        }

    suspend fun linkTransfer(txId: Int, otherTxId: Int) {
        // The path names one side of the transfer and the body names the other as
        // `transaction_id`.
        send("POST", "transactions/$txId/transfer", body("transaction_id" to otherTxId))
    }

    suspend fun unlinkTransfer(txId: Int) {
        // A DELETE on the same path as `linkTransfer`, without a body; only one side's id is
        // needed to undo the link.
        send("DELETE", "transactions/$txId/transfer")
    }

    suspend fun createCategory(name: String, type: String, parentId: Int?) {
        // A null `parentId` is sent as `"parent_id": null`, not left out.
        send("POST", "categories", body("name" to name, "type" to type, "parent_id" to parentId))
    }

    suspend fun updateCategory(categoryId: Int, name: String, type: String, color: String) {
        // The update body carries name, type and color but no `parent_id`, so this call never
        // sends a parent change.
        send("PUT", "categories/$categoryId", body("name" to name, "type" to type, "color" to color))
    }

    suspend fun deleteCategory(categoryId: Int) {
        // Same DELETE pattern as the other deletes; the answer body is parsed but not used.
        send("DELETE", "categories/$categoryId")
    }

    /** Uploads a bank statement (CSV) into the account; the server parses it into transactions. */
    suspend fun importTransactions(
        accountId: Int,
        content: ByteArray,
        sourceName: String,
        source: String = "Android import",
    ): ImportResult {
        // The file bytes travel as a standard, padded Base64 string inside JSON: every 3 bytes
        // become 4 characters, so a 3 MB statement makes a body of about 4 MB, built in memory as
        // one string.
        val o = send("POST", "accounts/$accountId/import", body(
            "source" to source, "source_name" to sourceName,
            "content_base64" to java.util.Base64.getEncoder().encodeToString(content),
        ))
        // `imported` is required; `parser` becomes "" when missing, and `imported_rows` stays null
        // when absent or JSON null.
        return ImportResult(o.getInt("imported"), o.optString("parser"), o.int("imported_rows"))
    }

    // ── Bank sync ────────────────────────────────────────────────────────────
    suspend fun runBankSync(): BankSyncResult {
        // A POST without a body, so `call` sends no Content-Type and writes no output stream.
        val o = send("POST", "bank-sync")
        // A missing `errors` array is replaced by an empty one, so the result's list is empty
        // instead of the call throwing.
        val errors = o.optJSONArray("errors") ?: JSONArray()
        // Counts default to 0 when missing; errors are read with `getString` in array order.
        return BankSyncResult(o.optInt("imported"), o.optInt("updated"), o.optInt("removed"), (0 until errors.length()).map { errors.getString(it) })
    }

    suspend fun bankConnections(): BankConnectionsSnapshot {
        // `connections` is required; the provider flags default to false and `link_note` to ""
        // when missing.
        val o = send("GET", "bank-connections")
        return BankConnectionsSnapshot(
            connections = o.getJSONArray("connections").objects().map { c ->
                BankConnectionInfo(
                    id = c.getInt("id"),
                    provider = c.getString("provider"),
                    status = c.getString("status"),
                    institutionName = c.string("institution_name"),
                    lastSyncedAt = c.string("last_synced_at"),
                    accountId = c.getInt("account_id"),
                    accountName = c.optString("account_name"),
                    accountType = c.optString("account_type"),
                )
            },
            plaidEnabled = o.optBoolean("plaid_enabled"),
            tellerEnabled = o.optBoolean("teller_enabled"),
            linkNote = o.optString("link_note"),
        )
    }

    /** A Plaid link token for linking [accountId]; Link answers with a public token to exchange. */
    suspend fun plaidLinkToken(accountId: Int): PlaidLinkTokenResult {
        // The account id goes in the body, not the path, unlike most account calls.
        val o = send("POST", "plaid/link-token", body("account_id" to accountId))
        // The answer echoes `account_id`, which is required here, and `env` becomes "" when
        // missing.
        return PlaidLinkTokenResult(o.getString("link_token"), o.getInt("account_id"), o.optString("env"))
    }

    /** Exchanges Link's public token and connects [accountId]; answers the account. */
    suspend fun exchangePlaidToken(publicToken: String, accountId: Int): AccountInfo {
        // The answer is the linked account at the top level and is mapped field for field like
        // `accounts()`, with the same defaults of 0.0 balance and "USD" currency.
        val o = send("POST", "plaid/exchange", body("public_token" to publicToken, "account_id" to accountId))
        return AccountInfo(
            id = o.getInt("id"),
            name = o.getString("name"),
            type = o.getString("type"),
            institution = o.string("institution"),
            balance = o.optDouble("balance", 0.0),
            currency = o.optString("currency", "USD"),
            mask = o.string("mask"),
        )
    }

    suspend fun tellerConfig(): TellerConfig {
        // Every field is optional: a missing `enabled` reads as false, and the id and environment
        // as "".
        val o = send("GET", "teller/config")
        return TellerConfig(o.optBoolean("enabled"), o.optString("application_id"), o.optString("environment"))
    }

    /** The Teller Connect page for [accountId]; it ends on coppernative://teller-callback?account_id&access_token. */
    suspend fun tellerConnectHtml(accountId: Int): String = call("GET", "teller/connect" + query("account_id" to accountId))

    suspend fun exchangeTellerToken(accessToken: String): TellerExchangeResult {
        // `choose` comes back alongside the account list; a missing `accounts` array becomes an
        // empty list, and `last_four` and `institution_name` become "" when missing.
        val o = send("POST", "teller/exchange", body("access_token" to accessToken))
        val accounts = (o.optJSONArray("accounts") ?: JSONArray()).objects().map { a ->
            TellerAccountChoice(a.getString("id"), a.getString("name"), a.optString("last_four"), a.optString("institution_name"))
        }
        return TellerExchangeResult(o.optBoolean("success"), o.optBoolean("choose"), accounts)
    }

    /** Links the Teller account [tellerAccountId] of the enrollment [accessToken] to the app's account [mintsAccountId]. */
    suspend fun finalizeTellerLink(accessToken: String, tellerAccountId: String, mintsAccountId: Int): TellerConnectResult {
        // `mintsAccountId` is sent under the plain key `account_id`, next to the Teller side's
        // `teller_account_id`.
        val o = send("POST", "teller/finalize", body(
            "access_token" to accessToken, "teller_account_id" to tellerAccountId, "account_id" to mintsAccountId,
        ))
        // Both fields of the answer are required; the access token read back comes from the
        // answer, not from the argument.
        return TellerConnectResult(o.getInt("account_id"), o.getString("access_token"))
    }

    // ── Customer ─────────────────────────────────────────────────────────────
    suspend fun invoices(): List<InvoiceInfo> = list("GET", "invoices").map(::invoice)

    /**
     * Shared by the list and by `invoice(id)`; `document_type` defaults to "invoice", amounts to
     * 0.0, currency to "USD", and `due_date` and `vendor_id` stay null when absent.
     */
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

    /**
     * A missing or JSON-null `heat_rate` becomes 100.0, so every customer carries a number here
     * even when the server stores none.
     */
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

    /**
     * `is_active` and `taxable` default to true when missing, unlike most booleans in this client,
     * which default to false through `optBoolean`.
     */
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

    /** One invoice with its lines, totals and payments. */
    suspend fun invoice(id: Int): InvoiceDetail {
        // The summary row sits under `invoice` and is parsed by the shared mapper, while notes,
        // bill-to fields and totals sit at the top level.
        val o = send("GET", "invoices/$id")
        // `lines` is required, but a missing `payments` array becomes an empty list, so an unpaid
        // invoice can leave the key out.
        return InvoiceDetail(
            invoice = invoice(o.getJSONObject("invoice")),
            notes = o.string("notes"),
            billToName = o.string("bill_to_name"),
            billToEmail = o.string("bill_to_email"),
            subtotal = o.optDouble("subtotal", 0.0),
            taxAmount = o.optDouble("tax_amount", 0.0),
            taxRate = o.optDouble("tax_rate", 0.0),
            lines = o.getJSONArray("lines").objects().map { l ->
                InvoiceLineInfo(
                    id = l.getInt("id"),
                    description = l.optString("description"),
                    quantity = l.optDouble("quantity", 0.0),
                    unitPrice = l.optDouble("unit_price", 0.0),
                    lineTotal = l.optDouble("line_total", 0.0),
                    itemId = l.int("item_id"),
                    taxable = l.optBoolean("taxable", true),
                )
            },
            payments = (o.optJSONArray("payments") ?: JSONArray()).objects().map { p ->
                InvoicePaymentInfo(
                    id = p.getInt("id"),
                    amount = p.optDouble("amount", 0.0),
                    paidAt = p.optString("paid_at"),
                    method = p.optString("method"),
                    notes = p.string("notes"),
                    txDescription = p.string("tx_description"),
                    txDate = p.string("tx_date"),
                    accountName = p.string("account_name"),
                )
            },
        )
    }

    /** Creates an invoice for the customer ([customerId] is sent as vendor_id); its new id. */
    suspend fun createInvoice(
        customerId: Int?,
        issueDate: String,
        dueDays: Int,
        taxRate: Double,
        status: String,
        lines: List<InvoiceLineDraft>,
        notes: String?,
    ): Int = send("POST", "invoices", body(
        "vendor_id" to customerId, "issue_date" to issueDate, "due_days" to dueDays, "tax_rate" to taxRate,
        "status" to status, "notes" to notes, "lines" to invoiceLines(lines),
    )).getInt("id")

    /** Updates an invoice; a null [dueDays] or [taxRate] leaves the stored value. */
    suspend fun updateInvoice(
        invoiceId: Int,
        issueDate: String,
        dueDays: Int?,
        taxRate: Double?,
        status: String,
        lines: List<InvoiceLineDraft>,
        notes: String?,
        customerId: Int?,
    ) {
        // Every key is sent on each update, and null arguments go out as JSON null, so `vendor_id`
        // is present even when `customerId` is null.
        send("PUT", "invoices/$invoiceId", body(
            "issue_date" to issueDate, "due_days" to dueDays, "tax_rate" to taxRate, "status" to status,
            "lines" to invoiceLines(lines), "notes" to notes, "vendor_id" to customerId,
        ))
    }

    /** Draft lines as JSON; quantity and price text that does not parse is sent as 0. */
    private fun invoiceLines(lines: List<InvoiceLineDraft>) = lines.map {
        // Quantity and price come from text: "2" gives 2.0 and "12.50" gives 12.5, but "1,5" or ""
        // give 0.0. The maps are turned into a JSON array of objects by `json` when `body` wraps
        // them.
        mapOf(
            "item_id" to it.itemId, "description" to it.description, "quantity" to (it.qty.toDoubleOrNull() ?: 0.0),
            "unit_price" to (it.price.toDoubleOrNull() ?: 0.0), "taxable" to it.taxable,
        )
    }

    /** Bank credits that could pay the invoice. */
    suspend fun invoiceLinkCandidates(invoiceId: Int): List<BillLinkCandidateInfo> =
        list("GET", "invoices/$invoiceId/link-candidates").map { o ->
            BillLinkCandidateInfo(
                o.getInt("id"), o.getString("date"), o.getString("description"), o.getDouble("amount"),
                o.getString("type"), o.optString("account_name"),
            )
        }

    /** Records the transaction as the invoice's payment. */
    suspend fun invoiceLinkTransaction(invoiceId: Int, txId: Int) {
        // The invoice is in the path and the transaction id in the body, like
        // `linkBillTransaction`.
        send("POST", "invoices/$invoiceId/link", body("transaction_id" to txId))
    }

    /**
     * All 14 fields go through `customerBody`, so create and update send the same key set.
     */
    suspend fun createCustomer(
        name: String, companyName: String?, email: String?, phone: String?, city: String?, addressLine1: String?,
        addressLine2: String?, region: String?, postalCode: String?, country: String?, taxId: String?, notes: String?,
        categoryId: Int?, heatRate: Double?,
    ) {
        // Nulls are sent as JSON null, not left out; the answer body is not read.
        send("POST", "customers", customerBody(
            name, companyName, email, phone, city, addressLine1, addressLine2, region, postalCode, country, taxId, notes,
            categoryId, heatRate,
        ))
    }

    /**
     * The same body as `createCustomer`, sent with PUT to the customer's path.
     */
    suspend fun updateCustomer(
        customerId: Int, name: String, companyName: String?, email: String?, phone: String?, city: String?,
        addressLine1: String?, addressLine2: String?, region: String?, postalCode: String?, country: String?,
        taxId: String?, notes: String?, categoryId: Int?, heatRate: Double?,
    ) {
        // Because `customerBody` sends every key, a null optional field is sent as an explicit
        // null on update too.
        send("PUT", "customers/$customerId", customerBody(
            name, companyName, email, phone, city, addressLine1, addressLine2, region, postalCode, country, taxId, notes,
            categoryId, heatRate,
        ))
    }

    /**
     * Maps the camelCase arguments onto the snake_case keys in one place, so a new customer field
     * needs adding here, in both callers, and in the `customers()` mapper.
     */
    private fun customerBody(
        name: String, companyName: String?, email: String?, phone: String?, city: String?, addressLine1: String?,
        addressLine2: String?, region: String?, postalCode: String?, country: String?, taxId: String?, notes: String?,
        categoryId: Int?, heatRate: Double?,
    ) = body(
        "name" to name, "company_name" to companyName, "email" to email, "phone" to phone, "city" to city,
        "address_line1" to addressLine1, "address_line2" to addressLine2, "region" to region,
        "postal_code" to postalCode, "country" to country, "tax_id" to taxId, "notes" to notes,
        "category_id" to categoryId, "heat_rate" to heatRate,
    )

    suspend fun deleteCustomer(customerId: Int) {
        // The answer body is parsed but not used.
        send("DELETE", "customers/$customerId")
    }

    /**
     * The create body has no `is_active` key, so a new product's active state is left to the
     * server.
     */
    suspend fun createProduct(name: String, sku: String?, price: Double, description: String?, taxable: Boolean) {
        send("POST", "products", body(
            "name" to name, "sku" to sku, "unit_price" to price, "description" to description, "taxable" to taxable,
        ))
    }

    /** Updates a product; a null [price] leaves the stored price. */
    suspend fun updateProduct(
        productId: Int, name: String, sku: String?, price: Double?, description: String?, isActive: Boolean,
        isTaxable: Boolean,
    ) {
        // `isTaxable` is sent under `taxable`, the same key `products()` reads back.
        send("PUT", "products/$productId", body(
            "name" to name, "sku" to sku, "unit_price" to price, "description" to description,
            "is_active" to isActive, "taxable" to isTaxable,
        ))
    }

    suspend fun deleteProduct(productId: Int) {
        // The answer body is parsed but not used.
        send("DELETE", "products/$productId")
    }

    /**
     * `default_due_days` falls back to 30 and `default_tax_rate` to 0.0 when missing; a missing
     * `lines` array becomes an empty list.
     */
    suspend fun invoiceTemplatesDetailed(): List<InvoiceTemplateInfo> = list("GET", "invoice-templates").map { o ->
        InvoiceTemplateInfo(
            id = o.getInt("id"),
            name = o.getString("name"),
            defaultVendorId = o.int("default_vendor_id"),
            defaultVendorName = o.string("default_vendor_name"),
            documentTitle = o.string("document_title"),
            numberingPrefix = o.optString("numbering_prefix"),
            defaultDueDays = o.optInt("default_due_days", 30),
            defaultPaymentTerms = o.string("default_payment_terms"),
            defaultTaxRate = o.optDouble("default_tax_rate", 0.0),
            footerNotes = o.string("footer_notes"),
            lines = (o.optJSONArray("lines") ?: JSONArray()).objects().map { l ->
                InvoiceTemplateLineInfo(
                    l.getInt("id"), l.int("item_id"), l.optString("description"), l.optDouble("quantity", 0.0),
                    l.optDouble("unit_price", 0.0),
                )
            },
        )
    }

    /** Creates a template; [vendorId] is its default customer, and null [lines] sends none. */
    suspend fun createInvoiceTemplate(
        name: String, documentTitle: String?, numberingPrefix: String?, defaultDueDays: Int?,
        defaultPaymentTerms: String?, defaultTaxRate: Double?, footerNotes: String?, vendorId: Int?,
        lines: List<InvoiceLineDraft>?,
    ) {
        // Shares `templateBody` with the update, so both send the same keys; `vendorId` goes out
        // as `default_vendor_id`.
        send("POST", "invoice-templates", templateBody(
            name, documentTitle, numberingPrefix, defaultDueDays, defaultPaymentTerms, defaultTaxRate, footerNotes,
            vendorId, lines,
        ))
    }

    /**
     * `lines` is non-null here, so every template update sends a `lines` array, even an empty one.
     */
    suspend fun updateInvoiceTemplate(
        templateId: Int, name: String, documentTitle: String?, numberingPrefix: String?, defaultDueDays: Int?,
        defaultPaymentTerms: String?, defaultTaxRate: Double?, footerNotes: String?, vendorId: Int?,
        lines: List<InvoiceLineDraft>,
    ) {
        // A PUT to the template's path with the shared body.
        send("PUT", "invoice-templates/$templateId", templateBody(
            name, documentTitle, numberingPrefix, defaultDueDays, defaultPaymentTerms, defaultTaxRate, footerNotes,
            vendorId, lines,
        ))
    }

    /**
     * Template lines carry no `taxable` key, unlike `invoiceLines`; quantity and price text that
     * does not parse is sent as 0.0 here too.
     */
    private fun templateBody(
        name: String, documentTitle: String?, numberingPrefix: String?, defaultDueDays: Int?,
        defaultPaymentTerms: String?, defaultTaxRate: Double?, footerNotes: String?, vendorId: Int?,
        lines: List<InvoiceLineDraft>?,
    ) = body(
        "name" to name, "document_title" to documentTitle, "numbering_prefix" to numberingPrefix,
        "default_due_days" to defaultDueDays, "default_payment_terms" to defaultPaymentTerms,
        "default_tax_rate" to defaultTaxRate, "footer_notes" to footerNotes, "default_vendor_id" to vendorId,
    ).apply {
        // With null lines the key is left out altogether, unlike the other nullable fields, which
        // `body` sends as JSON null.
        if (lines != null) {
            // `put` is called on the finished JSONObject, so the list has to be run through `json`
            // here to become a JSONArray of objects.
            put("lines", json(lines.map {
                mapOf(
                    "item_id" to it.itemId, "description" to it.description,
                    "quantity" to (it.qty.toDoubleOrNull() ?: 0.0), "unit_price" to (it.price.toDoubleOrNull() ?: 0.0),
                )
            }))
        }
    }

    suspend fun deleteInvoiceTemplate(templateId: Int) {
        // The answer body is parsed but not used.
        send("DELETE", "invoice-templates/$templateId")
    }

    /**
     * `is_active` defaults to true when missing, and the template and vendor ids stay null when
     * absent or JSON null.
     */
    suspend fun invoiceRecurrence(): List<RecurrenceInfo> = list("GET", "invoice-recurrences").map { o ->
        RecurrenceInfo(
            id = o.getInt("id"),
            vendorName = o.string("vendor_name"),
            templateName = o.string("template_name"),
            frequency = o.optString("frequency"),
            nextRunDate = o.optString("next_run_date"),
            endDate = o.string("end_date"),
            autoSend = o.optBoolean("auto_send"),
            notes = o.string("notes"),
            templateId = o.int("template_id"),
            vendorId = o.int("vendor_id"),
            isActive = o.optBoolean("is_active", true),
        )
    }

    suspend fun createInvoiceRecurrence(templateId: Int, frequency: String, nextRunDate: String, vendorId: Int?) {
        // `vendorId` may be null and is then sent as JSON null.
        send("POST", "invoice-recurrences", body(
            "template_id" to templateId, "frequency" to frequency, "next_run_date" to nextRunDate, "vendor_id" to vendorId,
        ))
    }

    /** Sends [patch] as it is, e.g. mapOf("active" to false). */
    suspend fun updateInvoiceRecurrence(id: Int, patch: Map<String, Any?>) {
        // The keys are sent exactly as given, with no renaming; `json` converts nested maps and
        // lists, so a patch of `mapOf("active" to false)` becomes `{"active":false}`.
        send("PUT", "invoice-recurrences/$id", json(patch))
    }

    suspend fun deleteInvoiceRecurrence(id: Int) {
        // The answer body is parsed but not used.
        send("DELETE", "invoice-recurrences/$id")
    }

    // ── Vendor ───────────────────────────────────────────────────────────────
    suspend fun bills(year: Int, month: Int): List<BillInfo> =
        list("GET", "bills" + query("year" to year, "month" to month)).map(::bill)

    /**
     * Shared by `bills` and `bill(id)`; string fields become "" when missing, while notes, tx date
     * and the two ids stay null when absent.
     */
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

    /**
     * The bill comes back at the top level of the answer.
     */
    suspend fun bill(id: Int): BillInfo = bill(send("GET", "bills/$id"))

    /**
     * The period goes out as separate `year` and `month` numbers; the answer must carry the new
     * `id`.
     */
    suspend fun createBill(
        vendorId: Int?, vendor: String, descriptor: String, categoryId: Int, amount: Double, year: Int, month: Int, notes: String?,
    ): Int = send("POST", "bills", body(
        "vendor_id" to vendorId, "vendor" to vendor, "descriptor" to descriptor, "category_id" to categoryId,
        "amount" to amount, "year" to year, "month" to month, "notes" to notes,
    )).getInt("id")

    /**
     * The update body has no year or month, so this call cannot move a bill to another period.
     */
    suspend fun updateBill(billId: Int, vendorId: Int?, vendor: String, descriptor: String, categoryId: Int, amount: Double, notes: String?) {
        send("PUT", "bills/$billId", body(
            "vendor_id" to vendorId, "vendor" to vendor, "descriptor" to descriptor, "category_id" to categoryId,
            "amount" to amount, "notes" to notes,
        ))
    }

    suspend fun deleteBill(billId: Int) {
        // The answer body is parsed but not used.
        send("DELETE", "bills/$billId")
    }

    /**
     * Positional arguments, in the order id, date, description, amount, type, account name, the
     * same as the other candidate lists.
     */
    suspend fun billLinkCandidates(billId: Int): List<BillLinkCandidateInfo> =
        list("GET", "bills/$billId/link-candidates").map { o ->
            BillLinkCandidateInfo(o.getInt("id"), o.getString("date"), o.getString("description"), o.getDouble("amount"), o.getString("type"), o.optString("account_name"))
        }

    suspend fun linkBillTransaction(billId: Int, txId: Int) {
        // Links one bank transaction to the bill; `unlinkBill` needs only the bill id to undo it.
        send("POST", "bills/$billId/link", body("transaction_id" to txId))
    }

    suspend fun unlinkBill(billId: Int) {
        // A DELETE on the bill's link path without a body.
        send("DELETE", "bills/$billId/link")
    }

    /**
     * Positional arguments: id and name are required, and the other four stay null when absent.
     */
    suspend fun billVendors(): List<BillVendorInfo> = list("GET", "vendors").map { o ->
        BillVendorInfo(o.getInt("id"), o.getString("name"), o.string("company_name"), o.string("email"), o.string("phone"), o.string("default_descriptor"))
    }

    /** Creates a vendor when [vendorId] is null, else updates it. */
    suspend fun saveBillVendor(vendorId: Int?, name: String, companyName: String?, email: String?, phone: String?, defaultDescriptor: String?) {
        // The body is built once and reused by both branches, so create and update send the same
        // five keys.
        val b = body("name" to name, "company_name" to companyName, "email" to email, "phone" to phone, "default_descriptor" to defaultDescriptor)
        // Null means POST to the collection; any id means PUT to that vendor's path.
        if (vendorId == null) send("POST", "vendors", b) else send("PUT", "vendors/$vendorId", b)
    }

    /**
     * `amount_fixed` stays null when absent, which keeps "no fixed amount" apart from 0.0;
     * `auto_generate` defaults to false.
     */
    suspend fun billTemplates(): List<TemplateInfo> = list("GET", "bill-templates").map { o ->
        TemplateInfo(
            id = o.getInt("id"),
            name = o.optString("name"),
            vendor = o.string("vendor"),
            descriptor = o.string("descriptor"),
            categoryName = o.string("category_name"),
            amountFixed = o.double("amount_fixed"),
            autoGenerate = o.optBoolean("auto_generate"),
            categoryId = o.int("category_id"),
            vendorId = o.int("vendor_id"),
            notes = o.string("notes"),
        )
    }

    /**
     * `amount` is sent under `amount_fixed`, the key the list reads back; a null amount goes out
     * as JSON null.
     */
    private fun billTemplateBody(
        vendor: String, descriptor: String, categoryId: Int, vendorId: Int?, amount: Double?, notes: String?, autoGenerate: Boolean,
    ) = body(
        "vendor" to vendor, "descriptor" to descriptor, "category_id" to categoryId, "vendor_id" to vendorId,
        "amount_fixed" to amount, "notes" to notes, "auto_generate" to autoGenerate,
    )

    /**
     * Shares `billTemplateBody` with the update.
     */
    suspend fun createBillTemplate(
        vendor: String, descriptor: String, categoryId: Int, vendorId: Int?, amount: Double?, notes: String?, autoGenerate: Boolean,
    ) {
        // The answer body is parsed but not used.
        send("POST", "bill-templates", billTemplateBody(vendor, descriptor, categoryId, vendorId, amount, notes, autoGenerate))
    }

    /**
     * The same body as the create, sent with PUT to the template's path.
     */
    suspend fun updateBillTemplate(
        id: Int, vendor: String, descriptor: String, categoryId: Int, vendorId: Int?, amount: Double?, notes: String?, autoGenerate: Boolean,
    ) {
        // Every key is sent, nulls as JSON null.
        send("PUT", "bill-templates/$id", billTemplateBody(vendor, descriptor, categoryId, vendorId, amount, notes, autoGenerate))
    }

    suspend fun deleteBillTemplate(templateId: Int) {
        // The answer body is parsed but not used.
        send("DELETE", "bill-templates/$templateId")
    }

    /** Bills from every template for each month of the range (a null end means the start month only). */
    suspend fun generateBillsFromTemplates(fromYear: Int, fromMonth: Int, toYear: Int?, toMonth: Int?): GenerateBillsResult {
        // A null end is sent as explicit JSON null pairs; `to_year` and `to_month` are passed
        // independently, so one can be null while the other is set.
        val o = send("POST", "bill-templates/generate", body(
            "from_year" to fromYear, "from_month" to fromMonth, "to_year" to toYear, "to_month" to toMonth,
        ))
        // Both counts are required in the answer.
        return GenerateBillsResult(o.getInt("added"), o.getInt("skipped"))
    }

    suspend fun apAging(): Pair<AgingBuckets, List<AgingBillRow>> {
        // Buckets and total come from the top level of the answer, through `agingBuckets`.
        val o = send("GET", "reports/ap-aging")
        // Each row's fields fall back to ""/0.0/0 when missing, except `id`, which is required.
        return agingBuckets(o) to o.getJSONArray("rows").objects().map { r ->
            AgingBillRow(r.getInt("id"), r.optString("vendor"), r.optString("descriptor"), r.optDouble("amount", 0.0), r.optString("period_month"), r.optInt("months_late"))
        }
    }

    suspend fun billSpendReport(year: Int): SpendReport {
        // The year travels as a query parameter, e.g. "reports/spend?year=2024".
        val o = send("GET", "reports/spend" + query("year" to year))
        // The report's year is read back from the answer, and both `monthly` and `by_vendor`
        // arrays are required.
        return SpendReport(o.getInt("year"), reportRows(o, "monthly"), reportRows(o, "by_vendor"))
    }

    suspend fun arAging(): Pair<AgingBuckets, List<AgingInvoiceRow>> {
        // Shares `agingBuckets` with `apAging`, so the two reports use the same bucket shape.
        val o = send("GET", "reports/ar-aging")
        // `due_date` stays null when absent; the other row fields default to ""/0.0/0.
        return agingBuckets(o) to o.getJSONArray("rows").objects().map { r ->
            AgingInvoiceRow(
                id = r.getInt("id"),
                invoiceNumber = r.optString("invoice_number"),
                customerName = r.optString("customer_name"),
                issueDate = r.optString("issue_date"),
                dueDate = r.string("due_date"),
                balanceDue = r.optDouble("balance_due", 0.0),
                status = r.optString("status"),
                daysPastDue = r.optInt("days_past_due"),
            )
        }
    }

    suspend fun invoiceRevenueReport(year: Int): RevenueReport {
        // Same shape as the spend report, with `by_customer` in place of `by_vendor`.
        val o = send("GET", "reports/revenue" + query("year" to year))
        return RevenueReport(o.getInt("year"), reportRows(o, "monthly"), reportRows(o, "by_customer"))
    }

    /**
     * Bucket names are not fixed here: every key of `buckets` becomes a map entry, and each value
     * must be numeric or `getDouble` throws.
     */
    private fun agingBuckets(o: JSONObject): AgingBuckets {
        val b = o.getJSONObject("buckets")
        // `associateWith` keeps the order in which `keys()` yields the names; `total` defaults to
        // 0.0 and `overdue_count` to 0.
        return AgingBuckets(b.keys().asSequence().associateWith { b.getDouble(it) }, o.optDouble("total", 0.0), o.optInt("overdue_count"))
    }

    /**
     * `key` picks the array, e.g. "monthly" or "by_vendor"; `label` is required, while count and
     * amount default to 0 and `extra` may be null.
     */
    private fun reportRows(o: JSONObject, key: String): List<ReportRow> = o.getJSONArray(key).objects().map { r ->
        ReportRow(r.getString("label"), r.optInt("count"), r.optDouble("amount", 0.0), r.string("extra"))
    }

    // ── Employee and time ────────────────────────────────────────────────────
    suspend fun timeEntries(from: String, to: String): TimeEntriesSnapshot {
        // Both dates are URL-encoded into the query, e.g.
        // "time-entries?from=2024-01-01&to=2024-01-31".
        val o = send("GET", "time-entries" + query("from" to from, "to" to to))
        // `self_contact_id` stays null when absent, and `can_edit` defaults to false.
        return TimeEntriesSnapshot(o.getJSONArray("entries").objects().map(::timeEntry), o.int("self_contact_id"), o.optBoolean("can_edit"))
    }

    /**
     * `contact_id` and `entry_date` are required; `bill_rate` and `pay_rate` stay null when
     * absent, apart from an explicit 0.0 rate.
     */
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

    /**
     * Unlike `updateTimeEntry`, ids are passed through as given, so a 0 vendor or item id is sent
     * as 0, not null.
     */
    suspend fun createTimeEntry(
        contactId: Int,
        entryDate: String,
        hours: Double,
        description: String?,
        vendorId: Int?,
        itemId: Int?,
        isBillable: Boolean,
    ) {
        // Hours go out as a decimal; the server's `duration_minutes` is only read back by
        // `timeEntry`.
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
        // `takeIf { it > 0 }` turns 0 or negative ids into JSON null: vendorId 0 sends null, 5
        // sends 5, null stays null.
        send("PUT", "time-entries/$entryId", body(
            "contact_id" to contactId, "entry_date" to entryDate, "hours" to hours, "description" to description,
            "vendor_id" to vendorId?.takeIf { it > 0 }, "item_id" to itemId?.takeIf { it > 0 }, "is_billable" to isBillable,
        ))
    }

    suspend fun deleteTimeEntry(id: Int) {
        // The answer body is parsed but not used.
        send("DELETE", "time-entries/$id")
    }

    suspend fun submitTimeEntry(id: Int) {
        // A POST without a body on the entry's submit path.
        send("POST", "time-entries/$id/submit")
    }

    /**
     * Only id and name are required; the rest stay null when absent or JSON null.
     */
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
        // One body serves both branches, with every key present and nulls sent as JSON null.
        val b = body(
            "name" to name, "job_title" to jobTitle, "email" to email, "city" to city, "region" to region,
            "country" to country, "address_line1" to addressLine1, "postal_code" to postalCode,
            "hire_date" to hireDate, "tin_last4" to tinLast4,
        )
        // Null id means POST to the collection; otherwise PUT to that employee's path.
        if (id == null) send("POST", "employees", b) else send("PUT", "employees/$id", b)
    }

    suspend fun deleteEmployee(id: Int) {
        // The answer body is parsed but not used.
        send("DELETE", "employees/$id")
    }

    /** Contractor count, 1099-NEC form count and that NEC year. */
    suspend fun employeeOverview(): Triple<Int, Int, Int> {
        // The triple's order is contractor count, NEC form count, NEC year, and all three are
        // required.
        val o = send("GET", "employee-overview")
        return Triple(o.getInt("contractor_count"), o.getInt("nec_count"), o.getInt("nec_year"))
    }

    /**
     * Positional arguments: id and name are required, and business name, email, city and TIN last
     * four may be null.
     */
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
        // The same five keys go out for create and update.
        val b = body("name" to name, "business_name" to businessName, "email" to email, "city" to city, "tin_last4" to tinLast4)
        // Null id creates with POST; any id updates with PUT.
        if (contractorId == null) send("POST", "contractors", b) else send("PUT", "contractors/$contractorId", b)
    }

    suspend fun deleteContractor(contractorId: Int) {
        // The answer body is parsed but not used.
        send("DELETE", "contractors/$contractorId")
    }

    /** The year's 1099-NEC forms and the payer; no year means the server's current one. */
    suspend fun necIndex(year: Int?): NecSnapshot {
        // With a null year, `query` returns "", so the path is just "nec"; with 2023 it is
        // "nec?year=2023".
        val o = send("GET", "nec" + query("year" to year))
        // A missing or non-object `payer` gives a null payer instead of throwing.
        val p = o.optJSONObject("payer")
        return NecSnapshot(
            year = o.getInt("year"),
            recipientCount = o.optInt("recipient_count"),
            payer = p?.let {
                // `ein_set` defaults to false when missing, and every text field may be null.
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
        // A null `ein` is still sent, as JSON null, and so is a null `address2`.
        send("PUT", "nec/payer", body(
            "legal_tax_name" to legalName, "ein" to ein, "address_line1" to address1, "address_line2" to address2,
            "city" to city, "region" to region, "postal_code" to postal, "country" to country, "phone" to phone,
        ))
    }

    /** The year's W-2 forms; no year means the server's current one. */
    suspend fun w2Index(year: Int?): W2Snapshot {
        // `w2Index(null)` requests plain "w2"; the year actually used is read back from `year`.
        val o = send("GET", "w2" + query("year" to year))
        return W2Snapshot(o.getInt("year"), o.optInt("employee_count"), o.getJSONArray("forms").objects().map { f ->
            val b = f.getJSONObject("form")
            // Box amounts default to 0.0 when missing; the row's `notes` and the nested form's
            // `notes` are read separately.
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
        // The nested map becomes a JSON object through `json`, so the boxes travel under a `form`
        // key with snake_case box names.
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
        // Null id means POST to "w2"; otherwise PUT to "w2/<id>".
        if (formId == null) send("POST", "w2", b) else send("PUT", "w2/$formId", b)
    }

    suspend fun deleteW2(formId: Int) {
        // The answer body is parsed but not used.
        send("DELETE", "w2/$formId")
    }

    /**
     * Each element of the top-level array goes through `payRunInfo`.
     */
    suspend fun payRuns(): List<PayRunInfo> = list("GET", "pay-runs").map(::payRunInfo)

    /**
     * The detail answer has a `pay_run` object plus a `lines` array.
     */
    suspend fun payRun(id: Int): PayRunDetail = payRunDetail(send("GET", "pay-runs/$id"))

    /** The server computes the lines from the employees' time in the period. */
    suspend fun createPayRun(periodStart: String, periodEnd: String, notes: String?): PayRunDetail =
        payRunDetail(send("POST", "pay-runs", body("period_start" to periodStart, "period_end" to periodEnd, "notes" to notes)))

    /**
     * Shared by the list and the detail view; a missing status becomes "" and a missing gross
     * total 0.0.
     */
    private fun payRunInfo(o: JSONObject) = PayRunInfo(
        id = o.getInt("id"),
        periodStart = o.getString("period_start"),
        periodEnd = o.getString("period_end"),
        status = o.optString("status"),
        grossTotal = o.optDouble("gross_total", 0.0),
        notes = o.string("notes"),
    )

    /**
     * `pay_rate` and `salary_amount` stay null when absent, so a line can carry either one;
     * `gross_amount` defaults to 0.0.
     */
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
    suspend fun budget(): BudgetSnapshot {
        // The month shown is chosen by the server and read back from `year` and `month`.
        val o = send("GET", "budget")
        // Each item's `period` defaults to "monthly", and its amounts to 0.0.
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

    /**
     * Create and update share `budgetItemBody`, so both send the same five keys.
     */
    suspend fun createBudgetItem(name: String?, categoryId: Int?, amount: Double, period: String, type: String) {
        send("POST", "budget/items", budgetItemBody(name, categoryId, amount, period, type))
    }

    /**
     * A PUT to the item's path with the shared body.
     */
    suspend fun updateBudgetItem(itemId: Int, name: String?, categoryId: Int?, amount: Double, period: String, type: String) {
        send("PUT", "budget/items/$itemId", budgetItemBody(name, categoryId, amount, period, type))
    }

    suspend fun deleteBudgetItem(itemId: Int) {
        // The answer body is parsed but not used.
        send("DELETE", "budget/items/$itemId")
    }

    /**
     * A null name or category id is sent as JSON null.
     */
    private fun budgetItemBody(name: String?, categoryId: Int?, amount: Double, period: String, type: String) =
        body("name" to name, "category_id" to categoryId, "amount" to amount, "period" to period, "type" to type)

    /**
     * Only id and name are required; a missing cost basis reads as 0.0 and the text fields as "".
     */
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
        // The asset sits under `asset`, and its logs sit in a required `mileage_logs` array beside
        // it.
        val o = send("GET", "assets/$assetId")
        val a = o.getJSONObject("asset")
        // `business_use_percent` defaults to 100.0 when missing, and `straight_line_years` stays
        // null when absent.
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

    /**
     * The map is sent as given; its keys must already be snake_case.
     */
    suspend fun updateAsset(assetId: Int, body: Map<String, Any?>) {
        // `json` converts the map, including any nested maps or lists.
        send("PUT", "assets/$assetId", json(body))
    }

    suspend fun deleteAsset(assetId: Int) {
        // The answer body is parsed but not used.
        send("DELETE", "assets/$assetId")
    }

    suspend fun addMileage(assetId: Int, logDate: String, miles: Double, notes: String?) {
        // The asset id goes in the path; a null note is sent as JSON null.
        send("POST", "assets/$assetId/mileage", body("log_date" to logDate, "miles" to miles, "notes" to notes))
    }

    suspend fun deleteMileage(logId: Int) {
        // Logs are deleted by their own id on a top-level path, with no asset id.
        send("DELETE", "mileage/$logId")
    }

    /**
     * Each array element goes through `taxFiling`.
     */
    suspend fun taxes(): List<TaxFilingInfo> = list("GET", "tax-filings").map(::taxFiling)

    /**
     * Shared by the list and `taxDetail`; `tax_year` is required and `updated_at` stays null when
     * absent.
     */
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

    /**
     * Returns the filing plus its per-jurisdiction returns.
     */
    suspend fun taxDetail(filingId: Int): TaxDetail {
        // The filing sits under `filing` and the returns sit in a required `returns` array.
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
        // The answer body is parsed but not used.
        send("POST", "tax-filings/$filingId/returns", body("jurisdiction_code" to code))
    }

    /**
     * Read, save, dry run and mark-booked all map their answers through `taxFederalSnapshot`.
     */
    suspend fun taxFederal(filingId: Int): TaxFederalSnapshot = taxFederalSnapshot(send("GET", "tax-filings/$filingId/federal"))

    /**
     * The payload is wrapped under a `form` key, so the PUT body is `{"form": {...}}`.
     */
    suspend fun saveTaxFederal(filingId: Int, payload: Map<String, Any?>): TaxFederalSnapshot =
        taxFederalSnapshot(send("PUT", "tax-filings/$filingId/federal", body("form" to payload)))

    /** Computes [form] without storing it. */
    suspend fun dryRunTaxFederal(filingId: Int, form: Map<String, Any?>): TaxFederalSnapshot =
        taxFederalSnapshot(send("POST", "tax-filings/$filingId/federal/dry-run", body("form" to form)))

    /**
     * A POST without a body; the answer holds the updated state.
     */
    suspend fun taxFederalMarkBooked(filingId: Int): TaxFederalSnapshot =
        taxFederalSnapshot(send("POST", "tax-filings/$filingId/federal/mark-booked"))

    /**
     * `stringMap` flattens every value to text: 1234.5 becomes "1234.5", a nested object becomes
     * its JSON text, and JSON null becomes "null".
     */
    private fun taxFederalSnapshot(o: JSONObject) = TaxFederalSnapshot(
        o.getInt("filing_id"), o.getInt("return_id"), o.optString("status"), o.stringMap("form"), o.stringMap("computed"),
    )

    /** Submits a return; with `accepted = true` the submission is also accepted. */
    suspend fun taxFederalSubmit(returnId: Int, body: TaxSubmitPayload? = null) {
        // `this.body` is needed because the parameter named `body` hides the method; a null
        // payload sends no request body at all.
        send("POST", "tax-returns/$returnId/submit", body?.let { this.body("accepted" to it.accepted) })
    }

    /**
     * The jurisdiction code is placed in the path as given, without URL encoding.
     */
    suspend fun taxReturn(filingId: Int, code: String): TaxReturnSnapshot = taxReturnSnapshot(send("GET", "tax-filings/$filingId/returns/$code"))

    /**
     * Like the federal save, the payload is wrapped under `form`.
     */
    suspend fun saveTaxReturn(filingId: Int, code: String, payload: Map<String, Any?>): TaxReturnSnapshot =
        taxReturnSnapshot(send("PUT", "tax-filings/$filingId/returns/$code", body("form" to payload)))

    /** Fills the return's form from the books (stored income and expenses of the tax year). */
    suspend fun applyTaxReturnFromBooks(filingId: Int, code: String): TaxReturnSnapshot =
        taxReturnSnapshot(send("POST", "tax-filings/$filingId/returns/$code/apply-from-books"))

    /**
     * Like `taxFederalSnapshot`, but it also requires `jurisdiction_code` and orders the fields
     * differently.
     */
    private fun taxReturnSnapshot(o: JSONObject) = TaxReturnSnapshot(
        o.getInt("filing_id"), o.getString("jurisdiction_code"), o.getInt("return_id"), o.optString("status"),
        o.stringMap("form"), o.stringMap("computed"),
    )

    suspend fun taxPatch(returnId: Int, update: TaxFormUpdate) {
        // Only `update.form` is sent, wrapped under `form`, to the return's own path.
        send("PUT", "tax-returns/$returnId", body("form" to update.form))
    }

    suspend fun taxSubmit(returnId: Int) {
        // Same endpoint as `taxFederalSubmit` with a null payload: a POST without a body.
        send("POST", "tax-returns/$returnId/submit")
    }

    suspend fun taxAccept(returnId: Int, body: TaxSubmitPayload) {
        // `this.body` picks the method because the parameter named `body` hides it; only the
        // `accepted` flag is sent.
        send("POST", "tax-returns/$returnId/accept", this.body("accepted" to body.accepted))
    }

    suspend fun advisorBundle(): AdvisorBundle {
        // Questions and recommendations are required arrays, while answers and indicators are
        // flattened to string maps.
        val o = send("GET", "advisor")
        return AdvisorBundle(
            questions = o.getJSONArray("questions").objects().map { q ->
                val options = q.optJSONArray("options")
                // `options` stays null when the question has no options array, which keeps it
                // apart from an empty list; each option is read with `getString`.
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
        // The map becomes a JSON object under the `answers` key.
        send("PUT", "advisor/answers", body("answers" to answers))
    }

    /** The advisor's reply to [message], given the earlier [history]. */
    suspend fun advisorChat(message: String, history: List<ChatMessage>): String {
        // Each turn is reduced to `role` and `content`, and the list keeps the caller's order.
        val turns = history.map { mapOf("role" to it.role, "content" to it.content) }
        // The answer must carry `reply`, or `getString` throws.
        return send("POST", "advisor/chat", body("message" to message, "history" to turns)).getString("reply")
    }

    // ── Settings ─────────────────────────────────────────────────────────────
    suspend fun profile(): UserInfo = user(send("GET", "profile"))

    /** A null password leaves it as it is; a new one needs the current one. */
    suspend fun updateProfile(name: String, email: String, currentPassword: String?, newPassword: String?) {
        // Both password keys are always sent, as JSON null when not given.
        send("PUT", "profile", body(
            "name" to name, "email" to email, "current_password" to currentPassword, "new_password" to newPassword,
        ))
    }

    /**
     * Positional arguments: `last_used_at` may be null, and `is_current` defaults to false.
     */
    suspend fun devices(): List<DeviceInfo> = list("GET", "devices").map { o ->
        DeviceInfo(o.getInt("id"), o.optString("client_type"), o.optString("label"), o.string("last_used_at"), o.optBoolean("is_current"))
    }

    /** The device's token stops working. */
    suspend fun revokeDevice(id: Int) {
        // The answer body is parsed but not used.
        send("DELETE", "devices/$id")
    }

    /** [fields]: name and type. The creator becomes a member with every section. */
    suspend fun createEntity(fields: Map<String, String>) {
        // The map's keys and values are sent as given.
        send("POST", "entities", json(fields))
    }

    suspend fun updateEntity(entityId: Int, fields: Map<String, String>) {
        // A PUT with the given fields only; keys that are not in the map are not sent.
        send("PUT", "entities/$entityId", json(fields))
    }

    suspend fun deleteEntity(entityId: Int) {
        // The answer body is parsed but not used.
        send("DELETE", "entities/$entityId")
    }

    /** The active entity's branding, invoice and mail settings; secrets only as has_* flags. */
    suspend fun entitySettings(): EntitySettings {
        // Mail transport defaults to "smtp", the port to 587 and encryption to "tls" when missing;
        // the four `has_*` flags default to false.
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
        // The short alias only keeps the long key list below readable.
        val s = settings
        // The base body has every non-secret field; no secret key is in it.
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
        // A blank draft ("" or spaces) adds no key, so the stored secret is kept; e.g. only a
        // filled SMTP draft adds `mail_smtp_pass`.
        listOf(
            "stripe_secret_key" to s.stripeSecretKeyDraft, "stripe_webhook_secret" to s.stripeWebhookSecretDraft,
            "mail_smtp_pass" to s.mailSmtpPassDraft, "mail_m365_client_secret" to s.mailM365ClientSecretDraft,
        ).forEach { (k, v) -> if (v.isNotBlank()) b.put(k, v) }
        // The answer must carry the refreshed `entities` array, or `getJSONArray` throws.
        return entities(send("PUT", "entity-settings", b).getJSONArray("entities"))
    }

    suspend fun entityMembers(): EntityMembersSnapshot {
        val o = send("GET", "entity-members")
        // `section_keys` is required, and its elements are read in order with `getString`.
        val keys = o.getJSONArray("section_keys")
        // A missing `levels` array becomes an empty one, so the levels list is empty instead of
        // the call throwing.
        val levels = o.optJSONArray("levels") ?: JSONArray()
        // Each member's `sections` is flattened to strings; `section_labels` becomes an empty map
        // when missing.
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
        // `isAdmin` is sent as `is_entity_admin`, and a null display name as JSON null.
        send("POST", "entity-members", body("email" to email, "display_name" to displayName, "is_entity_admin" to isAdmin))
    }

    suspend fun updateEntityMember(userId: Int, isAdmin: Boolean, sectionLevels: Map<String, String>) {
        // The section map becomes a JSON object under `sections`.
        send("PUT", "entity-members/$userId", body("is_entity_admin" to isAdmin, "sections" to sectionLevels))
    }

    suspend fun removeEntityMember(userId: Int) {
        // The user id is in the path; there is no body.
        send("DELETE", "entity-members/$userId")
    }

    /** The active entity's data as one JSON document. */
    suspend fun backupExport(): BackupExport {
        // The export comes back as a JSON string inside the answer, not as a nested object.
        val o = send("GET", "backup")
        // Both `json` and `size_bytes` are required.
        return BackupExport(o.getString("json"), o.getInt("size_bytes"))
    }

    // ── HTTP and JSON ────────────────────────────────────────────────────────
    /** Sends one request; the answer's text, or "" for an empty body. */
    private suspend fun call(method: String, path: String, body: Any? = null): String = withContext(Dispatchers.IO) {
        // The token is read on every call, so a `login` or `logout` takes effect on the very next
        // request.
        val token = tokenStore.getToken()
        // `path` may already hold a query string from `query`, so it is appended unchanged.
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            // A connect timeout of 15 s and a read timeout of 60 s; when one expires, the
            // SocketTimeoutException, an IOException, passes out of the call.
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            conn.setRequestProperty("Accept", "application/json")
            // With no token, or a blank one, no Authorization header is sent, as in a login before
            // any session.
            if (!token.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
            // The output stream is opened only when there is a body, so bodiless POSTs and DELETEs
            // write nothing.
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // `toString()` serialises the JSONObject; `toByteArray()` encodes it as UTF-8,
                // matching the declared charset.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading the status sends the request, and this is where connection failures throw.
            val status = conn.responseCode
            // Error statuses are read from `errorStream`, which may be null; the safe call below
            // handles that.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            // A null stream or an empty body both give "".
            val text = stream?.use { it.readBytes().decodeToString() }.orEmpty()
            if (status !in 200..299) {
                // `runCatching` absorbs bodies that are not JSON, such as an HTML error page, as
                // well as JSON without an `error` object.
                val error = runCatching { JSONObject(text).getJSONObject("error") }.getOrNull()
                throw if (error != null) {
                    // A 404 with {"error":{"code":"not_found","message":"x"}} throws
                    // ApiException("not_found","x",404); missing inner fields fall back to
                    // "http_error" and "HTTP 404".
                    ApiException(error.optString("code", "http_error"), error.optString("message", "HTTP $status"), status)
                } else {
                    // For example, a 502 with an HTML body gives ApiException("http_error","HTTP
                    // 502",502).
                    ApiException("http_error", "HTTP $status", status)
                }
            }
            // The raw text is returned; callers decide whether to parse it as an object, an array
            // or HTML.
            text
        } finally {
            // Runs after both success and failure, so every call disconnects its connection before
            // returning or throwing.
            conn.disconnect()
        }
    }

    /**
     * A blank body becomes an empty object, so a 204 delete does not throw, but reading any
     * required key from it would.
     */
    private suspend fun send(method: String, path: String, body: Any? = null): JSONObject =
        call(method, path, body).let { if (it.isBlank()) JSONObject() else JSONObject(it) }

    /**
     * The body must be a top-level JSON array whose elements are objects; a blank body makes
     * `JSONArray("")` throw.
     */
    private suspend fun list(method: String, path: String, body: Any? = null): List<JSONObject> =
        JSONArray(call(method, path, body)).objects()

    /** A JSON body; a null value is sent as JSON null, a Map or List as an object or array. */
    private fun body(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply {
        // Each value goes through `json`, so nulls become JSON null, and maps and lists become
        // nested JSON.
        pairs.forEach { (k, v) -> put(k, json(v)) }
    }

    /**
     * Recursive: map keys are stringified, collections become arrays, and other values (strings,
     * numbers, booleans, existing JSON) are put as they are.
     */
    private fun json(v: Any?): Any = when (v) {
        // JSONObject.NULL is needed because putting a plain null would remove the key instead of
        // sending null.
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

    /**
     * Each element must be a JSON object, or `getJSONObject` throws.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    /**
     * Returns null for both a missing key and JSON null, so those never reach `getString`.
     */
    private fun JSONObject.string(key: String): String? = if (has(key) && !isNull(key)) getString(key) else null

    /**
     * Same null rule as `string`; a present non-null value still has to be numeric.
     */
    private fun JSONObject.int(key: String): Int? = if (has(key) && !isNull(key)) getInt(key) else null

    /**
     * Lets optional amounts stay null instead of taking `optDouble`'s fallback.
     */
    private fun JSONObject.double(key: String): Double? = if (has(key) && !isNull(key)) getDouble(key) else null

    /**
     * A missing key, or one that does not hold an object, gives an empty map.
     */
    private fun JSONObject.stringMap(key: String): Map<String, String> {
        val o = optJSONObject(key) ?: return emptyMap()
        // Each value is turned into text with `toString()`, so numbers, booleans and nested JSON
        // all arrive as strings.
        return o.keys().asSequence().associateWith { o.get(it).toString() }
    }
}
