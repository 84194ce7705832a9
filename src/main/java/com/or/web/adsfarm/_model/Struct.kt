/*
 * Nests a data class for one class record; every field is nullable and defaults to an empty
 * string.
 */
package com.or.web.adsfarm._model

class Struct {
    data class ClassInfo (
        var id: String? = "",
        var classNo: String? = "",
        var subjectNo: String? = "",
        var beacon: String? = "",
        var uuid: String? = ""
    )
}
