package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A commenter: display name and the server's commenter hex.
 */
@Serializable
data class UserProfile(
    val name: String? = null,
    @SerialName("commenterHex") val hex: String? = null,
)
