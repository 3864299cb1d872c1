// Server stand-in for the app's back end (a test/dev replacement, not the real service).
package copper.stub

import org.json.JSONObject

/** Section keys and labels of a member's access map, in menu order. */
private val SECTIONS = listOf(
    "banking" to "Banking", "customer" to "Customer", "vendor" to "Vendor",
    "employee" to "Employee", "company" to "Company", "settings" to "Settings",
)

private val LEVELS = listOf("none", "view", "edit")

/** Entity-settings fields stored on the entity record and sent as they are. */
private val SETTING_FIELDS = listOf(
    "description", "color", "invoice_legal_name", "invoice_email", "invoice_phone", "invoice_website",
    "invoice_address_line1", "invoice_address_line2", "invoice_city", "invoice_region", "invoice_postal_code",
    "invoice_country", "invoice_payment_instructions", "invoice_accrual_tax", "invoice_reminder_days",
    "mail_transport", "mail_from_name", "mail_smtp_host", "mail_smtp_port", "mail_smtp_user",
    "mail_smtp_encryption", "mail_m365_tenant_id", "mail_m365_client_id", "mail_m365_sender",
)

/** Secrets: stored, never sent; the answer only says whether each is set. */
private val SECRETS = listOf(
    "stripe_secret_key" to "has_stripe_secret", "stripe_webhook_secret" to "has_stripe_webhook_secret",
    "mail_smtp_pass" to "has_smtp_password", "mail_m365_client_secret" to "has_m365_client_secret",
)

/** Endpoints of the settings area (client-api.md). See the notes at the top of StubServer.kt. */
fun StubServer.registerSettings() {
    // ── Profile ──
    route("GET", "profile") { req -> userJson(req.user) }

    route("PUT", "profile") { req ->
        val b = req.body
        val name = b.str("name")?.trim().orEmpty()
        val email = b.str("email")?.trim().orEmpty()
        if (name.isEmpty() || email.isEmpty()) throw ApiError(422, "invalid", "Name and email are required")
        if (store.list(GLOBAL, "users").any { it.optInt("id") != req.userId && it.optString("email").equals(email, true) }) {
            throw ApiError(409, "email_taken", "That email is already in use")
        }
        val changes = json("name" to name, "email" to email)
        b.str("new_password")?.let { pw ->
            if (b.str("current_password") != req.user.optString("password")) {
                throw ApiError(422, "wrong_password", "Current password is incorrect")
            }
            changes.put("password", pw)
        }
        userJson(store.update(GLOBAL, "users", req.userId, changes)!!)
    }

    // ── Devices: one row per sign-in ──
    route("GET", "devices") { req ->
        jsonArray(store.list(GLOBAL, "devices").filter { it.optInt("user_id") == req.userId }.map {
            json(
                "id" to it.getInt("id"), "client_type" to it.str("client_type"), "label" to it.str("label"),
                "created_at" to it.str("created_at"), "last_used_at" to it.str("last_used_at"),
                "is_current" to (it.getInt("id") == req.deviceId),
            )
        })
    }

    route("DELETE", "devices/{id}") { req ->
        val device = store.find(GLOBAL, "devices", req.intParam())
        if (device == null || device.optInt("user_id") != req.userId) throw ApiError(404, "not_found", "Device not found")
        store.delete(GLOBAL, "devices", device.getInt("id"))
        null
    }

    // ── Entities ──
    route("POST", "entities") { req ->
        val name = req.body.str("name")?.trim().orEmpty()
        if (name.isEmpty()) throw ApiError(422, "invalid", "Entity name is required")
        val entity = store.insert(GLOBAL, "entities", json(
            "name" to name, "type" to (req.body.str("type")?.trim()?.ifEmpty { null } ?: "personal"), "licensed" to true,
        ))
        val all = JSONObject()
        SECTIONS.forEach { (key, _) -> all.put(key, "edit") }
        store.insert(entity.getInt("id"), "members", json(
            "user_id" to req.userId, "role" to "owner", "is_entity_admin" to true, "sections" to all,
            "self_contact_id" to null, "display_name" to req.user.str("name"),
        ))
        json("id" to entity.getInt("id"))
    }

    route("PUT", "entities/{id}") { req ->
        val id = adminEntity(req)
        val changes = JSONObject()
        req.body.str("name")?.trim()?.let {
            if (it.isEmpty()) throw ApiError(422, "invalid", "Entity name is required")
            changes.put("name", it)
        }
        req.body.str("type")?.trim()?.let { changes.put("type", it) }
        store.update(GLOBAL, "entities", id, changes)
        null
    }

    route("DELETE", "entities/{id}") { req ->
        val id = adminEntity(req)
        store.delete(GLOBAL, "entities", id)
        store.dropEntity(id)
        null
    }

    // ── Entity settings (branding, invoice, mail) of the active entity ──
    route("GET", "entity-settings") { req ->
        req.requireAccess("settings")
        settingsJson(activeEntity(req))
    }

    route("PUT", "entity-settings") { req ->
        req.requireAccess("settings", edit = true)
        val entity = activeEntity(req)
        val b = req.body
        val changes = JSONObject()
        b.str("name")?.trim()?.let {
            if (it.isEmpty()) throw ApiError(422, "invalid", "Entity name is required")
            changes.put("name", it)
        }
        b.str("type")?.trim()?.let { changes.put("type", it) }
        SETTING_FIELDS.forEach { k -> if (b.has(k)) changes.put(k, b.get(k)) }
        SECRETS.forEach { (k, _) -> b.str(k)?.takeIf { it.isNotBlank() }?.let { changes.put(k, it) } }
        store.update(GLOBAL, "entities", entity.getInt("id"), changes)
        json("entities" to entitiesJson(req.userId))
    }

    // ── Members of the active entity ──
    route("GET", "entity-members") { req ->
        req.requireAccess("settings")
        val labels = JSONObject()
        SECTIONS.forEach { (k, label) -> labels.put(k, label) }
        json(
            "members" to jsonArray(store.list(req.entityId, "members").map { m ->
                val user = store.find(GLOBAL, "users", m.optInt("user_id"))
                json(
                    "user_id" to m.optInt("user_id"), "email" to user?.str("email"),
                    "display_name" to (m.str("display_name") ?: user?.str("name")),
                    "role" to (m.str("role") ?: "member"), "is_entity_admin" to m.optBoolean("is_entity_admin"),
                    "sections" to (m.optJSONObject("sections") ?: JSONObject()),
                )
            }),
            "section_keys" to SECTIONS.map { it.first },
            "section_labels" to labels,
            "levels" to LEVELS,
        )
    }

    route("POST", "entity-members") { req ->
        req.requireAccess("settings", edit = true)
        val email = req.body.str("email")?.trim().orEmpty()
        val user = store.list(GLOBAL, "users").firstOrNull { it.optString("email").equals(email, true) }
            ?: throw ApiError(404, "not_found", "No user with that email")
        if (membership(req.entityId, user.getInt("id")) != null) throw ApiError(409, "already_member", "Already a member")
        val none = JSONObject()
        SECTIONS.forEach { (key, _) -> none.put(key, "none") }
        store.insert(req.entityId, "members", json(
            "user_id" to user.getInt("id"), "role" to "member",
            "is_entity_admin" to req.body.optBoolean("is_entity_admin"), "sections" to none,
            "self_contact_id" to null, "display_name" to (req.body.str("display_name") ?: user.str("name")),
        ))
        null
    }

    route("PUT", "entity-members/{userId}") { req ->
        req.requireAccess("settings", edit = true)
        val member = membership(req.entityId, req.intParam("userId")) ?: throw ApiError(404, "not_found", "Member not found")
        val changes = JSONObject()
        if (req.body.has("is_entity_admin")) changes.put("is_entity_admin", req.body.getBoolean("is_entity_admin"))
        req.body.optJSONObject("sections")?.let { s ->
            val merged = member.optJSONObject("sections") ?: JSONObject()
            for (k in s.keys()) {
                val level = s.getString(k)
                if (level !in LEVELS) throw ApiError(422, "invalid", "Unknown access level $level")
                merged.put(k, level)
            }
            changes.put("sections", merged)
        }
        store.update(req.entityId, "members", member.getInt("id"), changes)
        null
    }

    route("DELETE", "entity-members/{userId}") { req ->
        req.requireAccess("settings", edit = true)
        val member = membership(req.entityId, req.intParam("userId")) ?: throw ApiError(404, "not_found", "Member not found")
        store.delete(req.entityId, "members", member.getInt("id"))
        null
    }

    // ── Backup: the active entity's data as one JSON document ──
    route("GET", "backup") { req ->
        req.requireAccess("settings", edit = true)
        val entity = activeEntity(req)
        SECRETS.forEach { (k, _) -> entity.remove(k) }
        val data = JSONObject()
        store.collections(req.entityId).sorted().forEach { data.put(it, jsonArray(store.list(req.entityId, it))) }
        val text = json("entity" to entity, "exported_at" to java.time.LocalDate.now().toString(), "data" to data).toString(2)
        json("json" to text, "size_bytes" to text.toByteArray(Charsets.UTF_8).size)
    }
}

private fun StubServer.activeEntity(req: Req): JSONObject =
    store.find(GLOBAL, "entities", req.entityId) ?: throw ApiError(404, "not_found", "No active entity")

/** The entity of the {id} path, if the user is its admin (403 otherwise). */
private fun StubServer.adminEntity(req: Req): Int {
    val id = req.intParam()
    store.find(GLOBAL, "entities", id) ?: throw ApiError(404, "not_found", "Entity not found")
    if (membership(id, req.userId)?.optBoolean("is_entity_admin") != true) {
        throw ApiError(403, "forbidden", "Only an entity admin can change this entity")
    }
    return id
}

private fun settingsJson(e: JSONObject): JSONObject {
    val o = json(
        "id" to e.getInt("id"), "name" to e.str("name"), "type" to e.str("type"),
        "color" to (e.str("color") ?: "#D6805A"), "invoice_reminder_days" to (e.str("invoice_reminder_days") ?: ""),
        "mail_transport" to (e.str("mail_transport") ?: "smtp"),
    )
    SETTING_FIELDS.forEach { k -> if (!o.has(k) && e.has(k)) o.put(k, e.get(k)) }
    SECRETS.forEach { (k, flag) -> o.put(flag, !e.str(k).isNullOrBlank()) }
    return o
}
