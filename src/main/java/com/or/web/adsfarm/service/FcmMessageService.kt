/*
 * Handles Firebase Cloud Messaging callbacks for the app. Each incoming message becomes a local
 * notification built from the notification block's title and body plus the url entry of its data
 * payload. Each new non-empty registration token is saved through SharedPreference.
 */
package com.or.web.adsfarm.service

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.or.web.adsfarm._utils.Common
import com.or.web.adsfarm._utils.SharedPreference

class FcmMessageService: FirebaseMessagingService() {
    private val TAG = FcmMessageService::class.java.simpleName

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.i(TAG, "onMessageReceived : $message")

        // Both stay null for data-only messages and are passed on as null.
        var title: String? = null
        var content: String?  = null
        if (message.notification != null) {
            title = message.notification!!.title
            content = message.notification!!.body
        }

        // url is null when the data payload has no url key.
        val url = message.data["url"]

        //notificate
        Common.showNotification(this, url, title, content);

        Log.i(TAG, "URL PARAM : $url")
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "onNewToken : $token")
        // Empty tokens are skipped so a stored token is never overwritten with an empty one.
        if (token.isNotEmpty()) {
            SharedPreference.setFcmToken(this, token)
        }
    }

    private fun setBadge(count: Int) {
        val launcherClassName = Common.getLauncherClassName(this)?: return
        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
        intent.putExtra("badge_count", count)
        intent.putExtra("badge_count_package_name", applicationContext.packageName)
        intent.putExtra("badge_count_class_name", launcherClassName)
        applicationContext.sendBroadcast(intent)
    }
}
