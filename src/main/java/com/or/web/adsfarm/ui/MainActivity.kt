/*
 * Hosts one WebView that loads the home site or a same-host URL passed in an intent extra, and
 * connects the page to native features. onCreate registers a notification channel, reads the
 * version name and configures the WebView before the first load; onNewIntent applies the same URL
 * choice to later intents. The chrome client shows popups in a dialog and starts an image picker
 * whose result comes back in onActivityResult through the shared mFilePathCallback. Downloads from
 * the main and popup views reach DownloadManager only through agreePermission. Page scripts call
 * native code through AndroidBridge, exposed as "android", and finished home-host pages receive
 * the version and push token through javascript: URLs.
 */
package com.or.web.adsfarm.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.or.web.adsfarm.App
import com.or.web.adsfarm.R
import com.or.web.adsfarm._model.Struct
import com.or.web.adsfarm._utils.Common
import com.or.web.adsfarm._utils.LogManager
import com.or.web.adsfarm._utils.SharedPreference

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Time in milliseconds of the last back press that showed the exit toast; it starts at 0, so
     * the first press always falls outside the exit window.
     */
    private var backPressedTime: Long = 0
    /**
     * The pending file chooser callback, set by onShowFileChooser and cleared in onActivityResult,
     * so at most one chooser is outstanding at a time.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Request code that onActivityResult matches to find the file chooser's answer.
     */
    private val FILECHOOSER_RESULTCODE = 1
    /**
     * Milliseconds within which a second back press exits the app.
     */
    private val FINISH_INTERVAL_TIME = 2000L
    /**
     * Filled in onCreate and passed to the page's setVersion function once a home page finishes
     * loading.
     */
    var mAppVersion = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Android 8, Oreo~ Notification Channel 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists only updates its name and
            // description, so repeating this on every onCreate adds no duplicate channel.
            val channelId = "payview"
            val channel = NotificationChannel(
                channelId, "payview",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = "payview"

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
        val packageInfo =
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        mAppVersion = packageInfo.versionName

        Log.d(
            "test", "PackageName = " + packageInfo.packageName + "\n"
                    + "VersionCode = " + packageInfo.versionCode + "\n"
                    + "VersionName = " + packageInfo.versionName + "\n"
                    + "Permissions = " + packageInfo.permissions
        )

        // Settings, the bridge and the clients are installed before any loadUrl call so the first
        // page already sees them.
        initWebViewSetting()

        if (intent.hasExtra("url")) {
            val url = intent.getStringExtra("url")
            if (url != null && URLUtil.isNetworkUrl(url) && isAppPage(url)) {
                loadUrl(url)
            } else {
                loadUrl("http://www.sample-web.example") // 기본 URL 설정
            }
        } else {
            loadUrl("http://www.sample-web.example") // 기본 URL 설정
        }
    }

    /**
     * Compares only the host, case-insensitively, so scheme, port and path are ignored; a null URL
     * or one with no host returns false.
     */
    private fun isAppPage(url: String?): Boolean {
        val host = url?.let { Uri.parse(it).host } ?: return false
        return host.equals(Uri.parse("http://www.sample-web.example").host, ignoreCase = true)
    }

    // 텍스트 선택 모드 시작
    private fun emulateShiftHeld(view: WebView) {
        try {
            // Builds a left-shift key-down event with zero timestamps and no repeat, and
            // dispatches it straight to the given web view.
            val shiftPressEvent = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0)
            shiftPressEvent.dispatch(view)
            Toast.makeText(this, "select_text_now", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e("dd", "Exception in emulateShiftHeld()", e)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        // Follows the same URL rule as onCreate; a null intent leaves the current page untouched.
        intent?.let {
            if (intent.hasExtra("url")) {
                val url = intent.getStringExtra("url")
                if (url != null && URLUtil.isNetworkUrl(url) && isAppPage(url)) {
                    loadUrl(url)
                } else {
                    loadUrl("http://www.sample-web.example") // 기본 URL 설정
                }
            } else if (!intent.hasExtra("url")) {
                loadUrl("http://www.sample-web.example") // 기본 URL 설정
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // 앱이 실행될 때 배지 카운트 초기화
        Common.getLauncherClassName(this)?.let { className ->
            val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE").apply {
                putExtra("badge_count", 0)
                putExtra("badge_count_package_name", applicationContext.packageName)
                putExtra("badge_count_class_name", className)
            }
            applicationContext.sendBroadcast(intent)
        }
    }

    override fun onBackPressed() {
        // Back first walks the web history, and the double-press exit applies only when there is
        // no page to return to.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            val tempTime = System.currentTimeMillis()
            val intervalTime = tempTime - backPressedTime

            // Example: with backPressedTime 0, a press at 10000 gives 10000, so the time is stored
            // and the toast shown; a press at 11500 gives 1500, which is within 2000, so the
            // activity finishes; a press at 13000 would instead give 3000 and restart the wait.
            // The 0 <= check rejects a negative interval if the clock moves backwards.
            if (0 <= intervalTime && FINISH_INTERVAL_TIME >= intervalTime) {
                super.onBackPressed()
            } else {
                backPressedTime = tempTime
                Toast.makeText(
                    applicationContext, "뒤로 버튼을 한 번 더 누르면 앱이 종료됩니다.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }


    }

    override fun onDestroy() {
        super.onDestroy()
    }

    @Suppress("OverridingDeprecatedMember")
    private fun loadUrl(url: String) {

        webView.loadUrl(url)
    }

    @Throws(IOException::class)
    private fun create_image(): File {
        // The name is "file_" plus the formatted time; createTempFile adds random digits and
        // ".jpg" in the public Pictures directory and throws IOException if the file cannot be
        // created.
        @SuppressLint("SimpleDateFormat") val timeStamp =
            SimpleDateFormat("yyyy_mm_ss").format(
                Date()
            )
        val imageName = "file_" + timeStamp + "_"
        val storageDir =
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES
            )
        return File.createTempFile(imageName, ".jpg", storageDir)
    }

    @Suppress("DEPRECATION")
    private fun initWebViewSetting() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and above this lets a desktop debugger inspect this app's web views.
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // Starts periodic cookie syncing for older platforms, alongside the flush in
        // CustomWebViewClient.
        CookieSyncManager.createInstance(this).startSync()

        webView.settings.javaScriptEnabled = true
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = true
        webView.settings.setSupportZoom(true)

        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.defaultTextEncodingName = "UTF-8"
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.requestFocus(View.FOCUS_DOWN)
        //웹뷰 AndroidBridge 연결
        webView.addJavascriptInterface(AndroidBridge(), "android")
        // file: URLs may be loaded, but scripts running in a file: page cannot read other file:
        // URLs.
        webView.settings.apply {
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
        }

        // With multiple windows supported, window.open and target="_blank" links reach
        // onCreateWindow instead of replacing the current page.
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.setSupportMultipleWindows(true)

        // The request carries the page's cookies and user agent so downloads that need a login
        // session succeed; the name is guessed from the URL, the Content-Disposition without a
        // trailing ";" and the MIME type, and is used both as the title and as the file name in
        // public Downloads. Nothing is queued until agreePermission has the storage grants.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimetype)
            val cookies = CookieManager.getInstance().getCookie(url)
            request.addRequestHeader("cookie", cookies)
            request.addRequestHeader("User-Agent", userAgent)
            request.setDescription("Downloading file...")
            request.setTitle(
                URLUtil.guessFileName(
                    url, contentDisposition?.removeSuffix(";"), mimetype
                )
            )
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(
                    url, contentDisposition?.removeSuffix(";"), mimetype
                )
            )
            agreePermission(request)
        }

        webView.webChromeClient = object : WebChromeClient() {

            // Set in onCreateWindow and replaced by each new popup; the cancel and close handlers
            // read it when they run.
            private lateinit var newWebView: WebView

            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // Location access is granted only to origins on the home host, and it is not
                // retained, so the page is asked again on the next request.
                callback?.invoke(origin, isAppPage(origin), false)
            }

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // The popup lives in a cancelable dialog; cancelling it destroys the popup's web
                // view.
                val dialog = Dialog(this@MainActivity)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.activity_pop)
                dialog.setOnCancelListener { newWebView.destroy() }
                dialog.setCancelable(true)

                newWebView = dialog.findViewById(R.id.webPopView)
                newWebView.settings.javaScriptEnabled = true
                newWebView.loadUrl(view?.url)

                newWebView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                    val request = DownloadManager.Request(Uri.parse(url))
                    request.setMimeType(mimetype)
                    val cookies = CookieManager.getInstance().getCookie(url)
                    request.addRequestHeader("cookie", cookies)
                    request.addRequestHeader("User-Agent", userAgent)
                    request.setDescription("Downloading file...")
                    request.setTitle(
                        URLUtil.guessFileName(
                            url, contentDisposition?.removeSuffix(";"), mimetype
                        )
                    )
                    request.allowScanningByMediaScanner()
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        URLUtil.guessFileName(
                            url, contentDisposition?.removeSuffix(";"), mimetype
                        )
                    )
                    agreePermission(request)
                }

                // Centers the dialog, blurs what is behind it and stretches it to the full screen.
                val window = dialog.window
                val wlp = window!!.attributes
                wlp.gravity = Gravity.CENTER
                wlp.flags = WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                window.attributes = wlp

                dialog.window!!.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                )

                dialog.show()

                // Handing the new view back through the WebViewTransport and sending the message
                // links the popup to its opener so it receives the requested page; this requires
                // resultMsg to be non-null.
                val transport = resultMsg?.obj as WebView.WebViewTransport
                transport.webView = newWebView
                resultMsg.sendToTarget()

                // A plain client keeps links clicked in the popup inside the popup instead of
                // passing them to another app.
                newWebView.webViewClient = object : WebViewClient() {}
                newWebView.webChromeClient = object : WebChromeClient() {
                    // Runs when the popup's script calls window.close(): the dialog is dismissed
                    // and the web views are destroyed.
                    override fun onCloseWindow(interwindow: WebView) {
                        dialog.dismiss()
                        interwindow.destroy()
                        newWebView.destroy()
                    }
                }
                // Returning true tells the opener that a window was created.
                return true
            }

            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {

                // The callback is kept until onActivityResult; the chooser shows openable image
                // content and allows picking several items, and returning true promises that the
                // callback will be answered.
                mFilePathCallback = filePathCallback
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    TODO("VERSION.SDK_INT < LOLLIPOP")
                } else {
                    val pickImageIntent = fileChooserParams.createIntent()
                    pickImageIntent.action = Intent.ACTION_GET_CONTENT
                    pickImageIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    pickImageIntent.type = "image/*"
                    pickImageIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    startActivityForResult(
                        Intent.createChooser(
                            pickImageIntent, "Image Browser"
                        ), FILECHOOSER_RESULTCODE
                    )
                }
                return true
            }


            override fun onJsAlert(
                view: WebView, url: String, message: String, result: JsResult
            ): Boolean {

                // The dialog cannot be cancelled, so OK is the only exit and result.confirm() is
                // always reached; the page's script waits until then.
                AlertDialog.Builder(this@MainActivity).setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                        { _, _ ->
                            run {
                                // 알럿창을 닫을 때 JsResult에 응답 정보를 넘겨준다.
                                result.confirm()
                            }
                        }).setCancelable(false).create().show()
                return true
            }

            override fun onJsConfirm(
                view: WebView, url: String, message: String, result: JsResult
            ): Boolean {
                // OK makes the page's confirm() return true and No makes it return false.
                AlertDialog.Builder(this@MainActivity).setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                        { _, _ -> result.confirm() }).setNegativeButton(android.R.string.no,
                        { _, _ -> result.cancel() }).setCancelable(false).create().show()

                return true
            }
        }
        // Main-frame navigations off the home host are passed to other apps; same-host pages and
        // any subframe keep loading in the view.
        webView.webViewClient = @RequiresApi(Build.VERSION_CODES.M)
        object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (!request.isForMainFrame || isAppPage(request.url.toString())) return false
                startActivity(Intent(Intent.ACTION_VIEW, request.url))
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // setVersion runs for any URL that contains the home address text, while setFcm
                // runs only when isAppPage matches the host; both need the page to define those
                // functions. Example: version "1.2.0" gives javascript:setVersion('1.2.0').
                url?.contains("http://www.sample-web.example")?.let {
                    if (it) {
                        webView.loadUrl("javascript:setVersion('" + mAppVersion + "')");
                    }
                }
                if (isAppPage(url)) {
                    Log.i(
                        "test",
                        " put web token111!! " + url
                    );
                    // Example: a stored token "abc" produces javascript:setFcm('AND','abc').
                    webView.loadUrl(
                        "javascript:setFcm('AND'" + "," + "'" + "${SharedPreference.getFcmToken(this@MainActivity)}" + "'" + ")"
                    )
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mFilePathCallback?.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(
                        resultCode, data
                    )
                )
            }
            mFilePathCallback = null
        }
    }

    private fun Any.onReceiveValue(resultsArray: Array<Uri>) {
    }

    /**
     * 외부 스토리지 접근 권한 확인
     */
    fun agreePermission(request: DownloadManager.Request) {
        // Both storage permissions must be granted before the request is queued; if any is denied,
        // the request is dropped without a message, and a failure while queueing shows a toast
        // instead of crashing.
        Dexter.withActivity(this).withPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        ).withListener(object : MultiplePermissionsListener {

            override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                if (report.areAllPermissionsGranted()) {
                    try {
                        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                        dm.enqueue(request)
                        Toast.makeText(applicationContext, "파일을 다운로드 합니다.", Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        Toast.makeText(applicationContext, "파일을 다운로드할 수 없습니다.", Toast.LENGTH_LONG).show()
                    }
                }
            }

            override fun onPermissionRationaleShouldBeShown(
                permissions: List<PermissionRequest>?, token: PermissionToken?
            ) {

            }

        }).check()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving the web view state lets a recreated activity restore its back history and current
        // page in onRestoreInstanceState.
        webView.saveState(outState)
    }


    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
    }

    /**
     * AndroidBridge 내 @JavascriptInterface 어노테이션 붙은 함수 호출 가능
     */
    @SuppressLint("BatteryLife") inner class AndroidBridge {
        @JavascriptInterface
        fun login(data: String = "") {
            println("확인")
            Handler(Looper.getMainLooper()).post {
                LogManager.log("login: $data")
                val info = Gson().fromJson(data, Struct.ClassInfo::class.java)
                try {
                    App.prefs.id = info?.id ?: ""
                } catch (_: Exception) {

                }
            }
        }

        @JavascriptInterface
        fun logout() {
            Handler(Looper.getMainLooper()).post {
                LogManager.log("logout: ")
                App.prefs.id = ""
            }
        }

        @JavascriptInterface
        fun launchBrowser(data: String) {
            val deepLinkUrl = Uri.parse(JSONObject(data).getString("url"))
            val intent = Intent(Intent.ACTION_VIEW, deepLinkUrl)

            this@MainActivity.startActivity(intent)
        }

        @JavascriptInterface
        fun setImgList(imgUrl: String, imgNo: Int) {
            this@MainActivity.startActivity(
                Intent(getApplicationContext(), ImageViewerActivity::class.java)
                    .putExtra("imgUrl", imgUrl)
                    .putExtra("imgNo", imgNo)
            )
        }

        @JavascriptInterface
        fun setMessage(updateGo: String) {
            if (updateGo == "updateGo") {
                val builder = AlertDialog.Builder(ContextThemeWrapper(this@MainActivity, R.style.Theme_AppCompat_Light_Dialog))
                builder.setTitle("알림")
                builder.setMessage("업데이트 후 이용가능합니다.\n확인시 마켓으로 이동합니다.")
                builder.setPositiveButton("확인") { _, _ ->
                    Log.d("test", "confirm")
                    if (intent != null) {
                        start(
                            Intent(Intent.ACTION_VIEW).apply {
                                data = Uri.parse("market://details?id=com.or.web.adsfarm")
                                Log.d("test", " data === " + this.data)
                            }
                        )
                    }
                } // 확인: 마켓으로 이동
                builder.setNegativeButton("취소")
                { _, _ ->
                    Log.d("test", "cancel")
                    finish()
                } // 취소: 앱 종료

                Handler(Looper.getMainLooper()).post { builder.show() } // 다이얼로그 보여줘

            }
        }

        /**
         * Adds FLAG_ACTIVITY_NEW_TASK before starting; a null intent is skipped, and the result is
         * always true.
         */
        fun start(intent: Intent?): Boolean {
            intent?.run { this@MainActivity.startActivity(addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            return true
        }
    }

    /**
     * Keeps every URL loading inside the view, sends the push token to home-host pages, and then
     * saves cookies, using sync before API 21 and flush from API 21 on.
     */
    private inner class CustomWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return false
        }

        @RequiresApi(Build.VERSION_CODES.M)
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (isAppPage(url)) {
                Log.i(
                    "test",
                    " put web token222!! " + url
                );
                webView.loadUrl(
                    "javascript:setFcm('AND'" + "," + "'" + "${SharedPreference.getFcmToken(this@MainActivity)}" + "'" + ")"
                )
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync()
            } else {
                CookieManager.getInstance().flush()
            }

        }

    }

}
