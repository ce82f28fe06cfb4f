// Stand-in for Flutter's FlutterView: a real view holding its render surface; no renderer here, so
// attaching to an engine draws nothing.
package io.flutter.embedding.android

import android.content.Context
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

class FlutterView(context: Context, flutterTextureView: FlutterTextureView) : FrameLayout(context) {
    init {
        addView(flutterTextureView)
    }

    fun attachToFlutterEngine(flutterEngine: FlutterEngine) {}

    fun detachFromFlutterEngine() {}
}
