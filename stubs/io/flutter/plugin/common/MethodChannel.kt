// Stand-in for the Flutter engine: method calls from Android to Dart.
package io.flutter.plugin.common

/** Stands for the Dart side: each call that reaches it as (channel, method, arguments). */
class BinaryMessenger {
    val received = mutableListOf<Triple<String, String, Any?>>()
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.received += Triple(name, method, arguments)
    }
}
