// The Dart side of the app, played through the Flutter stand-in for the start (README) and the
// tests: it runs as the `main` and `custDisplayMain` entrypoints, calls the channels with arguments
// and hears what the Kotlin code sends toward Dart on either engine.
package com.qualeren.kiosk

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** A reply to one call: a value, an error, or not implemented; null until answered. */
class Reply : MethodChannel.Result {
    /**
     * The text the tests compare; null until the call is answered, which await uses as its signal.
     */
    var answer: String? = null
    var value: Any? = null
    /**
     * Only error sets code, so tests check failures by code and successes by value.
     */
    var code: String? = null

    override fun success(result: Any?) {
        value = result
        answer = "$result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        code = errorCode
        answer = "error $errorCode: $errorMessage ($errorDetails)"
    }

    override fun notImplemented() {
        answer = "not implemented"
    }

    override fun toString() = answer ?: "no reply"
}

class Dart(private val log: (String) -> Unit = {}) {
    var main: BinaryMessenger? = null
    var screen: BinaryMessenger? = null
    /** What the Kotlin code sent toward Dart, as "engine: method arguments". */
    val heard = mutableListOf<String>()

    init {
        // The engines run these entrypoints with their messengers; setting m.dart routes whatever
        // Kotlin sends toward that engine into heard.
        DartExecutor.entrypoints["main"] = { m -> main = m; m.dart = listener("main") }
        DartExecutor.entrypoints["custDisplayMain"] = { m -> screen = m; m.dart = listener("screen") }
    }

    private fun listener(engine: String) = { _: String, method: String, arguments: Any? ->
        "$engine: $method $arguments".let { heard += it; log(it) }
    }

    /**
     * Calls [method] on [channel] as Dart does, from the customer screen's engine on its own channel,
     * and waits for the reply.
     */
    fun call(channel: String, method: String, arguments: Map<String, Any?> = emptyMap(), seconds: Int = 20): Reply {
        val reply = Reply()
        // A .view channel is called from the screen engine; if that engine is not running, the
        // reply comes back unanswered without waiting.
        val messenger = (if (channel.endsWith(".view")) screen else main) ?: return reply
        messenger.call(channel, method, arguments, reply)
        return await(reply, seconds)
    }

    /** Waits up to [seconds] for [reply], which comes on the main thread. */
    fun await(reply: Reply, seconds: Int = 20): Reply {
        // seconds = 0 still idles the looper once before returning, so a reply already posted is
        // picked up.
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (true) {
            // Robolectric runs the main looper's posted work only when it is idled, so replies and
            // broadcasts land here.
            shadowOf(Looper.getMainLooper()).idle()
            if (reply.answer != null || System.nanoTime() > end) return reply
            Thread.sleep(5)
        }
    }
}
