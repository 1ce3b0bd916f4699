/*
 * Defines the comment server's request and reply bodies for kotlinx.serialization around one
 * shared Json that skips unknown keys and writes default values. Requests are filled through
 * mutable fields and turned into a JsonElement by toJson; replies are read from a JsonObject by
 * fromJson, where absent fields take their defaults, so an empty object reads as success = false.
 */
package commentomodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import model.UserProfile

// Requests and replies of the comment server. Readers throw SerializationException on a malformed reply.

val CommentoJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/**
 * T is reified, so each fromJson picks its own type's serializer through the shared CommentoJson.
 */
private inline fun <reified T> JsonObject.decode(): T = CommentoJson.decodeFromJsonElement(this)

/**
 * The reply's commenterToken key lands in token, which stays null when the reply has none.
 */
@Serializable
class NewTokenResponse(val success: Boolean = false, @SerialName("commenterToken") val token: String? = null) {
    companion object { fun fromJson(json: JsonObject): NewTokenResponse = json.decode() }
}

/**
 * The server's message key is read into error.
 */
@Serializable
class CommenterResponse(val success: Boolean = false, @SerialName("message") val error: String? = null) {
    companion object { fun fromJson(json: JsonObject): CommenterResponse = json.decode() }
}

@Serializable
class SelfRequest(@SerialName("commenterToken") val token: String) {
    fun toJson(): JsonElement = CommentoJson.encodeToJsonElement(this)
}

@Serializable
class SelfResponse(val success: Boolean = false, val commenter: UserProfile? = null) {
    companion object { fun fromJson(json: JsonObject): SelfResponse = json.decode() }
}

/**
 * Because defaults are encoded, both fields are sent even when left empty.
 */
@Serializable
class UpdateNameRequest {
    var commenterToken = ""
    var name = ""
    fun toJson(): JsonElement = CommentoJson.encodeToJsonElement(this)
}

/**
 * page starts at 1, and size 0 and sort "newest" are sent as they stand since defaults are
 * encoded.
 */
@Serializable
class CommentListRequest {
    @SerialName("commenterToken") var token = ""
    var path = ""
    var page = 1
    var size = 0
    var sort = "newest"
    fun toJson(): JsonElement = CommentoJson.encodeToJsonElement(this)
}

@Serializable
class SubTreeCommentListRequest {
    @SerialName("commenterToken") var token = ""
    var path = ""
    var parentHex = ""
    fun toJson(): JsonElement = CommentoJson.encodeToJsonElement(this)
}

/** One comment as the server lists it; parentHex is "root" for a top-level comment. */
@Serializable
data class CommentRecord(
    val id: Long = 0,
    val commentHex: String = "",
    val parentHex: String = "root",
    val commenterHex: String = "",
    val markdown: String = "",
    val score: Int = 0,
    val creationDate: Long = 0,
)

@Serializable
class CommentListResponse(
    val success: Boolean = false,
    val isModerator: Boolean = false,
    val commentCount: Int = 0,
    val comments: List<CommentRecord> = emptyList(),
    val commenters: Map<String, UserProfile> = emptyMap(),
) {
    /**
     * comments and commenters default to empty, so a reply without them reads as an empty page;
     * commenters is keyed by commenter hex.
     */
    companion object { fun fromJson(json: JsonObject): CommentListResponse = json.decode() }
}

@Serializable
class PostCommentRequest {
    var domain = ""
    @SerialName("commenterToken") var token = ""
    var path = ""
    /**
     * The text goes out under markdown and the parent under parentHex, where "root" posts a
     * top-level comment.
     */
    @SerialName("markdown") var comment = ""
    @SerialName("parentHex") var parentCommentHex = "root"
    fun toJson(): JsonElement = CommentoJson.encodeToJsonElement(this)
}

/** The reply to a post: on success it carries the new comment's record. */
@Serializable
class PostCommentResponse(val success: Boolean = false, val message: String? = null, val comment: CommentRecord = CommentRecord()) {
    /**
     * Gives 0 when the reply has no comment, since the default CommentRecord has id 0.
     */
    val id: Long get() = comment.id

    companion object { fun fromJson(json: JsonObject): PostCommentResponse = json.decode() }
}

@Serializable
class DeleteCommentRequest {
    @SerialName("commenterToken") var token = ""
    var commentHex = ""
    fun toJson(): JsonElement = CommentoJson.encodeToJsonElement(this)
}

@Serializable
class DeleteCommentResponse(val success: Boolean = false, val message: String? = null) {
    companion object { fun fromJson(json: JsonObject): DeleteCommentResponse = json.decode() }
}

@Serializable
class ContextRequest {
    var commentHex = ""
    fun toJson(): JsonElement = CommentoJson.encodeToJsonElement(this)
}

/** Where a comment sits: its parent's hex, or "root". */
@Serializable
class ContextResponse(val success: Boolean = false, val hex: String) {
    /**
     * hex has no default, so a reply without it fails to decode.
     */
    companion object { fun fromJson(json: JsonObject): ContextResponse = json.decode() }
}
