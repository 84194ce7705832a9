/*
 * Runs NetworkUtil's request against a throwaway HTTP server on the loopback address, checking
 * both what the server received and which thread the listener was called on. The request helper
 * fires one call, then repeatedly idles the Robolectric main looper until the Answer listener
 * holds a body or an error, or ten seconds pass. The test covers three calls: a POST carrying form
 * fields, a GET with no body, and a POST to a port where nothing listens. That last call must
 * reach fail, also on the main looper.
 */
package com.or.web.adsfarm.network

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import okhttp3.Call
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkUtilTest {
    /** What the listener got, and whether on the main looper. */
    private class Answer : NetworkUtil.ResultListener {
        var body: String? = null
        var error: IOException? = null
        /**
         * Set by whichever callback ran; if neither ran before the timeout it stays false, so the
         * main-looper assertions fail.
         */
        var onMain = false

        override fun success(call: Call, jsonData: String) {
            body = jsonData
            onMain = Looper.myLooper() == Looper.getMainLooper()
        }

        override fun fail(call: Call, e: IOException?) {
            error = e
            onMain = Looper.myLooper() == Looper.getMainLooper()
        }
    }

    private fun request(method: String, url: String): Answer {
        val answer = Answer()
        NetworkUtil.instance.request(RuntimeEnvironment.getApplication(), method, url,
            params = Packets().completeAttend("kim", "3", "7"), resultListener = answer)
        val deadline = System.currentTimeMillis() + 10_000
        // A callback posted to the main looper runs only when that looper is idled, so each round
        // sleeps briefly and then idles it. On timeout the returned Answer has both body and error
        // null.
        while (answer.body == null && answer.error == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return answer
    }

    @Test
    fun requestSendsTheFormAndAnswersOnTheMainLooper() {
        val seen = mutableListOf<String>()
        // Port 0 lets the system pick a free port, which is read back from server.address when the
        // URL is built.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/attend") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            seen += "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("Content-Type")} $body"
            val answer = "{\"result\":\"ok\"}".toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/attend"
        try {
            val post = request(NetworkUtil.HTTP_POST, url)
            assertEquals("{\"result\":\"ok\"}", post.body)
            assertTrue(post.onMain)
            assertEquals("POST application/x-www-form-urlencoded id=kim&classNo=3&subjectNo=7", seen[0])
            assertEquals("{\"result\":\"ok\"}", request(NetworkUtil.HTTP_GET, url).body)
            // A GET sends no Content-Type header, so getFirst gives null. Its body is empty, which
            // is why the recorded line ends in a space.
            assertEquals("GET null ", seen[1])
        } finally {
            server.stop(0)
        }

        // Binds a free port and closes it at once, so a connection there is refused and fail is
        // expected.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val failed = request(NetworkUtil.HTTP_POST, "http://127.0.0.1:$closedPort/attend")
        assertNotNull(failed.error)
        assertTrue(failed.onMain)
    }
}
