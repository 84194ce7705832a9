// Stand-in for Firebase's client (Google's push service cannot be reached here): a push message,
// made by whoever delivers it.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}
