/*
 * Turns incoming Firebase data messages into system notifications, unless the app is in the
 * foreground on an unlocked device. onMessageReceived parses the data map into NotificationData
 * and builds a launch intent for MainActivity. It then either decrypts the payload into
 * NotificationContent to derive the title and body, or uses fixed resource strings for a few known
 * type and verb pairs. Each path ends in showNotification, which posts a group summary and then
 * the notification itself. The decryptor is created in onCreate, before any message can be
 * handled.
 */
package com.selnelix.employeeapp

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import app.chat.NotificationContent
import app.chat.PayloadDecryptor
import chat.getJson
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.sentry.Sentry
import kotlinx.serialization.decodeFromString

class NotificationService: FirebaseMessagingService() {
    /**
     * Assigned in onCreate. Reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var cryptoUtil: PayloadDecryptor
    /**
     * Used as both tag and group key for every decryption failure, so each new fallback
     * notification replaces the previous one.
     */
    private val fallbackTag = "fallback"

    private fun logPriorityChange(message: RemoteMessage) {
        if (message.originalPriority != message.priority) {
            Sentry.captureMessage("[Android NotificationService - captureMessagePriorityChange - Priority changed from ${message.originalPriority} to ${message.priority}]")
        }
    }

    /**
     * Adds the parentId from the decrypted content to the launch intent, using an empty string
     * when it is null, so MainActivity reads the key as non-null.
     */
    private fun addParentIdExtra(intent: Intent, notificationContent: NotificationContent): Intent {
        return intent.apply {
            putExtra("parentId", notificationContent.parentId ?: "")
        }
    }

    /**
     * Attachments take precedence over text: the label comes from the last attachment's mediaType,
     * and any type other than IMAGE or VOICE is labelled as a file. Without attachments, the body
     * depends on contentType: posts are wrapped in quotes, comments are prefixed with the author,
     * for example "Ann: hi", and an unknown type yields an empty body and a Sentry report.
     */
    private fun getNotificationBody(notificationContent: NotificationContent, contentType: String?): String? {
        return if (!notificationContent.attachments.isNullOrEmpty()) {
            when (notificationContent.attachments.last().mediaType) {
                "IMAGE" -> getString(R.string.PUSH_NOTIFICATION_attachment_image)
                "VOICE" -> getString(R.string.PUSH_NOTIFICATION_attachment_voice)
                else -> getString(R.string.PUSH_NOTIFICATION_attachment_file)
            }
        } else when(contentType) {
            "task" -> notificationContent.body
            "calendar-event" -> notificationContent.body
            "post" -> "\"${notificationContent.body}\""
            "task-comment", "comment" -> "${notificationContent.authorName}: ${notificationContent.body}"
            "message" -> notificationContent.body
            else -> {
                Sentry.captureMessage("[NotificationService - getNotificationBody - contentType is not set]")
                ""
            }
        }
    }
  
    /**
     * The launch intent carries the extras that MainActivity reads back into its
     * onNotificationOpened map.
     */
    private fun buildLaunchIntent(notificationData: NotificationData): Intent {
        return Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with NEW_TASK brings an existing MainActivity forward so that it receives
            // the intent through onNewIntent.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("notificationType", notificationData.contentType)
            // channelId takes the first non-null value among chatId, groupId and parentId. For
            // example, chatId null and groupId "g1" give "g1". An empty chatId is still used,
            // because only null falls through.
            putExtra("channelId", notificationData.chatId ?: notificationData.groupId ?: notificationData.parentId)
            putExtra("contentId", notificationData.contentId)
            putExtra("verbs", notificationData.verbs)
        }
    }

    /**
     * Chooses the title by contentType, then by verbs for task and calendar-event. Resource
     * strings are joined with author or channel names, which appear as "null" in the text when
     * they are absent.
     */
    private fun getNotificationTitle(notificationContent: NotificationContent, notificationData: NotificationData): String? {
        val channelName = notificationContent.channelName
        val authorName = notificationContent.authorName

        return when (notificationData.contentType) {
            "post" -> "${getString(R.string.PUSH_NOTIFICATION_post_title)} $channelName"
            "comment" -> "${getString(R.string.PUSH_NOTIFICATION_post_comment_title)} \"$channelName\""
            "task" -> when (notificationData.verbs) {
                "due-time" -> getString(R.string.PUSH_NOTIFICATION_task_duedate_title)
                "edit" -> "${getString(R.string.PUSH_NOTIFICATION_task_title)} $authorName ${getString(R.string.PUSH_NOTIFICATION_task_edited_title)}"
                else -> "${getString(R.string.PUSH_NOTIFICATION_task_title)} $authorName"
            }
            "calendar-event" -> when (notificationData.verbs) {
                "delete" -> getString(R.string.PUSH_NOTIFICATION_calendar_deleted_title)
                "edit" -> getString(R.string.PUSH_NOTIFICATION_calendar_edited_title)
                else -> "${getString(R.string.PUSH_NOTIFICATION_calendar_created_title)} $authorName"
            }
            "task-comment" -> getString(R.string.PUSH_NOTIFICATION_task_comment_title)
            "message" -> {
                // The order of checks matters: quoted and mentioned messages get their own titles
                // even in private chats, and only after those does privatechat show just the
                // author's name.
                when {
                    notificationData.verbs == "quoted" -> "${getString(R.string.PUSH_NOTIFICATION_message_quoted)} $authorName"
                    notificationData.verbs == "mentioned" -> "${getString(R.string.PUSH_NOTIFICATION_message_mentioned)} $authorName"
                    notificationContent.channelType == "privatechat" -> authorName
                    else -> "$authorName @ $channelName"
                }
            }
            else -> {
                // For an unrecognised or null contentType, the title falls back to the channel
                // name and the event is reported.
                Sentry.captureMessage("[NotificationService - getNotificationTitle - contentType is not set]")
                notificationContent.channelName
            }
        }
    }

    /**
     * Any exception raised while decrypting, decoding or building the text leads to the generic
     * fallback notification, which still opens the app with the base intent.
     */
    private fun handleEncryptedNotification(notificationData: NotificationData, intent: Intent) {
        try {
            // The non-null assertion relies on onMessageReceived calling this method only when
            // payload is non-null.
            val decrypted = cryptoUtil.decrypt(notificationData.payload!!)
            val notificationContent = getJson().decodeFromString<NotificationContent>(decrypted)
            // The group key is chatId when it is non-empty, otherwise contentType. For example,
            // chatId "" with type "message" groups under "message".
            val chatOrGroupId = notificationData.chatId?.takeIf { it.isNotEmpty() } ?: notificationData.contentType

            showNotification(
                notificationId = notificationData.contentId,
                groupKey = chatOrGroupId,
                title = getNotificationTitle(notificationContent, notificationData),
                body = getNotificationBody(notificationContent, notificationData.contentType),
                intent = addParentIdExtra(intent, notificationContent)
            )
        } catch (e: Exception) {
            Sentry.captureMessage("[Android NotificationService - handleEncryptedNotification - decryption failed for type ${notificationData.contentType} with exception: $e]")
            showNotification(
                notificationId = fallbackTag,
                groupKey = fallbackTag,
                title = getString(R.string.PUSH_NOTIFICATION_fallback_title),
                body = getString(R.string.PUSH_NOTIFICATION_fallback_body),
                intent = intent
            )
        }
    }

    //Check if the app is in the foreground while the device is unlocked
    private fun isAppInForeground(context: Context): Boolean {
        // A locked keyguard counts as background, so notifications are shown even when the app's
        // process is in front.
        val keyguardManager = context.getSystemService(KEYGUARD_SERVICE) as? KeyguardManager
        if (keyguardManager?.isKeyguardLocked == true) return false

        // If either system lookup yields null, the app is treated as background, which errs toward
        // showing the notification.
        val activityManager = context.getSystemService(ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val runningAppProcesses = activityManager.runningAppProcesses ?: return false

        val packageName = context.packageName
        // Only a process whose name equals the package name and whose importance is exactly
        // IMPORTANCE_FOREGROUND counts.
        return runningAppProcesses.any { process ->
            process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
            process.processName == packageName
        }
    }

    private fun showNotification(
        notificationId: String?,
        groupKey: String?,
        title: String?,
        body: String?,
        intent: Intent
    ) {
        // The request code comes from notificationId.hashCode(), and a null id hashes to 0.
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same code, so the
        // latest extras win.
        val pendingIntent = PendingIntent.getActivity(this, notificationId.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val CHANNEL_NAME = "default"
        // Both builders use the "notification_channel" ID. On API 26 and above, that channel must
        // exist when notify is called, which the block below ensures.
        val notificationBuilder = NotificationCompat.Builder(applicationContext, "notification_channel")
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setAutoCancel(true)
            .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
            .setOnlyAlertOnce(true)
            .setGroup(groupKey)
            .setContentIntent(pendingIntent)
            .setContentTitle(title)
            .setContentText(body)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // To display notifications on Android API 26 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            // Creating a channel whose ID already exists does not reset settings the user has
            // changed, so this runs on every notification.
            val notificationChannel = NotificationChannel("notification_channel", CHANNEL_NAME, importance).apply {
                setShowBadge(true)
            }
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // The summary has the same group key and intent as the child, so the system can collapse
        // notifications of one chat or type under it.
        val summaryNotification = NotificationCompat.Builder(this, "notification_channel")
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setStyle(NotificationCompat.InboxStyle())
            .setGroup(groupKey)
            .setGroupSummary(true)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // The summary is posted before the child, under the group key as both tag and hashed ID.
        // Repeated messages in the same group update one summary.
        notificationManager.notify(groupKey, groupKey.hashCode(), summaryNotification.build())
        // Posting with the same tag and ID as an earlier notification replaces it, so a repeated
        // contentId updates the shown notification instead of adding another.
        notificationManager.notify(notificationId, notificationId.hashCode(), notificationBuilder.build())
    }

    override fun onCreate() {
        // The decryptor is created before super.onCreate, so it exists before the service starts
        // receiving messages.
        cryptoUtil = PayloadDecryptor()
        super.onCreate()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Check if app is in the foreground  
        if (isAppInForeground(this)) return

        // Only the keys named in NotificationData are read from the message's data map. Any other
        // keys are ignored.
        val notificationData = NotificationData.fromMap(message.data)
        Log.d("NotificationService", "notificationData: $notificationData")

        val intent = buildLaunchIntent(notificationData)

        // An encrypted payload is handled first, whatever its type and verbs. Messages without a
        // payload that match none of the pairs below post nothing.
        if (notificationData.payload != null) {
            handleEncryptedNotification(notificationData, intent)
        } else if (notificationData.contentType == "summary" && notificationData.verbs == "add") {
            // Fixed texts are used here because no payload is available to decrypt. The group key
            // is the contentType.
            showNotification(
                notificationId = notificationData.contentId,
                groupKey = notificationData.contentType,
                title = getString(R.string.PUSH_NOTIFICATION_summary_title),
                body = getString(R.string.PUSH_NOTIFICATION_summary_body),
                intent = intent
            )
        } else if (notificationData.contentType == "task" && notificationData.verbs == "delete") {
            showNotification(
                notificationId = notificationData.contentId,
                groupKey = notificationData.contentType,
                title = getString(R.string.PUSH_NOTIFICATION_task_deleted_title),
                body = "",
                intent = intent
            )
        } else if (notificationData.contentType == "task" && notificationData.verbs == "due-date") {
            showNotification(
                notificationId = notificationData.contentId,
                groupKey = notificationData.contentType,
                title = getString(R.string.PUSH_NOTIFICATION_task_duedate_title),
                body = getString(R.string.PUSH_NOTIFICATION_task_duedate_body),
                intent = intent
            )
        } else if (notificationData.contentType == "calendar-event" && notificationData.verbs == "delete") {
            showNotification(
                notificationId = notificationData.contentId,
                groupKey = notificationData.contentType,
                title = getString(R.string.PUSH_NOTIFICATION_calendar_deleted_title),
                body = "",
                intent = intent
            )
        } else if (notificationData.contentType == "calendar-event" && notificationData.verbs == "edit") {
            showNotification(
                notificationId = notificationData.contentId,
                groupKey = notificationData.contentType,
                title = getString(R.string.PUSH_NOTIFICATION_calendar_edited_title),
                body = "",
                intent = intent
            )
        }

        // This check runs after any notification is posted, but it is skipped when the method
        // returns early because the app is in the foreground.
        logPriorityChange(message)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }
}
