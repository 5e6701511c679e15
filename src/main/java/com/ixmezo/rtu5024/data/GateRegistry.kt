package com.ixmezo.rtu5024.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The gates this app manages, each with an id and an optional custom name.
 * The gate list is persisted as a JSON array, and the active gate is
 * persisted as well; a stored active gate that no longer exists falls back
 * to the default gate.
 */
class GateRegistry private constructor(private val context: Context) {

    private val prefs = context.getSharedPreferences("gates", Context.MODE_PRIVATE)

    /**
     * Must be declared before _active, whose initializer reads _gates.value to check the stored
     * active id.
     */
    private val _gates = MutableStateFlow(load())
    val gates: StateFlow<List<Gate>> = _gates.asStateFlow()

    private val _active = MutableStateFlow(
        prefs.getString(KEY_ACTIVE, DEFAULT_GATE)
            ?.takeIf { id -> _gates.value.any { it.id == id } }
            ?: DEFAULT_GATE
    )
    val active: StateFlow<String> = _active.asStateFlow()

    private fun load(): List<Gate> {
        // A missing or unparseable stored list yields an empty list, leaving only the default
        // gate.
        val stored = prefs.getString(KEY_LIST, null)?.let { raw ->
            runCatching {
                val array = JSONArray(raw)
                List(array.length()) { i ->
                    val o = array.getJSONObject(i)
                    // optString gives "" when a stored gate has no name.
                    Gate(id = o.getString("id"), name = o.optString("name"))
                }
            }.getOrNull()
        }.orEmpty()
        // The default gate always exists, before all custom ones.
        return if (stored.any { it.id == DEFAULT_GATE }) stored
        else listOf(Gate(DEFAULT_GATE, "")) + stored
    }

    private fun persist(list: List<Gate>) {
        val array = JSONArray()
        list.forEach { array.put(JSONObject().put("id", it.id).put("name", it.name)) }
        // apply writes to disk asynchronously, while the flow below is updated at once.
        prefs.edit().putString(KEY_LIST, array.toString()).apply()
        _gates.value = list
    }

    fun get(id: String): Gate? = _gates.value.find { it.id == id }

    @Synchronized
    fun add(name: String): Gate {
        val gate = Gate(
            id = UUID.randomUUID().toString().replace("-", "").take(12),
            name = name.trim(),
        )
        persist(_gates.value + gate)
        return gate
    }

    @Synchronized
    fun rename(id: String, name: String) {
        persist(_gates.value.map { if (it.id == id) it.copy(name = name.trim()) else it })
    }

    /** Makes [id] the active gate and stores it; unknown ids are ignored. */
    fun select(id: String) {
        if (_gates.value.none { it.id == id }) return
        prefs.edit().putString(KEY_ACTIVE, id).apply()
        _active.value = id
    }

    @Synchronized
    fun remove(id: String) {
        require(id != DEFAULT_GATE) // the default gate is protected
        persist(_gates.value.filterNot { it.id == id })
        // Removing the active gate makes the default gate active.
        if (_active.value == id) select(DEFAULT_GATE)
    }

    companion object {
        private const val KEY_ACTIVE = "active"
        private const val KEY_LIST = "gates"

        @Volatile private var instance: GateRegistry? = null

        fun get(context: Context): GateRegistry = instance ?: synchronized(this) {
            // Keeps the application context, so the singleton holds no activity alive.
            instance ?: GateRegistry(context.applicationContext).also { instance = it }
        }
    }
}
