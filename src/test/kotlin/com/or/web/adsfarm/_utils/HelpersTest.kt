/*
 * Checks under Robolectric that Common reads the app version as 1.0, and that deleteUserInfo on
 * the shared App.prefs resets a stored id to the empty string.
 */
package com.or.web.adsfarm._utils

import com.or.web.adsfarm.App
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun appVersionIsReadAndUserInfoIsDeleted() {
        assertEquals("1.0", Common.getAppVersion(RuntimeEnvironment.getApplication()))
        App.prefs.id = "kim"
        App.prefs.deleteUserInfo()
        assertEquals("", App.prefs.id)
    }
}
