// Stand-in for Flutter's FlutterEngine: a messenger and its Dart side, no VM and no renderer.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.systemchannels.LifecycleChannel

/**
 * Both extra arguments are ignored; Flutter's engine registers generated plugins when the flag is
 * true.
 */
class FlutterEngine(
    context: Context,
    dartVmArgs: Array<String>? = null,
    automaticallyRegisterPlugins: Boolean = true,
) {
    val dartExecutor = DartExecutor()
    val lifecycleChannel = LifecycleChannel()

    /** Ends the engine: its handlers are dropped and its Dart side hears nothing more. */
    fun destroy() {
        dartExecutor.binaryMessenger.handlers.clear()
        dartExecutor.binaryMessenger.dart = null
    }
}
