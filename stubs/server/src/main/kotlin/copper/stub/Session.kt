// Server stand-in for the app's back end (a test/dev replacement, not the real service).
package copper.stub

import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.time.LocalDate
import java.time.YearMonth

/** Session, entity switch, nav and dashboard (client-api.md 1.1 and 1.2). */
fun StubServer.registerSession() {
    route("POST", "auth/login", auth = false) { req ->
        val email = req.body.optString("email").trim()
        val password = req.body.optString("password")
        val user = store.list(GLOBAL, "users").firstOrNull {
            it.optString("email").equals(email, ignoreCase = true) && it.optString("password") == password
        } ?: throw ApiError(401, "invalid_credentials", "Invalid email or password")
        val userId = user.getInt("id")
        val token = newToken()
        val today = LocalDate.now().toString()
        val active = entityIdsOf(userId).firstOrNull()
        store.insert(
            GLOBAL, "devices",
            json(
                "user_id" to userId, "token" to token,
                "label" to (req.body.str("client_name") ?: "Unknown client"),
                "client_type" to (req.body.str("client_type") ?: "android"),
                "created_at" to today, "last_used_at" to today, "active_entity_id" to active,
            ),
        )
        json("token" to token, "user" to userJson(user), "entities" to entitiesJson(userId), "active_entity_id" to active)
    }

    route("POST", "auth/logout") { req ->
        store.delete(GLOBAL, "devices", req.deviceId)
        null
    }

    route("GET", "me") { req ->
        json("user" to userJson(req.user), "entities" to entitiesJson(req.userId), "active_entity_id" to activeOrNull(req))
    }

    route("PUT", "session/entity") { req ->
        val entityId = req.body.getInt("entity_id")
        if (membership(entityId, req.userId) == null) throw ApiError(403, "forbidden", "Not a member of this entity")
        store.update(GLOBAL, "devices", req.deviceId, json("active_entity_id" to entityId))
        json("entities" to entitiesJson(req.userId), "active_entity_id" to entityId)
    }

    route("GET", "nav") { req ->
        val selfContact = if (req.entityId == 0) null else membership(req.entityId, req.userId)?.str("self_contact_id")?.toIntOrNull()
        json(
            "active_entity_id" to activeOrNull(req),
            "sections" to req.sections,
            "can_access_my_time" to (selfContact != null),
            "self_contact_id" to selfContact,
            "user" to userJson(req.user),
            "entities" to entitiesJson(req.userId),
        )
    }

    route("GET", "dashboard") { req ->
        val eid = req.entityId
        if (eid == 0) throw ApiError(404, "not_found", "No active entity")
        val month = YearMonth.now().toString()
        val monthTx = store.list(eid, "transactions").filter { (it.str("date") ?: "").startsWith(month) }
        val openInvoices = store.list(eid, "invoices").filter { it.str("status") != "paid" && it.str("status") != "void" }
        val pendingBills = store.list(eid, "bills").filter { it.str("status") != "paid" }
        val s = req.sections
        json(
            "entity_id" to eid,
            "cash_total" to cashTotal(eid),
            "month_income" to monthTx.filter { it.str("type") == "credit" }.sumOf { it.optDouble("amount", 0.0) },
            "month_expenses" to monthTx.filter { it.str("type") == "debit" }.sumOf { it.optDouble("amount", 0.0) },
            "open_invoice_count" to openInvoices.size,
            "open_invoice_total" to openInvoices.sumOf {
                if (it.isNull("balance_due")) it.optDouble("total", 0.0) else it.optDouble("balance_due", 0.0)
            },
            "pending_bill_count" to pendingBills.size,
            "pending_bill_total" to pendingBills.sumOf { it.optDouble("amount", 0.0) },
            "show_banking" to canView(s, "banking"),
            "show_customer" to canView(s, "customer"),
            "show_vendor" to canView(s, "vendor"),
            "show_company" to canView(s, "company"),
            "show_employee" to canView(s, "employee"),
        )
    }
}

// ── Shared helpers (also for the other areas) ────────────────────────────────

/** UserInfo JSON: id, email, name (never the password). */
fun userJson(user: JSONObject): JSONObject =
    json("id" to user.optInt("id"), "email" to user.str("email"), "name" to user.str("name"))

/** The user's "members" row in the entity, or null if not a member. */
fun StubServer.membership(entityId: Int, userId: Int): JSONObject? =
    store.list(entityId, "members").firstOrNull { it.optInt("user_id") == userId }

/** Ids of the entities the user is a member of, in entity order. */
fun StubServer.entityIdsOf(userId: Int): List<Int> =
    store.list(GLOBAL, "entities").map { it.getInt("id") }.filter { membership(it, userId) != null }

/** The user's access map in the entity ({} if not a member). */
fun StubServer.sectionsOf(entityId: Int, userId: Int): JSONObject =
    membership(entityId, userId)?.optJSONObject("sections") ?: JSONObject()

/** Same rule as AppMenu.canView: a missing level counts as "none". */
fun canView(sections: JSONObject, key: String): Boolean = (sections.str(key) ?: "none") != "none"

fun StubServer.cashTotal(entityId: Int): Double =
    store.list(entityId, "accounts").sumOf { it.optDouble("balance", 0.0) }

/** EntityInfo JSON for this user: id, name, type, net_balance, licensed, sections. */
fun StubServer.entityJson(entity: JSONObject, userId: Int): JSONObject {
    val id = entity.getInt("id")
    return json(
        "id" to id,
        "name" to entity.str("name"),
        "type" to entity.str("type"),
        "net_balance" to cashTotal(id),
        "licensed" to entity.optBoolean("licensed", true),
        "sections" to sectionsOf(id, userId),
    )
}

fun StubServer.entitiesJson(userId: Int): JSONArray =
    jsonArray(store.list(GLOBAL, "entities").filter { membership(it.getInt("id"), userId) != null }.map { entityJson(it, userId) })

private fun activeOrNull(req: Req): Int? = req.entityId.takeIf { it != 0 }

private val random = SecureRandom()

private fun newToken(): String {
    val bytes = ByteArray(24)
    random.nextBytes(bytes)
    return bytes.joinToString("") { "%02x".format(it) }
}
