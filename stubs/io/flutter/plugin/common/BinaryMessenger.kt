// Stand-in for Flutter's BinaryMessenger: there is no Dart VM here, so messages are handed over as
// objects. One messenger per engine joins the Kotlin handlers to the Dart side's stand-in.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side: receives each invokeMethod that the Kotlin code sends on this engine. */
    var dart: ((channel: String, method: String, arguments: Any?) -> Unit)? = null

    /** The Dart side calls [method] on [channel]; the handler's answer comes back through [result]. */
    fun call(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) =
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
}
