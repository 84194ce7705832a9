/*
 * Sends form-encoded HTTP requests through a shared OkHttpClient and returns the response body to
 * a listener on the main thread. Callers get the single NetworkUtil through instance, which also
 * swaps in a new companion client, then call request. The enqueue callbacks run on an OkHttp
 * worker thread and post each result through a main-looper Handler. Because the eager networkUtil
 * runs init, client is non-null once the companion is initialised.
 */
package com.or.web.adsfarm.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.or.web.adsfarm._utils.LogManager
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException

class NetworkUtil{
    var context: Context? = null

    /**
     * Every construction replaces the companion client shared by all callers, not a per-instance
     * one.
     */
    init {
        client = OkHttpClient()
    }

    /**
     * Both callbacks normally run on the main thread; fail receives null when the exception was
     * not an IOException.
     */
    interface ResultListener{
        fun success(call: Call, jsonData: String)
        fun fail(call: Call, e: IOException?)
    }

    companion object{
        //실서버 여부
        const val IS_REAL_SERVER = false
        //로그 추출 여부
        const val CAN_OUTPUT_LOG = true

        val JSON = MediaType.parse("application/json; charset=utf-8")

        const val DEFAULT_LIST_LIMIT = 20

        const val MAX_LIST_LIMIT = 50

        const val APP_TYPE: String = "ETSUS"

        var client: OkHttpClient? = null

        var showToast: Boolean? = null
        var showProgress = false

        private val networkUtil = NetworkUtil()

        // 호출할 때마다 새 OkHttpClient 로 교체한다
        val instance: NetworkUtil
            get() {
                client = OkHttpClient()
                return networkUtil
            }

        const val HTTP_GET = "HTTP_GET"
        const val HTTP_POST = "HTTP_POST"
        const val HTTP_PUT = "HTTP_PUT"
        const val HTTP_DELETE = "HTTP_DELETE"
    }

    /**
     * Only HTTP_POST sends params as a form body; any other method string, HTTP_PUT and
     * HTTP_DELETE included, builds a plain GET and ignores params.
     */
    fun request(
        context: Context, method: String, url: String, packet: String = "", params: FormBody, resultListener: ResultListener?
    ) {
        this.context = context

        var builder: Request.Builder
        if(method == HTTP_POST) {
            builder = Request.Builder().url(url).post(params)
            builder.addHeader("Content-Type", "application/x-www-form-urlencoded")
        } else{
            builder = Request.Builder().url(url).get()

        }
        // enqueue returns at once, so results arrive on a background thread and must be posted to
        // the main looper before touching UI.
        val call = client!!.newCall(builder.build())
        call.enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                try {
                    Handler(Looper.getMainLooper()).post {
                        resultListener?.fail(call, e)
                    }
                } catch (e: java.lang.Exception) {
                    resultListener?.fail(call, null)
                    LogManager.log("onFailure Exception e: _" + url + "_   " + e.message)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                LogManager.log("Call Request: "+ response.request().url().toString());
                try {
                    // The body is read fully here, before posting, so the listener receives a
                    // plain String.
                    val responseData: String = response.body()!!.string() ?: "";

                    LogManager.log("onResponse " + responseData)

                    Handler(Looper.getMainLooper()).post {
                        resultListener?.success(call, responseData)
                    }

                } catch (e: JSONException) {
                    // A failure while reading the body lands in the catch-all below: it is logged and
                    // reaches fail, with the IOException if it is one.
                    LogManager.log("onResponse JSONException e: _" + url + "_   " + e.message)
                } catch (e: java.lang.Exception) {
                    LogManager.log("onResponse Exception e: _" + url + "_   " + e.message)
                    // as? gives null for non-IO exceptions, for example the NullPointerException
                    // thrown when body() is null.
                    Handler(Looper.getMainLooper()).post { resultListener?.fail(call, e as? IOException) }
                }
            }
        })
    }

}
