// Stand-in for the device: starts the app the way Android does, in Robolectric. It delivers the
// launch intent (with a `url` extra when a URL is given, as a notification tap does), plays the
// WebView engine's part by reporting the loaded page finished, and prints what it saw.
package com.or.web.adsfarm.device

import android.content.Intent
import android.os.Looper
import com.or.web.adsfarm._utils.SharedPreference
import com.or.web.adsfarm.ui.MainActivity
import kotlinx.android.synthetic.main.activity_main.webView
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceLauncher {
    @Test
    fun launch() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("device.url")?.let { intent.putExtra("url", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val web = shadowOf(activity.webView)
        val page = web.lastLoadedUrl
        println("Loaded: $page")
        web.webViewClient.onPageFinished(activity.webView, page)
        val answer = web.lastLoadedUrl
        println("Page finished, the app loaded: " + if (answer == page) "nothing" else answer)
        println("Stored FCM token: " + SharedPreference.getFcmToken(activity))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            args.firstOrNull()?.let { System.setProperty("device.url", it) }
            val result = JUnitCore.runClasses(DeviceLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
