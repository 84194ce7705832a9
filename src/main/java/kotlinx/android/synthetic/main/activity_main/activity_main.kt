package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.webkit.WebView
import com.or.web.adsfarm.R

/**
 * The view of layout activity_main that MainActivity reads by its id, as the Kotlin Android
 * Extensions plugin generated it; that plugin does not run in a Maven build.
 */
val Activity.webView: WebView
    get() = findViewById(R.id.webView)
