/*
 * String constants for status values, shared through the interface's companion object.
 */
package com.or.web.adsfarm._utils

interface Status {

    companion object {
        val already = "already"
        val ok = "ok"
        val noreg = "noreg"
        val nobeacon = "nobeacon"
        val notmatchbeacon = "notmatchbeacon"
        val error = "error"
    }
}
