/*
 * Extension forms over kotlinx.serialization types. Each one forwards to the same-named JsonUtil
 * function, with the receiver as the first argument, and adds no logic of its own. Readers take a
 * nullable JsonObject and pass null on. Writers extend a MutableMap of JsonElements, so their
 * entries go into that map.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// The extension forms of JsonUtil that GeneralOptions reads and writes its node with.

fun JsonObject?.getString(key: String, default: String?): String? = JsonUtil.getString(this, key, default)

fun JsonObject?.getBoolean(key: String, default: Boolean): Boolean = JsonUtil.getBoolean(this, key, default)

fun JsonObject?.getInt(key: String, default: Int): Int = JsonUtil.getInt(this, key, default)

fun MutableMap<String, JsonElement>.putInt(key: String, value: Int) = JsonUtil.putInt(this, key, value)

fun MutableMap<String, JsonElement>.putLong(key: String, value: Long) = JsonUtil.putLong(this, key, value)

fun MutableMap<String, JsonElement>.putString(key: String, value: String?) = JsonUtil.putString(this, key, value)

fun MutableMap<String, JsonElement>.putBoolean(key: String, value: Boolean) = JsonUtil.putBoolean(this, key, value)

/**
 * Passes the default alongside the value; JsonUtil decides what gets written.
 */
fun MutableMap<String, JsonElement>.putBooleanWithDefault(key: String, value: Boolean, default: Boolean) =
    JsonUtil.putBooleanWithDefault(this, key, value, default)
