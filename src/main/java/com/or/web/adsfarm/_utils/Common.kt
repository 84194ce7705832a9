/*
 * Groups stateless helpers that each take a Context: reading this app's version name, posting a
 * notification that reopens MainActivity with a URL, and finding the app's launcher activity.
 * showNotification reuses one channel ID, one notification ID and one PendingIntent request code
 * on every call, so each new notification takes the place of the previous one.
 */
package com.or.web.adsfarm._utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import com.or.web.adsfarm.R
import com.or.web.adsfarm.ui.MainActivity

class Common {


    companion object {
        /**
         * Returns the package's versionName, or null if the lookup throws or no version name is
         * set.
         */
        fun getAppVersion(context: Context): String? {
            var version: String? = null
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                version = packageInfo.versionName
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return version
        }

        /**
         * Builds a tap intent that carries url, then posts through a channel on API 26 and later,
         * or through the channel-less builder on older versions. A null title or body is passed
         * through as given.
         */
        fun showNotification(context: Context, url: String?, title: String?, body: String?) {
            val notifyIntent = Intent(context, MainActivity::class.java).apply {
                // If MainActivity is already on top, it is reused and receives the new intent
                // instead of stacking a fresh instance.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("url", url)
            }
            // FLAG_CANCEL_CURRENT with request code 0 cancels any earlier PendingIntent from this
            // helper, so only the latest url can be reached from a tap.
            val notifyPendingIntent = PendingIntent.getActivity(
                context, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT
            )
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

            // From Android 8.0, a notification is only shown on a registered channel. Registering
            // the same channel ID again keeps the existing channel's importance.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = android.app.NotificationChannel("payview", "payview", android.app.NotificationManager.IMPORTANCE_HIGH)
                val builder = NotificationCompat.Builder(context, "payview").apply {
                    setSmallIcon(R.drawable.icon512)
                    setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.icon512))
                    setTicker(context.getString(R.string.app_name))
                    setNumber(1)
                    setContentTitle(title)
                    setContentText(body)
                    setContentIntent(notifyPendingIntent)
                    setWhen(System.currentTimeMillis())
                    setDefaults(NotificationCompat.DEFAULT_ALL)
                    setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    setPriority(NotificationCompat.PRIORITY_MAX)
                    setAutoCancel(true)
                }
                notificationManager.apply {
                    createNotificationChannel(notificationChannel)
                    // ID 0 is reused on every call, so a new notification replaces the one already
                    // showing.
                    notify(0, builder.build())
                }
            } else {
                val builder = NotificationCompat.Builder(context).apply {
                    setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.icon512))
                    setSmallIcon(R.drawable.icon512)
                    setTicker(context.getString(R.string.app_name))
                    setNumber(1)
                    setContentTitle(title)
                    setContentText(body)
                    setContentIntent(notifyPendingIntent)
                    setWhen(System.currentTimeMillis())
                    setDefaults(NotificationCompat.DEFAULT_ALL)
                    setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    setPriority(NotificationCompat.PRIORITY_MAX)
                    setAutoCancel(true)
                }
                notificationManager.run {
                    notify(0, builder.build())
                }
            }

        }
        /**
         * Returns the first activity in this package that answers MAIN/LAUNCHER, or an empty
         * string when none matches.
         */
        fun getLauncherClassName(context: Context): String {
            var className = ""

            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.setPackage(context.getPackageName())

            val pm = context.packageManager
            val resolveInfoList = pm.queryIntentActivities(intent, 0)

            if (resolveInfoList != null && resolveInfoList.size > 0) {
                className = resolveInfoList[0].activityInfo.name
            }

            return className
        }
    }

}
