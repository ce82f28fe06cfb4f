package com.qualeren.kiosk

import android.app.Activity
import android.app.Presentation
import android.os.Bundle
import android.view.Display
import io.flutter.embedding.android.FlutterTextureView
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine

/** The customer screen's window: a full-bleed Flutter surface on the
 *  presentation display, backed by the presentation engine. */
class CustDisplayPresentation(
    display: Display,
    private val engine: FlutterEngine,
    private val owner: CustDisplay,
    activity: Activity,
) : Presentation(activity, display) {

    /**
     * Runs inside pres.show(), so a throw here reaches the catch in CustDisplay.show.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // context is the presentation's own, tied to its display, so the view lays out with that
        // display's metrics.
        val view = FlutterView(context, FlutterTextureView(context))
        setContentView(view) // full bleed: the screen owns the panel
        view.attachToFlutterEngine(engine)
        owner.flutterView = view
        // A Presentation is a visible window: tell the engine it is resumed.
        engine.lifecycleChannel.appIsResumed()
    }
}
