/*
 * Tests MainActivity under Robolectric by launching it through ActivityController and then
 * calling, by hand, the hooks the WebView engine and the page would call. These hooks are the
 * WebViewClient, the WebChromeClient, the DownloadListener and the JavaScript interface registered
 * as android. Helpers read the shadow WebView's last loaded URL and fetch those objects, while
 * idle runs work posted to the main looper, which several checks need before effects show. The
 * tests cover the URLs loaded on launch and on new intents, page finish, login, dialogs, popups,
 * permission-gated downloads, the file chooser, back navigation, the badge broadcast and saved
 * state.
 */
package com.or.web.adsfarm.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.karumi.dexter.DexterActivity
import com.or.web.adsfarm.App
import com.or.web.adsfarm.R
import com.or.web.adsfarm._utils.SharedPreference
import kotlinx.android.synthetic.main.activity_main.webView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The app's home URL. A launch with no url extra, or with one on another host or scheme, must
     * load exactly this.
     */
    private val home = "http://www.sample-web.example"

    private fun launch(url: String? = null): ActivityController<MainActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        url?.let { intent.putExtra("url", it) }
        // setup runs create, start, postCreate, resume and visible, so effects of onResume, such
        // as the badge broadcast, have already happened when the controller is returned.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun loaded(activity: MainActivity) = shadowOf(activity.webView).lastLoadedUrl

    /**
     * The cast fails the test at once if the object registered under the name android is not an
     * AndroidBridge.
     */
    private fun bridge(activity: MainActivity) =
        shadowOf(activity.webView).getJavascriptInterface("android") as MainActivity.AndroidBridge

    private fun chrome(activity: MainActivity) = shadowOf(activity.webView).webChromeClient

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Keeps every URL that the app loads, where ShadowWebView keeps the last. */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        // Every URL passed to loadUrl, in order, including javascript: calls that lastLoadedUrl
        // alone would overwrite.
        val urls = mutableListOf<String>()

        @Implementation
        override fun loadUrl(url: String) {
            urls += url
            // Calling super keeps lastLoadedUrl and the rest of ShadowWebView's bookkeeping
            // working.
            super.loadUrl(url)
        }
    }

    @Test
    fun launchLoadsHomeOrTheUrlExtra() {
        val activity = launch().get()
        assertEquals(home, loaded(activity))
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(manager.getNotificationChannel("payview"))
        assertEquals("https://www.sample-web.example/notice", loaded(launch("https://www.sample-web.example/notice").get()))
        // A non-http scheme and a host other than the app's both fall back to the home URL instead
        // of loading the extra.
        assertEquals(home, loaded(launch("market://x").get()))
        assertEquals(home, loaded(launch("https://other.example/x").get()))
    }

    /**
     * A minimal WebResourceRequest, so that shouldOverrideUrlLoading can be called directly;
     * mainFrame false models a subframe navigation.
     */
    private class Navigation(private val target: String, private val mainFrame: Boolean = true) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(target)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun linksToOtherSitesOpenInTheBrowser() {
        val activity = launch().get()
        val client = shadowOf(activity.webView).webViewClient
        // A same-host main-frame link and any subframe navigation stay in the WebView (false). A
        // main-frame link to another host is taken over (true) and started as an outside activity
        // with that URL as its data.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, Navigation("$home/a")))
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, Navigation("https://other.example/frame", false)))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, Navigation("https://other.example/x")))
        assertEquals(Uri.parse("https://other.example/x"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun newIntentLoadsItsUrl() {
        val controller = launch()
        // newIntent follows the same URL rules as launch: an allowed url is loaded, while a
        // foreign one sends the WebView home.
        controller.newIntent(Intent().putExtra("url", "http://www.sample-web.example/notice?id=3"))
        assertEquals("http://www.sample-web.example/notice?id=3", loaded(controller.get()))
        controller.newIntent(Intent().putExtra("url", "https://other.example/x"))
        assertEquals(home, loaded(controller.get()))
    }

    /**
     * Uses RecordingWebView because page finish loads two javascript: URLs in a row, and
     * lastLoadedUrl would show only the second.
     */
    @Test
    @Config(shadows = [RecordingWebView::class])
    fun pageFinishedOnTheAppHostGetsVersionAndToken() {
        val activity = launch().get()
        // The token is stored after launch, so seeing it in setFcm shows it is read at page
        // finish, not at create.
        SharedPreference.setFcmToken(activity, "tok")
        val web = Shadow.extract<RecordingWebView>(activity.webView)
        web.webViewClient.onPageFinished(activity.webView, "http://www.sample-web.example/main")
        // On the app's host, page finish loads the version call first and then setFcm with the
        // platform code and token; takeLast skips the loads made at launch.
        assertEquals(listOf("javascript:setVersion('1.0')", "javascript:setFcm('AND','tok')"), web.urls.takeLast(2))
        web.urls.clear()
        web.webViewClient.onPageFinished(activity.webView, "https://other.example/main")
        assertEquals(emptyList<String>(), web.urls)
    }

    @Test
    fun loginStoresTheIdAndLogoutClearsIt() {
        val bridge = bridge(launch().get())
        bridge.login("{\"id\":\"kim\"}")
        // Each bridge call is followed by idle, so any work it posts to the main looper has run
        // before prefs are read.
        idle()
        assertEquals("kim", App.prefs.id)
        // An empty login payload clears the stored id, just as logout does.
        bridge.login("")
        idle()
        assertEquals("", App.prefs.id)
        bridge.login("{\"id\":\"kim\"}")
        bridge.logout()
        idle()
        assertEquals("", App.prefs.id)
    }

    @Test
    fun launchBrowserOpensTheUrl() {
        val activity = launch().get()
        // The url field of the JSON argument becomes the data of an ACTION_VIEW intent.
        bridge(activity).launchBrowser("{\"url\":\"https://example.org/a\"}")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://example.org/a"), started.data)
    }

    @Test
    fun setImgListOpensTheImageViewer() {
        val activity = launch().get()
        // The pipe-separated list and the index pass through unchanged as the imgUrl and imgNo
        // extras that ImageViewerActivityTest starts the viewer with.
        bridge(activity).setImgList("u1|u2", 1)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ImageViewerActivity::class.java.name, started.component!!.className)
        assertEquals("u1|u2", started.getStringExtra("imgUrl"))
        assertEquals(1, started.getIntExtra("imgNo", 0))
    }

    @Test
    fun updateMessageAsksToGoToTheMarket() {
        val activity = launch().get()
        // Only the message updateGo shows a dialog; any other text shows none.
        bridge(activity).setMessage("other")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The call comes from a separate thread, as JavaScript interface calls do, and the dialog
        // appears only after the main looper is idled.
        Thread { bridge(activity).setMessage("updateGo") }.apply { start(); join() }
        idle()
        assertEquals("알림", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(activity.getString(R.string.app_name), activity.title)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button opens this package's market URI and leaves the activity running; the
        // negative button, checked next, finishes it.
        assertEquals(Uri.parse("market://details?id=com.or.web.adsfarm"), shadowOf(activity).nextStartedActivity.data)
        assertFalse(activity.isFinishing)
        bridge(activity).setMessage("updateGo")
        idle()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun alertAndConfirmAnswerThePageAndGeolocationIsGranted() {
        val activity = launch().get()
        val confirmed = mutableListOf<String>()
        // Wraps a JsResult whose confirm records the message, then calls the chrome hook, which
        // must return true to show it handles the dialog, and presses the given button.
        fun answer(message: String, button: Int, show: (JsResult) -> Boolean): JsResult {
            val result = JsResult { confirmed += message }
            assertTrue(show(result))
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(button).performClick()
            idle()
            return result
        }
        answer("hello", AlertDialog.BUTTON_POSITIVE) { chrome(activity).onJsAlert(activity.webView, home, "hello", it) }
        answer("yes", AlertDialog.BUTTON_POSITIVE) { chrome(activity).onJsConfirm(activity.webView, home, "yes", it) }
        val cancelled = answer("no", AlertDialog.BUTTON_NEGATIVE) { chrome(activity).onJsConfirm(activity.webView, home, "no", it) }
        assertEquals(listOf("hello", "yes"), confirmed)
        // The negative button on a confirm cancels the result instead of confirming it, so no is
        // absent from confirmed.
        assertTrue(shadowOf(cancelled).wasCancelled())
        val answers = mutableListOf<Pair<Boolean, Boolean>>()
        chrome(activity).onGeolocationPermissionsShowPrompt("$home/") { _, allow, retain -> answers += allow to retain }
        chrome(activity).onGeolocationPermissionsShowPrompt("https://other.example/") { _, allow, retain -> answers += allow to retain }
        // Geolocation is allowed only for the app's own origin, and is never retained; another
        // origin is refused.
        assertEquals(listOf(true to false, false to false), answers)
    }

    /**
     * Imitates a page opening a window by passing onCreateWindow a message that carries a
     * WebViewTransport. The hook must return true, and idling delivers the message, after which
     * the transport holds the WebView the activity created.
     */
    private fun openPopup(activity: MainActivity): WebView {
        val transport = activity.webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(chrome(activity).onCreateWindow(activity.webView, false, true, message))
        idle()
        return transport.webView
    }

    @Test
    fun popupWindowOpensInADialogAndClosesFromThePage() {
        val activity = launch().get()
        val popup = openPopup(activity)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The popup WebView must be the very object shown in the dialog's webPopView.
        assertTrue(popup === dialog.findViewById<WebView>(R.id.webPopView))
        // When the page closes its window, the dialog is dismissed.
        shadowOf(popup).webChromeClient.onCloseWindow(popup)
        assertFalse(dialog.isShowing)
    }

    /** Plays the device: creates the DexterActivity that Dexter started and denies its request. */
    private fun denyInDexter(activity: Activity) {
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DexterActivity::class.java.name, started.component!!.className)
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, started).setup().get()
        val request = shadowOf(dexter).lastRequestedPermission
        // Answers PERMISSION_DENIED for every permission Dexter asked for, as if the user refused
        // them all.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
    }

    @Test
    fun downloadsAreEnqueuedOnlyWithStoragePermissions() {
        val activity = launch().get()
        val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Granted in advance, so downloads go straight to the DownloadManager without a round trip
        // through Dexter.
        shadowOf(activity.application).grantPermissions(*storage)
        // This cookie must be copied onto the download request as its cookie header.
        CookieManager.getInstance().setCookie(home, "sid=7")
        shadowOf(activity.webView).downloadListener.onDownloadStart("http://www.sample-web.example/file?no=1",
            "agent", "attachment; filename=\"report.pdf\";", "application/pdf", 10)
        idle()
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("report.pdf", request.title)
        assertTrue(request.destination.toString().endsWith("/Download/report.pdf"))
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "agent" })
        assertTrue(request.requestHeaders.any { it.first == "cookie" && it.second == "sid=7" })
        shadowOf(activity.webView).downloadListener.onDownloadStart("http://www.sample-web.example/file?no=2",
            "agent", "attachment; filename=notes.txt", "text/plain", 10)
        idle()
        assertEquals("notes.txt", shadowOf(downloads.getRequest(1)).title)

        val popup = openPopup(activity)
        // The popup has its own download listener. With a null Content-Disposition it still
        // enqueues, which brings the total to three requests.
        shadowOf(popup).downloadListener.onDownloadStart("http://www.sample-web.example/b.pdf", "agent", null, "application/pdf", 10)
        idle()
        assertEquals(3, downloads.requestCount)

        shadowOf(activity.application).denyPermissions(*storage)
        shadowOf(activity.webView).downloadListener.onDownloadStart("http://www.sample-web.example/c.pdf", "agent", null, "application/pdf", 10)
        // Without the permissions the download goes through Dexter; after the denial nothing more
        // is enqueued, so the count stays at three.
        denyInDexter(activity)
        assertEquals(3, downloads.requestCount)
    }

    private object Chooser : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /**
     * Only the chooser's start: Robolectric cannot run WebChromeClient.FileChooserParams.parseResult,
     * which onActivityResult calls (WebViewFactory.getProvider throws UnsupportedOperationException).
     */
    @Test
    fun fileChooserAsksForImages() {
        val activity = launch().get()
        // Returning true means the app takes over the callback instead of letting the WebView
        // cancel the chooser.
        assertTrue(chrome(activity).onShowFileChooser(activity.webView, ValueCallback<Array<Uri>> {}, Chooser))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, started.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        val inner = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", inner.type)
        assertTrue(inner.hasCategory(Intent.CATEGORY_OPENABLE))
    }

    @Test
    fun backGoesBackInHistoryThenExitsOnASecondPress() {
        val activity = launch().get()
        val web = shadowOf(activity.webView)
        web.pushEntryToHistory("$home/a")
        web.pushEntryToHistory("$home/b")
        // With history available, the first back press calls goBack once and does not finish the
        // activity.
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)

        web.setCanGoBack(false)
        // With no history, the first press only shows a toast and leaves the activity open; the
        // second press finishes it.
        activity.onBackPressed()
        assertNotNull(ShadowToast.getLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resumeResetsTheBadge() {
        val activity = launch().get()
        // The BADGE_COUNT_UPDATE broadcast sets the count to 0 for MainActivity; last picks the
        // newest such broadcast.
        val badge = shadowOf(activity.application).broadcastIntents.last { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
        assertEquals(0, badge.getIntExtra("badge_count", -1))
        assertEquals(MainActivity::class.java.name, badge.getStringExtra("badge_count_class_name"))
    }

    @Test
    fun webViewStateIsSavedAndRestored() {
        val controller = launch()
        shadowOf(controller.get().webView).pushEntryToHistory("$home/a")
        val state = Bundle()
        controller.saveInstanceState(state)
        // A fresh activity set up with the saved bundle restores the WebView history, so its
        // current entry is the page pushed before saving.
        val restored = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()
        assertEquals("$home/a", restored.webView.copyBackForwardList().currentItem!!.url)
    }
}
