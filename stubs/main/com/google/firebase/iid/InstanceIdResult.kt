// Stand-in for Firebase's client (Google's push service cannot be reached here): the result of
// FirebaseInstanceId.getInstanceId().
package com.google.firebase.iid

class InstanceIdResult(val token: String)
