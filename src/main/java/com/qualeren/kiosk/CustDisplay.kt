package com.qualeren.kiosk

import android.app.Activity
import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.Display
import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * The secondary (customer-facing) display.
 *
 * - **The wire to the till** — `com.qualeren.kiosk/custdisp`, handled in the
 *   MAIN engine: listing screens, open/close and posting a message.
 * - **The screen itself** — a secondary [Display] gets its own
 *   [FlutterEngine] running the `custDisplayMain` entrypoint. It talks back
 *   over `com.qualeren.kiosk/custdisp.view`, which this class re-raises as a
 *   `fromDisplay` call on the main channel.
 *
 * Open/close changes are reported to the till as `state => {open: bool}`.
 * If the presentation is dismissed on its own, it is torn down here, and
 * [onStart] brings the screen back while it is still wanted.
 */
class CustDisplay(
    private val activity: Activity,
    mainEngine: FlutterEngine,
) : MethodCallHandler {

    /** To/from the till. */
    private val tillChannel = MethodChannel(
        mainEngine.dartExecutor.binaryMessenger, "com.qualeren.kiosk/custdisp",
    )

    /** Id of the display the screen runs on, or last ran on; onStart re-opens it there. */
    private var displayId: Int = -1 // -1 = none yet
    /** The condition that re-opens the screen after a lifecycle gap. */
    private var wanted = false

    private var presentation: Presentation? = null
    private var engine: FlutterEngine? = null
    private var viewChannel: MethodChannel? = null
    /**
     * Set by the presentation's onCreate; teardown detaches it before the engine is destroyed.
     */
    internal var flutterView: FlutterView? = null

    init {
        tillChannel.setMethodCallHandler(this)
    }

    private val displayManager: DisplayManager
        get() = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "screens" -> result.success(screens())
            "open" -> result.success(open(call.argument<String>("id") ?: ""))
            "close" -> {
                // Cleared before close so the next onStart doesn't bring the screen back.
                wanted = false
                close()
                result.success(null)
            }
            "post" -> {
                post(call.argument<String>("json") ?: "")
                result.success(null)
            }
            "isOpen" -> result.success(presentation != null)
            else -> result.notImplemented()
        }
    }

    /**
     * Lists every display, the primary included and flagged; ids go out as strings and come back
     * that way to open.
     */
    private fun screens(): List<Map<String, Any>> =
        displayManager.displays.map { d ->
            val metrics = DisplayMetrics().also { d.getRealMetrics(it) }
            mapOf(
                "id" to d.displayId.toString(),
                "name" to (d.name ?: "Display ${d.displayId}"),
                "width" to metrics.widthPixels,
                "height" to metrics.heightPixels,
                "primary" to (d.displayId == Display.DEFAULT_DISPLAY),
            )
        }

    /** Resolve an id to a display: the exact id if it exists, else the
     *  first non-private secondary display, else any secondary display,
     *  else nothing. */
    private fun findDisplay(id: String): Display? {
        val all = displayManager.displays
        // An id that isn't a number matches nothing and falls through to the fallbacks; "0" can
        // pick the default display explicitly.
        if (id.isNotEmpty()) all.firstOrNull { it.displayId == id.toIntOrNull() }
            ?.let { return it }
        // The fallbacks never pick the default display and prefer one without FLAG_PRIVATE.
        return all.firstOrNull {
            it.displayId != Display.DEFAULT_DISPLAY &&
                (it.flags and Display.FLAG_PRIVATE) == 0
        } ?: all.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
    }

    private fun open(id: String): Boolean {
        // With no display, returns false and leaves wanted as it was.
        val display = findDisplay(id) ?: return false
        // Set before show so a failed show is retried by onStart.
        wanted = true
        // Already showing on that display: nothing restarts; another display closes the old screen
        // first, which reports open:false.
        if (presentation != null && displayId == display.displayId) return true
        close()
        return show(display)
    }

    private fun show(display: Display): Boolean {
        return try {
            // A full second engine: it renders nothing but the customer
            // screen's own widget tree and lives as long as the
            // presentation shows it. Plugins are not registered automatically.
            val e = FlutterEngine(activity.applicationContext, null, false)
            val channel = MethodChannel(
                e.dartExecutor.binaryMessenger, "com.qualeren.kiosk/custdisp.view",
            )
            channel.setMethodCallHandler { call, res ->
                // The screen's own messages: bridged to Dart on the main
                // engine, acked immediately.
                tillChannel.invokeMethod(
                    "fromDisplay",
                    mapOf("method" to call.method, "json" to (call.argument<String>("json") ?: "")),
                )
                res.success(null)
            }
            e.dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint(
                    FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                    "custDisplayMain",
                ),
            )
            val pres = CustDisplayPresentation(display, e, this, activity)
            pres.setOnDismissListener {
                // Identity check: close() clears presentation before dismissing, and a replaced
                // presentation's late dismiss must not tear down the new screen.
                if (presentation === pres) {
                    // The presentation went away on its own (e.g. the display
                    // was removed): `wanted` stands, so the next onStart()
                    // brings the screen back.
                    presentation = null
                    teardown()
                    tillChannel.invokeMethod("state", mapOf("open" to false))
                }
            }
            // Stored before pres.show(), so a throw from show is undone by teardown in the catch.
            engine = e
            viewChannel = channel
            presentation = pres
            displayId = display.displayId
            pres.show()
            tillChannel.invokeMethod("state", mapOf("open" to true))
            true
        } catch (_: Exception) {
            // wanted stays true, so the next onStart tries again.
            teardown()
            presentation = null
            false
        }
    }

    private fun post(json: String) {
        // Empty messages are dropped; with no screen open viewChannel is null and the message is
        // lost.
        if (json.isEmpty()) return
        viewChannel?.invokeMethod("message", mapOf("json" to json))
    }

    /**
     * Order matters: stop forwarding, detach the view, then destroy the engine it was attached to.
     */
    private fun teardown() {
        viewChannel?.setMethodCallHandler(null)
        viewChannel = null
        flutterView?.detachFromFlutterEngine()
        flutterView = null
        engine?.destroy()
        engine = null
    }

    /** Tears the screen down; tells the till if one was open. */
    fun close() {
        val pres = presentation
        presentation = null // null first: the dismiss callback stays quiet
        teardown()
        if (pres != null) {
            // dismiss can throw if the window is already gone; the till is told closed regardless.
            try { pres.dismiss() } catch (_: Exception) {}
            tillChannel.invokeMethod("state", mapOf("open" to false))
        }
    }

    fun onStop() {
        // The screen's engine and window are released while the activity is stopped.
        if (presentation != null) close()
        // wanted stays as it is, so onStart re-opens the screen; only an
        // explicit close from the till clears it.
    }

    fun onStart() {
        // Resume-time revalidation: a display may have come back since the
        // last look.
        if (!wanted || presentation != null) return
        // An unset displayId (-1) resolves by findDisplay's fallback order; a failed show leaves
        // wanted set for the next start.
        findDisplay(if (displayId < 0) "" else displayId.toString())?.let { show(it) }
    }

    fun dispose() {
        // Cleared first so nothing re-opens the screen after disposal.
        wanted = false
        close()
        tillChannel.setMethodCallHandler(null)
    }
}
