// Server stand-in for the app's back end (a test/dev replacement, not the real service).
package copper.stub

import org.json.JSONObject
import java.time.YearMonth
import java.util.Base64
import kotlin.math.abs

/** Endpoints of the banking area (client-api.md). See the notes at the top of StubServer.kt. */
fun StubServer.registerBanking() {
    route("GET", "accounts") { req ->
        req.requireAccess("banking")
        jsonArray(store.list(req.entityId, "accounts"))
    }
    route("GET", "categories") { req -> jsonArray(store.list(req.entityId, "categories")) }

    // ── Accounts ──
    route("POST", "accounts") { req ->
        req.requireAccess("banking", edit = true)
        val b = req.body
        store.insert(
            req.entityId, "accounts",
            json(
                "name" to b.getString("name"), "type" to b.getString("type"), "institution" to b.str("institution"),
                "balance" to b.optDouble("balance", 0.0), "currency" to "USD", "mask" to null,
            ),
        )
    }
    route("PUT", "accounts/{id}") { req ->
        req.requireAccess("banking", edit = true)
        val b = req.body
        val changes = json("name" to b.getString("name"), "type" to b.getString("type"), "institution" to b.str("institution"))
        // A null balance keeps the stored one.
        b.num("balance")?.let { changes.put("balance", it) }
        val account = store.update(req.entityId, "accounts", req.intParam(), changes) ?: throw notFound("Account")
        transactionsOf(req.entityId, account.getInt("id")).forEach {
            store.update(req.entityId, "transactions", it.getInt("id"), json("account_name" to account.str("name")))
        }
        null
    }
    // Deleting an account deletes its transactions (and unlinks their transfers).
    route("DELETE", "accounts/{id}") { req ->
        req.requireAccess("banking", edit = true)
        val id = req.intParam()
        if (!store.delete(req.entityId, "accounts", id)) throw notFound("Account")
        transactionsOf(req.entityId, id).forEach {
            unlinkTransfer(req.entityId, it)
            store.delete(req.entityId, "transactions", it.getInt("id"))
        }
        null
    }

    // ── Overview: balances of the accounts, this month's figures, the newest transactions ──
    route("GET", "banking/overview") { req ->
        req.requireAccess("banking")
        val balances = store.list(req.entityId, "accounts").map { it.optDouble("balance", 0.0) }
        val assets = balances.filter { it > 0 }.sum()
        val liabilities = -balances.filter { it < 0 }.sum()
        val month = YearMonth.now().toString()
        val monthTx = store.list(req.entityId, "transactions").filter { (it.str("date") ?: "").startsWith(month) }
        json(
            "total_assets" to assets, "total_liabilities" to liabilities, "net_worth" to assets - liabilities,
            "total_accounts" to balances.size,
            "month_income" to monthTx.filter { it.str("type") == "credit" }.sumOf { it.optDouble("amount", 0.0) },
            "month_expenses" to monthTx.filter { it.str("type") == "debit" }.sumOf { it.optDouble("amount", 0.0) },
            "recent" to newestFirst(req.entityId).take(5),
        )
    }

    // ── Transactions: newest first, paged, with the total of the filter ──
    route("GET", "transactions") { req ->
        req.requireAccess("banking")
        val accountId = req.query["account_id"]?.toIntOrNull()
        val all = newestFirst(req.entityId).filter { accountId == null || it.optInt("account_id") == accountId }
        val offset = req.query["offset"]?.toIntOrNull() ?: 0
        val limit = req.query["limit"]?.toIntOrNull() ?: 50
        json("items" to all.drop(offset).take(limit), "total" to all.size)
    }
    route("GET", "transactions/{id}") { req ->
        req.requireAccess("banking")
        transaction(req)
    }
    route("POST", "transactions") { req ->
        req.requireAccess("banking", edit = true)
        val b = req.body
        val account = store.find(req.entityId, "accounts", b.getInt("account_id")) ?: throw notFound("Account")
        val categoryId = b.num("category_id")?.toInt()
        val tx = store.insert(
            req.entityId, "transactions",
            json(
                "date" to b.getString("date"), "description" to b.getString("description"), "amount" to b.getDouble("amount"),
                "type" to b.getString("type"), "account_name" to account.str("name"),
                "category_name" to categoryName(req.entityId, categoryId), "status" to "cleared",
                "account_id" to account.getInt("id"), "category_id" to categoryId, "notes" to b.str("notes"), "is_transfer" to false,
            ),
        )
        addToBalance(req.entityId, tx, 1)
        tx
    }
    route("PUT", "transactions/{id}") { req ->
        req.requireAccess("banking", edit = true)
        val old = transaction(req)
        val b = req.body
        val categoryId = b.num("category_id")?.toInt()
        val changes = json(
            "category_id" to categoryId, "category_name" to categoryName(req.entityId, categoryId), "notes" to b.str("notes"),
            "description" to b.getString("description"), "type" to b.getString("type"),
        )
        // A null date or amount keeps the stored one.
        b.str("date")?.let { changes.put("date", it) }
        b.num("amount")?.let { changes.put("amount", it) }
        addToBalance(req.entityId, old, -1)
        val tx = store.update(req.entityId, "transactions", old.getInt("id"), changes)!!
        addToBalance(req.entityId, tx, 1)
        tx
    }
    route("DELETE", "transactions/{id}") { req ->
        req.requireAccess("banking", edit = true)
        val tx = transaction(req)
        unlinkTransfer(req.entityId, tx)
        store.delete(req.entityId, "transactions", tx.getInt("id"))
        addToBalance(req.entityId, tx, -1)
        null
    }

    // ── Transfers: both sides are marked is_transfer and point at each other ──
    route("GET", "transactions/{id}/transfer-candidates") { req ->
        req.requireAccess("banking")
        jsonArray(transferCandidates(req.entityId, transaction(req)).map {
            json(
                "id" to it.getInt("id"), "date" to it.str("date"), "description" to it.str("description"),
                "amount" to it.optDouble("amount", 0.0), "type" to it.str("type"), "account_name" to it.str("account_name"),
            )
        })
    }
    route("POST", "transactions/{id}/transfer") { req ->
        req.requireAccess("banking", edit = true)
        val tx = transaction(req)
        val otherId = req.body.getInt("transaction_id")
        if (tx.optBoolean("is_transfer") || transferCandidates(req.entityId, tx).none { it.getInt("id") == otherId }) {
            throw ApiError(400, "invalid_transfer", "That transaction can't be linked as this transfer's other side")
        }
        store.update(req.entityId, "transactions", tx.getInt("id"), json("is_transfer" to true, "transfer_id" to otherId))
        store.update(req.entityId, "transactions", otherId, json("is_transfer" to true, "transfer_id" to tx.getInt("id")))
        null
    }
    route("DELETE", "transactions/{id}/transfer") { req ->
        req.requireAccess("banking", edit = true)
        unlinkTransfer(req.entityId, transaction(req))
        null
    }

    // ── Categories ──
    route("POST", "categories") { req ->
        req.requireAccess("banking", edit = true)
        val b = req.body
        store.insert(
            req.entityId, "categories",
            json("parent_id" to b.num("parent_id")?.toInt(), "name" to b.getString("name"), "color" to "#9E9E9E", "type" to b.getString("type")),
        )
    }
    route("PUT", "categories/{id}") { req ->
        req.requireAccess("banking", edit = true)
        val b = req.body
        val changes = json("name" to b.getString("name"), "type" to b.getString("type"), "color" to b.getString("color"))
        val category = store.update(req.entityId, "categories", req.intParam(), changes) ?: throw notFound("Category")
        store.list(req.entityId, "transactions").filter { it.optInt("category_id") == category.getInt("id") }.forEach {
            store.update(req.entityId, "transactions", it.getInt("id"), json("category_name" to category.str("name")))
        }
        null
    }
    // Transactions of a deleted category become uncategorised.
    route("DELETE", "categories/{id}") { req ->
        req.requireAccess("banking", edit = true)
        val id = req.intParam()
        if (!store.delete(req.entityId, "categories", id)) throw notFound("Category")
        store.list(req.entityId, "transactions").filter { it.optInt("category_id") == id }.forEach {
            store.update(req.entityId, "transactions", it.getInt("id"), json("category_id" to null, "category_name" to null))
        }
        null
    }

    // ── Import: a CSV statement (date, description, amount; a negative amount or a "debit" type
    // column is a debit) becomes transactions of the account ──
    route("POST", "accounts/{id}/import") { req ->
        req.requireAccess("banking", edit = true)
        val account = store.find(req.entityId, "accounts", req.intParam()) ?: throw notFound("Account")
        val text = String(Base64.getDecoder().decode(req.body.getString("content_base64")), Charsets.UTF_8)
        val rows = text.lines().map(::csvCells).filter { cells -> cells.any { it.isNotBlank() } }
        val header = rows.firstOrNull()?.map { it.lowercase() }.orEmpty()
        val hasHeader = "date" in header
        fun column(name: String, default: Int) = if (hasHeader) header.indexOf(name) else default
        val (date, description, amount, type) = listOf(column("date", 0), column("description", 1), column("amount", 2), column("type", -1))
        // Every row is read before any is stored, so a bad row imports nothing.
        val parsed = rows.drop(if (hasHeader) 1 else 0).mapIndexed { i, cells ->
            val value = cells.getOrNull(amount)?.replace("$", "")?.replace(",", "")?.toDoubleOrNull()
                ?: throw ApiError(400, "invalid_csv", "Row ${i + 1}: the amount is not a number")
            val debit = cells.getOrNull(type)?.lowercase()?.let { it == "debit" } ?: (value < 0)
            json(
                "date" to cells.getOrNull(date).orEmpty(), "description" to cells.getOrNull(description).orEmpty(),
                "amount" to abs(value), "type" to if (debit) "debit" else "credit", "account_name" to account.str("name"),
                "category_name" to null, "status" to "cleared", "account_id" to account.getInt("id"), "category_id" to null,
                "notes" to null, "is_transfer" to false,
            )
        }
        parsed.forEach { addToBalance(req.entityId, store.insert(req.entityId, "transactions", it), 1) }
        json("imported" to parsed.size, "parser" to "csv", "imported_rows" to parsed.size)
    }
}

private fun notFound(what: String) = ApiError(404, "not_found", "$what not found")

/** A number, or null when the key is missing or JSON null. */
private fun JSONObject.num(key: String): Double? = if (has(key) && !isNull(key)) getDouble(key) else null

private fun StubServer.transaction(req: Req): JSONObject =
    store.find(req.entityId, "transactions", req.intParam()) ?: throw notFound("Transaction")

private fun StubServer.transactionsOf(entityId: Int, accountId: Int) =
    store.list(entityId, "transactions").filter { it.optInt("account_id") == accountId }

private fun StubServer.newestFirst(entityId: Int) = store.list(entityId, "transactions")
    .sortedWith(compareByDescending<JSONObject> { it.str("date") ?: "" }.thenByDescending { it.optInt("id") })

private fun StubServer.categoryName(entityId: Int, categoryId: Int?): String? =
    categoryId?.let { store.find(entityId, "categories", it)?.str("name") }

/** Adds the transaction's signed amount (credit +, debit −) times [sign] to its account's balance. */
private fun StubServer.addToBalance(entityId: Int, tx: JSONObject, sign: Int) {
    val account = store.find(entityId, "accounts", tx.optInt("account_id")) ?: return
    val amount = tx.optDouble("amount", 0.0) * (if (tx.str("type") == "debit") -sign else sign)
    val balance = Math.round((account.optDouble("balance", 0.0) + amount) * 100) / 100.0
    store.update(entityId, "accounts", account.getInt("id"), json("balance" to balance))
}

/** Other accounts' transactions of the opposite type and the same amount, not yet part of a transfer. */
private fun StubServer.transferCandidates(entityId: Int, tx: JSONObject) = store.list(entityId, "transactions").filter {
    it.optInt("account_id") != tx.optInt("account_id") && it.str("type") != tx.str("type") &&
        it.optDouble("amount", 0.0) == tx.optDouble("amount", 0.0) && !it.optBoolean("is_transfer")
}

/** Clears the transfer link on [tx] and on its other side. */
private fun StubServer.unlinkTransfer(entityId: Int, tx: JSONObject) {
    if (!tx.optBoolean("is_transfer")) return
    val clear = json("is_transfer" to false, "transfer_id" to null)
    store.update(entityId, "transactions", tx.getInt("id"), clear)
    if (tx.has("transfer_id") && !tx.isNull("transfer_id")) store.update(entityId, "transactions", tx.getInt("transfer_id"), clear)
}

/** The cells of one CSV line; a quoted cell may hold commas and doubled quotes. */
private fun csvCells(line: String): List<String> {
    val cells = mutableListOf<String>()
    val cell = StringBuilder()
    var quoted = false
    var i = 0
    while (i < line.length) {
        val c = line[i]
        when {
            c == '"' && quoted && line.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
            c == '"' -> quoted = !quoted
            c == ',' && !quoted -> { cells.add(cell.toString().trim()); cell.setLength(0) }
            else -> cell.append(c)
        }
        i++
    }
    cells.add(cell.toString().trim())
    return cells
}
