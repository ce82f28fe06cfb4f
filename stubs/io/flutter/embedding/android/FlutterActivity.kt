// Stand-in for Flutter's FlutterActivity, doing the host's part: on create it makes the engine, has
// it configured and runs the Dart entrypoint `main`; on destroy it ends the engine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor

open class FlutterActivity : Activity() {
    private var engine: FlutterEngine? = null

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val e = FlutterEngine(this)
        engine = e
        configureFlutterEngine(e)
        e.dartExecutor.executeDartEntrypoint(
            DartExecutor.DartEntrypoint(FlutterInjector.instance().flutterLoader().findAppBundlePath(), "main"),
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        engine?.destroy()
        engine = null
    }
}
