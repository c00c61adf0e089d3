package app.chat

import kotlinx.serialization.Serializable

/**
 * The decrypted push payload. Any field the server leaves out is null.
 */
@Serializable
data class NotificationContent(
    val body: String? = null,
    val authorName: String? = null,
    val channelName: String? = null,
    val channelType: String? = null,
    val parentId: String? = null,
    val attachments: List<Attachment>? = null
)

@Serializable
data class Attachment(val mediaType: String? = null)
