/*
 * Sets up app-wide state at process start. It creates the shared UserDefaults store, then asks
 * Firebase for the instance ID in the background and saves any non-empty FCM token through
 * SharedPreference, where later reads can find it.
 */
package com.or.web.adsfarm

import android.app.Application
import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.or.web.adsfarm._utils.SharedPreference
import com.or.web.adsfarm._utils.UserDefaults

class App :Application(){
    private val TAG = this::class.java.simpleName

    companion object{
        /**
         * Set in onCreate. Reading it before the Application has been created throws an
         * uninitialized-property exception.
         */
        lateinit var prefs: UserDefaults
    }

    override fun onCreate() {
        prefs = UserDefaults(applicationContext)
        super.onCreate()

        FirebaseInstanceId.getInstance()
            .getInstanceId()
            .addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
                override fun onSuccess(result: InstanceIdResult?) {
                    val fcmToken = result?.token

                    Log.i(TAG, "fcm token : " + fcmToken)

                    // A null result or an empty token leaves any previously stored token
                    // unchanged.
                    if (!fcmToken.isNullOrEmpty()) {
                        SharedPreference.setFcmToken(this@App, fcmToken)
                    }
                }
            })


    }
}
