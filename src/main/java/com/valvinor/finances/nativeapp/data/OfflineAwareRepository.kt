/*
 * Lets a screen still show the last successfully fetched data when the network fails. Every public
 * read goes through withCache. It builds one cache key from the current entity id and an endpoint
 * name, stores each fresh result under that key, and reads it back only for the failures it treats
 * as network errors. Each read passes a matched encode and decode pair, and the two must agree on
 * JSON key names, because the string one writes is the only input the other ever sees.
 */
package com.valvinor.finances.nativeapp.data

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin caching layer around [CopperApiClient].
 *
 * Each read method has the form:
 *   1. Try the live API call.
 *   2. On success: write the JSON to [CacheStore] and return the decoded value.
 *   3. On failure where the error is a network error (IOException, HTTP 5xx or
 *      an "http_error" ApiException): look up the cache. If a cache entry
 *      exists, return it with fromCache=true. If no cache entry exists,
 *      re-throw.
 *   4. Otherwise (4xx, 401, domain errors): re-throw immediately — cached data
 *      must not be substituted for auth or validation failures.
 *
 * Results are returned as `CachedResult<T>`, which pairs the decoded value
 * with a `fromCache` flag.
 *
 * Serialization: simple compact JSON, no external serialization dependency.
 * Each `encodeX` / `decodeX` helper is a trivial mapping between the `*Info`
 * data class and a JSONObject.
 *
 * Cache keys are built by [CacheStore.cacheKey] from the entity id and the
 * endpoint name.
 */
class OfflineAwareRepository(
    private val api: CopperApiClient,
    private val cache: CacheStore,
    private val tokenStore: TokenStore,
) {
    /**
     * These names are passed to cache.cacheKey as the endpoint part; bills adds year and month to
     * its name before passing it.
     */
    private companion object Endpoint {
        const val DASHBOARD    = "dashboard"
        const val ACCOUNTS     = "accounts"
        const val TRANSACTIONS = "transactions"
        const val BILLS        = "bills"
        const val INVOICES     = "invoices"
    }

    /**
     * Read fresh on every call rather than kept in a field, so a change of entity in tokenStore
     * reaches the next read; a null value is passed to cacheKey unchanged.
     */
    private suspend fun entityId(): Int? = tokenStore.getEntityId()

    /**
     * Generic core shared by all five reads: fetch supplies live data, encode turns it into the
     * cached string, and decode is used only when a cached string is served.
     */
    private suspend fun <T> withCache(
        endpoint: String,
        encode: (T) -> String,
        decode: (String) -> T,
        fetch: suspend () -> T,
    ): CachedResult<T> {
        // Computed once, before fetching, so the put on success and the get on failure use the
        // same key.
        val key = cache.cacheKey(entityId(), endpoint)
        return try {
            val fresh = fetch()
            // Each success overwrites the previous entry. Because encoding and the put both happen
            // inside the try, an exception from either one goes to the catch below like a fetch
            // failure.
            cache.put(key, encode(fresh))
            CachedResult(fresh, fromCache = false)
        } catch (e: Exception) {
            // Serve from cache only for network errors (raw IOException, HTTP
            // 5xx or an "http_error" ApiException). Server 4xx (401, validation
            // failures) must propagate so auth-gate and retry logic work.
            val isNetworkError = (e is ApiException && e.httpStatus >= 500)
                || e is IOException
                || (e is ApiException && e.code == "http_error")
            // Worked cases: an ApiException with status 503 qualifies; one with status 401
            // qualifies only if its code is http_error; coroutine cancellation passes none of the
            // three tests and is rethrown.
            if (isNetworkError) {
                val cached = cache.get(key)
                if (cached != null) {
                    // decode runs inside the catch block, so a cached string it cannot parse
                    // throws its own exception instead of e.
                    return CachedResult(decode(cached), fromCache = true)
                }
            }
            // Rethrows the original exception, so callers see the same type and status they would
            // see with no cache at all.
            throw e
        }
    }

    // ── Dashboard ────────────────────────────────────────────────────────────
    suspend fun dashboard(): CachedResult<DashboardSnapshot> =
        withCache(Endpoint.DASHBOARD, ::encodeDashboard, ::decodeDashboard) { api.dashboard() }

    // ── Accounts ─────────────────────────────────────────────────────────────
    suspend fun accounts(): CachedResult<List<AccountInfo>> =
        withCache(Endpoint.ACCOUNTS, ::encodeAccounts, ::decodeAccounts) { api.accounts() }

    // ── Recent transactions ───────────────────────────────────────────────────
    suspend fun transactions(limit: Int = 50): CachedResult<List<TxInfo>> =
        withCache(Endpoint.TRANSACTIONS, ::encodeTxList, ::decodeTxList) {
            // Only the first component of the client's result is returned and cached. limit is not
            // part of the key, so the entry holds whatever list the latest successful call
            // returned, whatever its limit.
            api.transactions(limit).first
        }

    // ── Bills ─────────────────────────────────────────────────────────────────
    suspend fun bills(year: Int, month: Int): CachedResult<List<BillInfo>> =
        withCache("${Endpoint.BILLS}_${year}_$month", ::encodeBills, ::decodeBills) {
            // Year and month are folded into the key, so two months of the same year are cached
            // under different keys and one never replaces the other.
            api.bills(year, month)
        }

    // ── Invoices ──────────────────────────────────────────────────────────────
    suspend fun invoices(): CachedResult<List<InvoiceInfo>> =
        withCache(Endpoint.INVOICES, ::encodeInvoices, ::decodeInvoices) { api.invoices() }

    // ── DashboardSnapshot ↔ JSON ──────────────────────────────────────────────
    internal fun encodeDashboard(d: DashboardSnapshot): String = JSONObject().apply {
        // These key names must match decodeDashboard exactly; a mismatch does not fail, it just
        // decodes to a default value.
        put("entity_id", d.entityId)
        put("cash_total", d.cashTotal)
        put("month_income", d.monthIncome)
        put("month_expenses", d.monthExpenses)
        put("open_invoice_count", d.openInvoiceCount)
        put("open_invoice_total", d.openInvoiceTotal)
        put("pending_bill_count", d.pendingBillCount)
        put("pending_bill_total", d.pendingBillTotal)
        put("show_banking", d.showBanking)
        put("show_customer", d.showCustomer)
        put("show_vendor", d.showVendor)
        put("show_company", d.showCompany)
        put("show_employee", d.showEmployee)
    }.toString()

    /**
     * Uses only opt getters, so a missing key decodes as 0, NaN or false instead of throwing; an
     * older cache entry that lacks a field still loads.
     */
    internal fun decodeDashboard(json: String): DashboardSnapshot {
        val o = JSONObject(json)
        return DashboardSnapshot(
            entityId = o.optInt("entity_id"),
            cashTotal = o.optDouble("cash_total"),
            monthIncome = o.optDouble("month_income"),
            monthExpenses = o.optDouble("month_expenses"),
            openInvoiceCount = o.optInt("open_invoice_count"),
            openInvoiceTotal = o.optDouble("open_invoice_total"),
            pendingBillCount = o.optInt("pending_bill_count"),
            pendingBillTotal = o.optDouble("pending_bill_total"),
            showBanking = o.optBoolean("show_banking"),
            showCustomer = o.optBoolean("show_customer"),
            showVendor = o.optBoolean("show_vendor"),
            showCompany = o.optBoolean("show_company"),
            showEmployee = o.optBoolean("show_employee"),
        )
    }

    // ── AccountInfo list ↔ JSON ───────────────────────────────────────────────
    internal fun encodeAccounts(list: List<AccountInfo>): String {
        // Array order follows list order; an empty list encodes as [] and decodes back to an empty
        // list.
        val arr = JSONArray()
        list.forEach { a ->
            arr.put(JSONObject().apply {
                put("id", a.id)
                put("name", a.name)
                put("type", a.type)
                // If institution is null, org.json's put removes the key, and nullOptString on
                // decode turns the absence back into null.
                put("institution", a.institution)
                put("balance", a.balance)
                put("currency", a.currency)
            })
        }
        return arr.toString()
    }

    internal fun decodeAccounts(json: String): List<AccountInfo> =
        JSONArray(json).let { arr ->
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // id, name and type use get getters, so one element missing any of them throws
                // JSONException and the whole list fails to decode. nullOptString maps an absent
                // key, JSON null, a blank string and the literal text null to null; currency falls
                // back to USD.
                AccountInfo(
                    id = o.getInt("id"),
                    name = o.getString("name"),
                    type = o.getString("type"),
                    institution = o.nullOptString("institution"),
                    balance = o.optDouble("balance"),
                    currency = o.optString("currency", "USD"),
                )
            }
        }

    // ── TxInfo list ↔ JSON ────────────────────────────────────────────────────
    internal fun encodeTxList(list: List<TxInfo>): String {
        val arr = JSONArray()
        list.forEach { t ->
            arr.put(JSONObject().apply {
                // Same pattern as accounts: each transaction becomes one object in array order,
                // and null values are dropped as absent keys.
                put("id", t.id)
                put("date", t.date)
                put("description", t.description)
                put("amount", t.amount)
                put("type", t.type)
                put("account_name", t.accountName)
                put("category_name", t.categoryName)
                put("status", t.status)
            })
        }
        return arr.toString()
    }

    internal fun decodeTxList(json: String): List<TxInfo> =
        JSONArray(json).let { arr ->
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // id, date, description and type are required. A missing status reads back as
                // cleared, and a missing account name as an empty string rather than null.
                TxInfo(
                    id = o.getInt("id"),
                    date = o.getString("date"),
                    description = o.getString("description"),
                    amount = o.optDouble("amount"),
                    type = o.getString("type"),
                    accountName = o.optString("account_name"),
                    categoryName = o.nullOptString("category_name"),
                    status = o.optString("status", "cleared"),
                )
            }
        }

    // ── BillInfo list ↔ JSON ──────────────────────────────────────────────────
    internal fun encodeBills(list: List<BillInfo>): String {
        val arr = JSONArray()
        list.forEach { b ->
            arr.put(JSONObject().apply {
                // Field names here must match decodeBills, including the snake_case names
                // category_name, period_month and tx_date.
                put("id", b.id)
                put("vendor", b.vendor)
                put("descriptor", b.descriptor)
                put("amount", b.amount)
                put("status", b.status)
                put("category_name", b.categoryName)
                put("period_month", b.periodMonth)
                put("notes", b.notes)
                put("tx_date", b.txDate)
            })
        }
        return arr.toString()
    }

    internal fun decodeBills(json: String): List<BillInfo> =
        JSONArray(json).let { arr ->
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Only id is required. The other strings default to empty, amount defaults to NaN,
                // and notes and txDate come back as null when absent or blank.
                BillInfo(
                    id = o.getInt("id"),
                    vendor = o.optString("vendor"),
                    descriptor = o.optString("descriptor"),
                    amount = o.optDouble("amount"),
                    status = o.optString("status"),
                    categoryName = o.optString("category_name"),
                    periodMonth = o.optString("period_month"),
                    notes = o.nullOptString("notes"),
                    txDate = o.nullOptString("tx_date"),
                )
            }
        }

    // ── InvoiceInfo list ↔ JSON ───────────────────────────────────────────────
    internal fun encodeInvoices(list: List<InvoiceInfo>): String {
        val arr = JSONArray()
        list.forEach { inv ->
            arr.put(JSONObject().apply {
                // Field names here must match decodeInvoices, including the snake_case names
                // document_type, issue_date, due_date, vendor_name, balance_due and amount_paid.
                put("id", inv.id)
                put("number", inv.number)
                put("status", inv.status)
                put("document_type", inv.documentType)
                put("issue_date", inv.issueDate)
                put("due_date", inv.dueDate)
                put("vendor_name", inv.vendorName)
                put("total", inv.total)
                put("balance_due", inv.balanceDue)
                put("amount_paid", inv.amountPaid)
                put("currency", inv.currency)
            })
        }
        return arr.toString()
    }

    internal fun decodeInvoices(json: String): List<InvoiceInfo> =
        JSONArray(json).let { arr ->
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // When absent, documentType defaults to invoice and currency to USD. dueDate is
                // null when missing or blank, while issueDate falls back to an empty string.
                InvoiceInfo(
                    id = o.getInt("id"),
                    number = o.optString("number"),
                    status = o.optString("status"),
                    documentType = o.optString("document_type", "invoice"),
                    issueDate = o.optString("issue_date"),
                    dueDate = o.nullOptString("due_date"),
                    vendorName = o.optString("vendor_name"),
                    total = o.optDouble("total"),
                    balanceDue = o.optDouble("balance_due"),
                    amountPaid = o.optDouble("amount_paid"),
                    currency = o.optString("currency", "USD"),
                )
            }
        }

    // Safe null-or-string for optional nullable JSON fields
    private fun JSONObject.nullOptString(key: String): String? =
        if (this.has(key) && !this.isNull(key)) this.optString(key).takeIf { it.isNotBlank() && it != "null" }
        else null
}
