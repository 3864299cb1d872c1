// Server stand-in for the app's back end (a test/dev replacement, not the real service).
package copper.stub

import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID

/**
 * Endpoints of bank sync: connections to the stand-in bank aggregators. See the notes at the top of StubServer.kt.
 *
 * The stand-in banks accept back only the tokens they issued. Plaid: a link token
 * ("link-<env>-<id>", env from the GLOBAL "plaid_settings" record, else "sandbox") is answered by
 * Link with the public token "public-<env>-<id>", exchanged here once. Teller: the Connect page of
 * an account issues an access token ("enrollment"), exchanged for the bank's one account, then
 * finalized onto an app account. One connection per account ("bank_connections", its access
 * token never sent out); a sync records its time and imports the bank's feed once per connection.
 */
fun StubServer.registerBankSync() {
    fun account(req: Req, id: Int): JSONObject =
        store.find(req.entityId, "accounts", id) ?: throw ApiError(404, "not_found", "Account not found")

    // Creates the account's connection, or moves it to the new provider and token.
    fun connect(req: Req, account: JSONObject, provider: String, institution: String, accessToken: String) {
        val changes = json(
            "provider" to provider, "status" to "active", "institution_name" to institution,
            "account_id" to account.getInt("id"), "access_token" to accessToken,
        )
        val old = store.list(req.entityId, "bank_connections").firstOrNull { it.optInt("account_id") == account.getInt("id") }
        if (old != null) store.update(req.entityId, "bank_connections", old.getInt("id"), changes)
        else store.insert(req.entityId, "bank_connections", changes.put("last_synced_at", JSONObject.NULL).put("imported", false))
    }

    fun enrollment(req: Req, accessToken: String): JSONObject =
        store.list(req.entityId, "teller_enrollments").firstOrNull { it.str("access_token") == accessToken }
            ?: throw ApiError(400, "invalid_access_token", "Teller did not accept this access token")

    // The Teller stand-in bank holds one account per enrollment.
    fun tellerAccount(e: JSONObject) = json(
        "id" to "acc_${e.getInt("id")}", "name" to "Teller Checking",
        "last_four" to "%04d".format(e.getInt("id")), "institution_name" to "Teller Stand-in Bank",
    )

    route("GET", "bank-connections") { req ->
        req.requireAccess("banking")
        val connections = store.list(req.entityId, "bank_connections").map { c ->
            val a = store.find(req.entityId, "accounts", c.getInt("account_id"))
            json(
                "id" to c.getInt("id"), "provider" to c.str("provider"), "status" to c.str("status"),
                "institution_name" to c.str("institution_name"), "last_synced_at" to c.str("last_synced_at"),
                "account_id" to c.getInt("account_id"), "account_name" to a?.str("name"), "account_type" to a?.str("type"),
            )
        }
        json(
            "connections" to connections, "plaid_enabled" to true, "teller_enabled" to true,
            "link_note" to "Link an account through Plaid or Teller Connect, then sync to import its bank transactions.",
        )
    }

    route("POST", "plaid/link-token") { req ->
        req.requireAccess("banking", edit = true)
        val a = account(req, req.body.getInt("account_id"))
        val env = store.list(GLOBAL, "plaid_settings").firstOrNull()?.str("env") ?: "sandbox"
        val token = "link-$env-${UUID.randomUUID()}"
        store.insert(req.entityId, "plaid_link_tokens", json("link_token" to token, "account_id" to a.getInt("id")))
        json("link_token" to token, "account_id" to a.getInt("id"), "env" to env)
    }

    route("POST", "plaid/exchange") { req ->
        req.requireAccess("banking", edit = true)
        val a = account(req, req.body.getInt("account_id"))
        val publicToken = req.body.getString("public_token")
        val issued = store.list(req.entityId, "plaid_link_tokens").firstOrNull {
            it.optInt("account_id") == a.getInt("id") && "public-" + it.getString("link_token").removePrefix("link-") == publicToken
        } ?: throw ApiError(400, "invalid_public_token", "Plaid did not accept this public token")
        store.delete(req.entityId, "plaid_link_tokens", issued.getInt("id"))
        connect(req, a, "plaid", a.str("institution") ?: "Plaid Sandbox Bank", "access-" + publicToken.removePrefix("public-"))
        a
    }

    route("GET", "teller/config") { _ ->
        json("enabled" to true, "application_id" to "app_stand_in", "environment" to "sandbox")
    }

    // The Connect page: its link ends on the app's callback URL with a new access token.
    route("GET", "teller/connect") { req ->
        req.requireAccess("banking", edit = true)
        val a = account(req, req.query["account_id"]?.toIntOrNull() ?: throw ApiError(400, "bad_request", "Invalid account_id"))
        val token = "token_${UUID.randomUUID()}"
        store.insert(req.entityId, "teller_enrollments", json("access_token" to token, "account_id" to a.getInt("id")))
        "<!DOCTYPE html><html><body><h3>Teller stand-in bank</h3><p>Connect ${a.getString("name")}.</p>" +
            "<a id=\"connect\" href=\"coppernative://teller-callback?account_id=${a.getInt("id")}&amp;access_token=$token\">Connect</a>" +
            "</body></html>"
    }

    // An enrollment not yet linked answers its accounts to choose from; a linked one answers "linked".
    route("POST", "teller/exchange") { req ->
        req.requireAccess("banking", edit = true)
        val token = req.body.getString("access_token")
        val e = enrollment(req, token)
        val linked = store.list(req.entityId, "bank_connections").any { it.str("access_token") == token }
        json("success" to true, "choose" to !linked, "accounts" to if (linked) emptyList() else listOf(tellerAccount(e)))
    }

    route("POST", "teller/finalize") { req ->
        req.requireAccess("banking", edit = true)
        val token = req.body.getString("access_token")
        val e = enrollment(req, token)
        if (req.body.getString("teller_account_id") != tellerAccount(e).getString("id")) {
            throw ApiError(400, "invalid_account", "Teller has no such account in this enrollment")
        }
        val a = account(req, req.body.getInt("account_id"))
        connect(req, a, "teller", "Teller Stand-in Bank", token)
        json("account_id" to a.getInt("id"), "access_token" to token)
    }

    // Syncs every connection of the entity: records the time, imports the bank's feed on a
    // connection's first sync, and answers the counts.
    route("POST", "bank-sync") { req ->
        req.requireAccess("banking", edit = true)
        var imported = 0
        val now = LocalDateTime.now().withNano(0).toString()
        store.list(req.entityId, "bank_connections").forEach { c ->
            val changes = json("last_synced_at" to now)
            if (!c.optBoolean("imported")) {
                val a = store.find(req.entityId, "accounts", c.getInt("account_id"))
                for ((description, amount, type) in listOf(Triple("Corner Coffee", 4.50, "debit"), Triple("Interest", 1.25, "credit"))) {
                    store.insert(req.entityId, "transactions", json(
                        "date" to LocalDate.now().toString(), "description" to description, "amount" to amount, "type" to type,
                        "account_name" to a?.str("name"), "category_name" to null, "status" to "pending",
                        "account_id" to c.getInt("account_id"), "category_id" to null, "notes" to null, "is_transfer" to false,
                    ))
                    imported++
                }
                changes.put("imported", true)
            }
            store.update(req.entityId, "bank_connections", c.getInt("id"), changes)
        }
        json("imported" to imported, "updated" to 0, "removed" to 0, "errors" to jsonArray(emptyList()))
    }
}
