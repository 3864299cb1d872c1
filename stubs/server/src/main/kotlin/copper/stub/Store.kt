// Server stand-in for the app's back end (a test/dev replacement, not the real service).
package copper.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.YearMonth

/** Entity id under which the global collections live ("users", "entities", "devices"). */
const val GLOBAL = 0

/**
 * In-memory data: per entity id, named collections of JSONObject records whose keys are the
 * snake_case property names of the app's data classes. Every record has an int "id".
 *
 * All helpers return copies, so changing a returned record changes nothing: use [update].
 * One lock guards everything; the server also holds it for the whole of each request, so a
 * handler's several calls happen together.
 */
class Store(seed: JSONObject) {
    val lock = Any()
    private val data = HashMap<Int, HashMap<String, MutableList<JSONObject>>>()

    init {
        // Top-level arrays are global collections; "data" holds { "<entity id>": { "<coll>": [...] } }.
        for (key in seed.keys()) {
            if (key == "data") continue
            seed.optJSONArray(key)?.let { rows(GLOBAL, key).addAll(it.objects()) }
        }
        val perEntity = seed.optJSONObject("data") ?: JSONObject()
        for (eid in perEntity.keys()) {
            val colls = perEntity.getJSONObject(eid)
            for (coll in colls.keys()) rows(eid.toInt(), coll).addAll(colls.getJSONArray(coll).objects())
        }
    }

    fun list(entityId: Int, coll: String): List<JSONObject> =
        synchronized(lock) { rows(entityId, coll).map { copy(it) } }

    fun find(entityId: Int, coll: String, id: Int): JSONObject? =
        synchronized(lock) { rows(entityId, coll).firstOrNull { it.optInt("id") == id }?.let { copy(it) } }

    /** Stores a copy of [record] with the next id of [coll] (unique across entities); returns it. */
    fun insert(entityId: Int, coll: String, record: JSONObject): JSONObject = synchronized(lock) {
        val next = (data.values.flatMap { it[coll] ?: emptyList() }.maxOfOrNull { it.optInt("id") } ?: 0) + 1
        val stored = copy(record).put("id", next)
        rows(entityId, coll).add(stored)
        copy(stored)
    }

    /** Puts every key of [changes] (except "id") into the record; returns the merged copy, or null if absent. */
    fun update(entityId: Int, coll: String, id: Int, changes: JSONObject): JSONObject? = synchronized(lock) {
        val rec = rows(entityId, coll).firstOrNull { it.optInt("id") == id } ?: return null
        for (k in changes.keys()) if (k != "id") rec.put(k, changes.get(k))
        copy(rec)
    }

    /** Names of the entity's collections (e.g. for a backup). */
    fun collections(entityId: Int): List<String> = synchronized(lock) { data[entityId]?.keys?.toList() ?: emptyList() }

    fun delete(entityId: Int, coll: String, id: Int): Boolean =
        synchronized(lock) { rows(entityId, coll).removeAll { it.optInt("id") == id } }

    /** Drops all of the entity's collections (its members and data). */
    fun dropEntity(entityId: Int) {
        synchronized(lock) { data.remove(entityId) }
    }

    private fun rows(entityId: Int, coll: String): MutableList<JSONObject> =
        data.getOrPut(entityId) { HashMap() }.getOrPut(coll) { mutableListOf() }

    companion object {
        /**
         * Reads seed.json from the classpath. "{{month}}", "{{prev_month}}" (yyyy-MM) and
         * "{{today}}" (yyyy-MM-dd) in it become the current dates, so "this month" data stays so.
         */
        fun fromSeed(): Store {
            val text = Store::class.java.getResourceAsStream("/seed.json")!!.use { it.readBytes().toString(Charsets.UTF_8) }
                .replace("{{month}}", YearMonth.now().toString())
                .replace("{{prev_month}}", YearMonth.now().minusMonths(1).toString())
                .replace("{{today}}", LocalDate.now().toString())
            return Store(JSONObject(text))
        }
    }
}

// ── Small JSON helpers (only API that Android's org.json has too) ─────────────

/** json("a" to 1, "b" to null): null becomes JSONObject.NULL, an Iterable a JSONArray. */
fun json(vararg pairs: Pair<String, Any?>): JSONObject {
    val o = JSONObject()
    for ((k, v) in pairs) o.put(k, jsonValue(v))
    return o
}

fun jsonArray(items: Iterable<Any?>): JSONArray {
    val a = JSONArray()
    for (v in items) a.put(jsonValue(v))
    return a
}

private fun jsonValue(v: Any?): Any = when (v) {
    null -> JSONObject.NULL
    is Iterable<*> -> jsonArray(v)
    else -> v
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** String value or null when missing or JSON null (optString differs there between org.json builds). */
fun JSONObject.str(key: String): String? = if (has(key) && !isNull(key)) get(key).toString() else null

fun copy(o: JSONObject): JSONObject = JSONObject(o.toString())
