// Stand-in for Flutter's DartExecutor. With no Dart VM, an entrypoint is Kotlin code registered in
// [entrypoints] under the Dart function's name; running it hands it this engine's messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()

    /**
     * pathToBundle is ignored, and repeat calls run the entrypoint again, unlike Flutter, which
     * runs only the first.
     */
    fun executeDartEntrypoint(entrypoint: DartEntrypoint) {
        entrypoints[entrypoint.dartEntrypointFunctionName]?.invoke(binaryMessenger)
    }

    class DartEntrypoint(val pathToBundle: String, val dartEntrypointFunctionName: String)

    companion object {
        val entrypoints = HashMap<String, (BinaryMessenger) -> Unit>()
    }
}
