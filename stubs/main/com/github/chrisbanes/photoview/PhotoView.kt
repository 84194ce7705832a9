// Stand-in for PhotoView, which no registry here serves: an ImageView that layouts inflate,
// without PhotoView's pinch zoom.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class PhotoView(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs)
