/*
 * Starts MainActivity under Robolectric on the React and Expo stubs to check that it loads the
 * main component through Expo's delegate wrapper and how it handles the back button. SDK_INT is
 * overwritten to 30 and set back to 35 in finally, so later tests see the restored value.
 */
package com.evmelio.app

import android.os.Build
import android.view.ViewGroup
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup runs create, start, resume and visible, so the content view is already in place when
     * this returns.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startLoadsMainThroughExpoWrapper() {
        val activity = start()
        assertTrue(activity.application is MainApplication)
        assertTrue(activity.reactActivityDelegate is ReactActivityDelegateWrapper)
        // The stub delegate sets a FrameLayout tagged with the component name as the content, so
        // the tag shows which component was loaded.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertEquals("main", root.tag)
        assertTrue(root.isShown)
    }

    @Test
    fun backButtonFinishesOnApi35AndMovesRootTaskBackOnApi30() {
        val api35 = start()
        api35.onBackPressed()
        assertTrue(api35.isFinishing)

        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            val root = start()
            root.onBackPressed()
            assertTrue(shadowOf(root).isTaskMovedToBack)
            assertFalse(root.isFinishing)

            val nonRoot = start()
            shadowOf(nonRoot).setIsTaskRoot(false)
            nonRoot.onBackPressed()
            assertTrue(nonRoot.isFinishing)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }
}
