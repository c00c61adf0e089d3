/*
 * Holds the string fields of a push message's data map, each one nullable, so that code downstream
 * can branch on content type and verbs.
 */
package com.selnelix.employeeapp

data class NotificationData(
    val contentType: String?,
    val contentId: String?,
    val verbs: String?,
    val payload: String?,
    val combinedEventId: String?,
    val chatId: String?,
    val groupId: String?,
    val parentId: String?
) {
    companion object {
        /**
         * Looks up each field under a key of the same name. A missing key gives null, so a sparse
         * map never throws here.
         */
        fun fromMap(data: Map<String, String?>) = NotificationData(
            contentType = data["contentType"],
            contentId = data["contentId"],
            verbs = data["verbs"],
            payload = data["payload"],
            combinedEventId = data["combinedEventId"],
            chatId = data["chatId"],
            groupId = data["groupId"],
            parentId = data["parentId"]
        )
    }
}
