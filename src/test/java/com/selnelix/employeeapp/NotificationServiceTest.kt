package com.selnelix.employeeapp

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notificationManager = context.getSystemService(NotificationManager::class.java)!!
    private val service = Robolectric.buildService(NotificationService::class.java).create().get()

    @Before
    fun lockScreen() = shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)

    private fun push(vararg data: Pair<String, String>, content: String? = null) = service.onMessageReceived(
        RemoteMessage.Builder("app").setData(mapOf(*data) + listOfNotNull(content?.let { "payload" to encryptForDevice(it) })).build())

    private fun posted(tag: String) = notificationManager.activeNotifications.single { it.tag == tag }.notification

    private fun texts(tag: String) = posted(tag).extras.let {
        listOf(it.getCharSequence(Notification.EXTRA_TITLE)?.toString(), it.getCharSequence(Notification.EXTRA_TEXT)?.toString())
    }

    private fun tapExtras(tag: String) = shadowOf(posted(tag).contentIntent).savedIntent.extras!!.let { extras ->
        extras.keySet().associateWith { extras.getString(it) }
    }

    @Test
    fun encryptedPushShowsItsNotificationInItsGroupWithSummary() {
        push("contentType" to "task", "verbs" to "edit", "contentId" to "7", "groupId" to "g1",
            content = """{"authorName":"Ann","body":"Fix the door","parentId":"p1","unknown":1}""")

        assertEquals(listOf("Task from Ann was edited", "Fix the door"), texts("7"))
        assertEquals("task", posted("7").group)
        assertEquals(Notification.FLAG_GROUP_SUMMARY, posted("task").flags and Notification.FLAG_GROUP_SUMMARY)
        assertEquals("task", posted("task").group)
        assertEquals(mapOf("notificationType" to "task", "channelId" to "g1", "contentId" to "7", "verbs" to "edit",
            "parentId" to "p1"), tapExtras("7"))
    }

    @Test
    fun titlesAndBodiesFollowContentTypeVerbsAndAttachments() {
        val channel = """"authorName":"Ann","body":"Hi","channelName":"Team""""
        val privateChat = """"authorName":"Ann","body":"Hi","channelType":"privatechat""""
        listOf(
            listOf("post", null, channel, "New post in Team", "\"Hi\""),
            listOf("comment", null, channel, "New comment on \"Team\"", "Ann: Hi"),
            listOf("task", "due-time", channel, "A task is due", "Hi"),
            listOf("task", "add", channel, "Task from Ann", "Hi"),
            listOf("calendar-event", "delete", channel, "An event was cancelled", "Hi"),
            listOf("calendar-event", "edit", channel, "An event was changed", "Hi"),
            listOf("calendar-event", "add", channel, "New event from Ann", "Hi"),
            listOf("task-comment", null, channel, "New comment on a task", "Ann: Hi"),
            listOf("message", "quoted", privateChat, "You were quoted by Ann", "Hi"),
            listOf("message", "mentioned", channel, "You were mentioned by Ann", "Hi"),
            listOf("message", null, privateChat, "Ann", "Hi"),
            listOf("message", null, channel, "Ann @ Team", "Hi"),
            listOf("poll", null, channel, "Team", ""),
            listOf("post", null, """$channel,"attachments":[{"mediaType":"VOICE"},{"mediaType":"IMAGE"}]""", "New post in Team", "Sent an image"),
            listOf("post", null, """$channel,"attachments":[{"mediaType":"IMAGE"},{"mediaType":"VOICE"}]""", "New post in Team", "Sent a voice message"),
            listOf("post", null, """$channel,"attachments":[{"mediaType":"PDF"}]""", "New post in Team", "Sent a file"),
        ).forEachIndexed { index, (contentType, verbs, json, title, body) ->
            push("contentType" to contentType!!, "verbs" to (verbs ?: ""), "contentId" to "$index", content = "{$json}")
            assertEquals("case $index", listOf(title, body), texts("$index"))
        }
    }

    @Test
    fun messagesOfOneChatShareTheirChatsGroup() {
        val content = """{"authorName":"Ann","body":"Hi"}"""
        push("contentType" to "message", "chatId" to "chat1", "contentId" to "1", content = content)
        push("contentType" to "message", "chatId" to "chat1", "contentId" to "2", content = content)
        push("contentType" to "message", "chatId" to "", "contentId" to "3", content = content)

        assertEquals(listOf("chat1", "chat1", "chat1", "message", "message"), listOf("1", "2", "chat1", "3", "message").map { posted(it).group })
        assertEquals(5, notificationManager.activeNotifications.size)
    }

    @Test
    fun undecryptablePayloadsShowOneFallback() {
        val forOldKey = encryptForDevice("{}")
        encryptForDevice("{}")
        push("contentType" to "message", "contentId" to "1", "payload" to "not base64!")
        push("contentType" to "message", "contentId" to "2", "payload" to forOldKey)

        assertEquals(listOf("fallback"), notificationManager.activeNotifications.map { it.tag })
        assertEquals(listOf("New notification", "Open the app to read it."), texts("fallback"))
    }

    @Test
    fun plainPushesPostTheirFixedTexts() {
        val cases = listOf(
            Triple("summary", "add", listOf("Your summary", "Your summary is ready to read.")),
            Triple("task", "delete", listOf("A task was deleted", "")),
            Triple("task", "due-date", listOf("A task is due", "Open the app to see which task is due.")),
            Triple("calendar-event", "delete", listOf("An event was cancelled", "")),
            Triple("calendar-event", "edit", listOf("An event was changed", "")),
        )
        cases.forEachIndexed { index, (contentType, verbs, expected) ->
            push("contentType" to contentType, "verbs" to verbs, "contentId" to "$index")
            assertEquals(expected, texts("$index"))
            assertEquals(contentType, posted("$index").group)
        }
        val before = notificationManager.activeNotifications.size
        push("contentType" to "task", "verbs" to "edit", "contentId" to "9")
        assertEquals(before, notificationManager.activeNotifications.size)
    }

    @Test
    fun nothingIsPostedWhileTheAppIsInTheForegroundAndUnlocked() {
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(false)
        push("contentType" to "task", "verbs" to "delete", "contentId" to "1")
        assertEquals(0, notificationManager.activeNotifications.size)

        val background = RunningAppProcessInfo().apply { processName = context.packageName; importance = RunningAppProcessInfo.IMPORTANCE_CACHED }
        shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(background))
        push("contentType" to "task", "verbs" to "delete", "contentId" to "1")
        assertEquals(listOf("A task was deleted", ""), texts("1"))
    }

    @Test
    fun tapChannelIdIsChatIdElseGroupIdElseParentId() {
        push("contentType" to "summary", "verbs" to "add", "contentId" to "1", "chatId" to "c", "groupId" to "g", "parentId" to "p")
        push("contentType" to "summary", "verbs" to "add", "contentId" to "2", "groupId" to "g", "parentId" to "p")
        push("contentType" to "summary", "verbs" to "add", "contentId" to "3", "parentId" to "p")

        assertEquals(listOf("c", "g", "p"), listOf("1", "2", "3").map { tapExtras(it)["channelId"] })
    }
}
