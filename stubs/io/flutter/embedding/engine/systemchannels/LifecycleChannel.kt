// Stand-in for Flutter's LifecycleChannel: no Dart VM here to tell.
package io.flutter.embedding.engine.systemchannels

class LifecycleChannel {
    fun appIsResumed() {}
}
