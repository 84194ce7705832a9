/*
 * Drives FcmMessageService directly through Robolectric, handing it RemoteMessage objects and
 * reading back what it posts to the NotificationManager. deliver creates a service, passes it one
 * message and returns the notification posted with id 0. tap returns the intent saved in that
 * notification's PendingIntent. The tests check four things: the stored token after app start, the
 * channel, title and text of a message's notification, where tapping it leads, and that onNewToken
 * keeps the previous token when handed an empty one.
 */
package com.or.web.adsfarm.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.or.web.adsfarm._utils.SharedPreference
import com.or.web.adsfarm.ui.MainActivity
import kotlinx.android.synthetic.main.activity_main.webView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FcmMessageServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun deliver(message: RemoteMessage): Notification {
        Robolectric.buildService(FcmMessageService::class.java).create().get().onMessageReceived(message)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only the notification with id 0 is read, so every message is expected to be posted under
        // that id, each replacing the one before.
        return shadowOf(manager).getNotification(0)
    }

    private fun tap(notification: Notification): Intent = shadowOf(notification.contentIntent).savedIntent

    @Test
    fun appStartStoresTheInstanceToken() {
        // Idling runs whatever app start posted to the main looper; after that, the stored token
        // must equal the instance id token.
        shadowOf(Looper.getMainLooper()).idle()
        val token = FirebaseInstanceId.getInstance().getInstanceId().result.token
        assertEquals(token, SharedPreference.getFcmToken(context))
    }

    @Test
    fun messageNotifiesAndItsTapOpensTheUrl() {
        val url = "http://www.sample-web.example/notice?id=3"
        val notification = deliver(RemoteMessage(mapOf("url" to url), RemoteMessage.Notification("Title", "Body")))
        assertEquals("payview", notification.channelId)
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT))
        val tap = tap(notification)
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.flags)
        // Launching MainActivity with the tapped intent checks the whole path: the url extra
        // becomes the page the WebView loads.
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals(url, shadowOf(activity.webView).lastLoadedUrl)

        // A data-only message, with no notification part, still posts a notification. It has no
        // title, and its tap intent still carries the url extra.
        val dataOnly = deliver(RemoteMessage(mapOf("url" to "http://www.sample-web.example/data")))
        assertNull(dataOnly.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("http://www.sample-web.example/data", tap(dataOnly).getStringExtra("url"))
    }

    @Test
    fun newTokenIsStoredUnlessEmpty() {
        val service = Robolectric.buildService(FcmMessageService::class.java).create().get()
        service.onNewToken("t2")
        assertEquals("t2", SharedPreference.getFcmToken(context))
        // An empty token is ignored, so the earlier value stays stored.
        service.onNewToken("")
        assertEquals("t2", SharedPreference.getFcmToken(context))
    }
}
