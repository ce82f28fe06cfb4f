// Stand-in for Flutter's FlutterInjector and its loader.
package io.flutter

/**
 * Loader path is fixed here, with no initialization step first.
 */
class FlutterInjector private constructor() {
    class FlutterLoader {
        fun findAppBundlePath() = "flutter_assets"
    }

    private val loader = FlutterLoader()

    fun flutterLoader() = loader

    companion object {
        private val instance = FlutterInjector()

        @JvmStatic
        fun instance() = instance
    }
}
