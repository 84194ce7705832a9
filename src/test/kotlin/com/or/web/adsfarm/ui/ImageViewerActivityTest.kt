/*
 * Exercises ImageViewerActivity against a local HTTP server that answers every path with the same
 * small PNG. open starts the activity with a pipe-separated imgUrl list and start index 0, and
 * counter reads the position text. The test first waits for the first page's image to arrive over
 * the network, then pages forward and checks the counter. It then checks that the download button
 * asks for storage permissions, and enqueues a DownloadManager request for the current image only
 * once they are granted. Finally, the close button must finish the activity.
 */
package com.or.web.adsfarm.ui

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.widget.TextView
import com.github.chrisbanes.photoview.PhotoView
import com.or.web.adsfarm.R
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageViewerActivityTest {
    private fun open(imgUrl: String): ImageViewerActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity::class.java)
            .putExtra("imgUrl", imgUrl).putExtra("imgNo", 0)
        return Robolectric.buildActivity(ImageViewerActivity::class.java, intent).setup().get()
    }

    /**
     * The text is the position plus one over the number of URLs: index 1 of three URLs shows 2/3.
     */
    private fun counter(activity: ImageViewerActivity) = activity.findViewById<TextView>(R.id.postxt).text.toString()

    private fun png(): ByteArray {
        val out = ByteArrayOutputStream()
        // A 4 by 4 red bitmap encoded as PNG gives the server real image bytes that decode to a
        // drawable.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    @Test
    fun viewerPagesLoadsDownloadsAndCloses() {
        val image = png()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, image.size.toLong())
            exchange.responseBody.use { it.write(image) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val activity = open("$base/a.png|$base/b.png|$base/c.png")
            assertEquals("1/3", counter(activity))
            // The PhotoView is looked up through the pager, which holds the page views, so this
            // finds a page the adapter created.
            val page = activity.viewpager.findViewById<PhotoView>(R.id.adapter_gallery_image)
            val deadline = System.currentTimeMillis() + 10_000
            // Image loading completes on the main looper, so the looper is idled in a loop until a
            // drawable appears or ten seconds pass.
            while (page.drawable == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertNotNull(page.drawable)

            activity.viewpager.setCurrentItem(1, false)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("2/3", counter(activity))

            val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
            activity.downBtn.performClick()
            // Without permissions the click only requests the READ and WRITE storage permissions,
            // in that order, and enqueues nothing.
            assertEquals(0, downloads.requestCount)
            assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            shadowOf(activity.application).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            activity.downBtn.performClick()
            val request = shadowOf(downloads.getRequest(0))
            // The request targets the URL of the current page, index 1, and saves it under
            // Download, named after the URL's last path segment.
            assertEquals("$base/b.png", request.uri.toString())
            assertTrue(request.destination.toString().endsWith("/Download/b.png"))

            activity.closeBtn.performClick()
            assertTrue(activity.isFinishing)
        } finally {
            server.stop(0)
        }
        // A single URL with no pipe still gives one page, shown as 1/1. No server is needed
        // because only the counter is read.
        assertEquals("1/1", counter(open("http://127.0.0.1/one.png")))
    }
}
