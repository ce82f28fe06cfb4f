// Stand-in for Flutter's FlutterTextureView: a plain TextureView that nothing renders into.
package io.flutter.embedding.android

import android.content.Context
import android.view.TextureView

class FlutterTextureView(context: Context) : TextureView(context)
