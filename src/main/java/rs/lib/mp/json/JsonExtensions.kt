package rs.lib.mp.json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// The extension forms of JsonUtil that GeneralOptions reads and writes its node with.

fun JsonObject?.f(key: String, default: String?): String? = JsonUtil.getString(this, key, default)

fun JsonObject?.g(key: String, default: Boolean): Boolean = JsonUtil.getBoolean(this, key, default)

fun JsonObject?.k(key: String, default: Int): Int = JsonUtil.getInt(this, key, default)

fun MutableMap<String, JsonElement>.A(key: String, value: Int) = JsonUtil.putInt(this, key, value)

fun MutableMap<String, JsonElement>.B(key: String, value: Long) = JsonUtil.putLong(this, key, value)

fun MutableMap<String, JsonElement>.C(key: String, value: String?) = JsonUtil.putString(this, key, value)

fun MutableMap<String, JsonElement>.F(key: String, value: Boolean) = JsonUtil.putBoolean(this, key, value)

fun MutableMap<String, JsonElement>.G(key: String, value: Boolean, default: Boolean) =
    JsonUtil.putBooleanWithDefault(this, key, value, default)
