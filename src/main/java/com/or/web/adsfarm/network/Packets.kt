/*
 * Builds a form-encoded body carrying id, classNo and subjectNo as three fields.
 */
package com.or.web.adsfarm.network

import okhttp3.FormBody

class Packets{
    fun completeAttend(id:String, classNo:String, subjectNo:String):FormBody{
        val body = FormBody.Builder()
            .add("id", id)
            .add("classNo", classNo)
            .add("subjectNo", subjectNo)
            .build()
        return body
    }
}
