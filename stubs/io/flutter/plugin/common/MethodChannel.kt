// Stand-in for Flutter's MethodChannel, over the stand-in BinaryMessenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    /**
     * Arguments pass as unencoded objects, so types that Flutter's standard codec would reject get
     * through here.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.dart?.invoke(name, method, arguments)
    }
}
