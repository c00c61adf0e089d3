package com.selnelix.employeeapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun tap(vararg extras: Pair<String, String>) = Intent().apply { extras.forEach { putExtra(it.first, it.second) } }

    private fun launch(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun dartReceived(activity: ActivityController<MainActivity>) =
        activity.get().flutterEngine.dartExecutor.binaryMessenger.received

    private fun opened(vararg extras: Pair<String, String?>) =
        Triple("flip/notification_method_channel", "onNotificationOpened", mapOf(*extras))

    @Test
    fun coldStartFromTapSendsAllFiveKeys() {
        val activity = launch(tap("notificationType" to "task", "channelId" to "c1", "contentId" to "7", "verbs" to "edit"))

        assertEquals(listOf(opened("notificationType" to "task", "channelId" to "c1", "contentId" to "7",
            "parentId" to null, "verbs" to "edit")), dartReceived(activity))
    }

    @Test
    fun launchWithoutNotificationTypeSendsNothing() {
        assertEquals(emptyList<Any>(), dartReceived(launch(tap())))
        assertEquals(emptyList<Any>(), dartReceived(launch(tap("notificationType" to "", "contentId" to "7"))))
    }

    @Test
    fun tapWhileRunningSendsThatIntentsExtras() {
        val activity = launch(tap())
        activity.newIntent(tap("notificationType" to "message", "channelId" to "chat1", "parentId" to ""))

        assertEquals(listOf(opened("notificationType" to "message", "channelId" to "chat1", "contentId" to null,
            "parentId" to "", "verbs" to null)), dartReceived(activity))
    }

    @Test
    fun everyResumeCancelsAllNotifications() {
        val activity = launch(tap())
        val notificationManager = activity.get().getSystemService(NotificationManager::class.java)!!
        notificationManager.notify("a", 1, Notification())
        notificationManager.notify("b", 2, Notification())

        activity.pause().resume()

        assertEquals(0, notificationManager.activeNotifications.size)
    }
}
