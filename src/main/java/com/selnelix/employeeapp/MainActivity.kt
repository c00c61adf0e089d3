/*
 * Forwards notification taps to the Flutter side. When the activity starts or gets a new intent
 * whose notificationType extra is non-empty, it sends five string extras over a method channel as
 * onNotificationOpened. Every resume clears all of the app's shown notifications.
 */
package com.selnelix.employeeapp

import android.app.NotificationManager
import android.content.Intent
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterFragmentActivity() {

  private val channelName = "flip/notification_method_channel"
  private lateinit var notificationMethodChannel: MethodChannel

  private fun clearNotifications() {
    val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.cancelAll()
  }

  private fun extractExtras(intent: Intent): Map<String, String?> {
    val keys = arrayOf("notificationType", "channelId", "contentId", "parentId", "verbs")
    // The map always holds all five keys. A key that is absent, or an intent with no extras
    // bundle, maps to null.
    return keys.associateWith { intent.extras?.getString(it) }
  }

  private fun notifyNotificationOpened(intent: Intent) {
    val data = extractExtras(intent)
    notificationMethodChannel.invokeMethod("onNotificationOpened", data)
  }

  private fun hasNotificationType(intent: Intent): Boolean {
    return !intent.extras?.getString("notificationType").isNullOrEmpty()
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    // The channel must be assigned before notifyNotificationOpened runs, so the check on the
    // launch intent comes after this line.
    notificationMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)

    if (hasNotificationType(intent)) notifyNotificationOpened(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    if (hasNotificationType(intent)) {
      notifyNotificationOpened(intent)
    }
  }

  override fun onResume() {
    super.onResume()
    // Resuming dismisses every notification this app has posted, including ones the user did not
    // tap.
    clearNotifications()
  }
}
