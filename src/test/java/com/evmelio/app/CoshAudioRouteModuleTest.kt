/*
 * Drives the audio-route module against Robolectric's shadow AudioManager, reaching it through the
 * same bridge lookup the app uses. It checks what each call resolves or rejects with, and which
 * communication device, mode and speakerphone flag each call leaves behind. The API 30 test
 * overwrites the static SDK_INT and puts 35 back in finally, because the field outlives a single
 * test.
 */
package com.evmelio.app

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CoshAudioRouteModuleTest {
    /**
     * An unregistered name makes first throw NoSuchElementException while the test class is being
     * built.
     */
    private val module = nativeModule("CoshAudioRoute") as CoshAudioRouteModule
    private val audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!
    private val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
    private val earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)

    private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

    /**
     * Hands the method a fresh RecordingPromise and waits up to 60 seconds for it to settle, so a
     * promise that never settles fails the test.
     */
    private fun call(method: (Promise) -> Unit) = RecordingPromise().also(method).await()

    @Test
    fun setSpeakerOnRoutesToSpeakerOrEarpiece() {
        shadowOf(audioManager).setOutputDevices(listOf(earpiece, speaker))
        assertEquals(true, call { module.setSpeakerOn(true, it) }.value)
        assertEquals(speaker, audioManager.communicationDevice)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        // Going back to the earpiece from the speaker also resolves true, because the earpiece is
        // listed too.
        assertEquals(true, call { module.setSpeakerOn(false, it) }.value)
        assertEquals(earpiece, audioManager.communicationDevice)
    }

    @Test
    fun clearRouteDropsDeviceModeAndSpeakerphone() {
        shadowOf(audioManager).setOutputDevices(listOf(speaker))
        call { module.setSpeakerOn(true, it) }
        assertEquals(true, call { module.clearRoute(it) }.value)
        assertNull(audioManager.communicationDevice)
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
        assertFalse(audioManager.isSpeakerphoneOn)
    }

    @Test
    fun missingDeviceResolvesFalseAndClearsOnlyForEarpiece() {
        shadowOf(audioManager).setOutputDevices(listOf(earpiece))
        // Selects the earpiece so the refused speaker request below can be seen to leave it in
        // place.
        call { module.setSpeakerOn(false, it) }
        assertEquals(false, call { module.setSpeakerOn(true, it) }.value)
        assertEquals(earpiece, audioManager.communicationDevice)

        // With nothing listed, an earpiece request resolves false and is expected to clear the
        // device, unlike the refused speaker request above.
        shadowOf(audioManager).setOutputDevices(listOf())
        assertEquals(false, call { module.setSpeakerOn(false, it) }.value)
        assertNull(audioManager.communicationDevice)
    }

    @Test
    fun belowApi31SpeakerphoneFlagFollowsEnable() {
        // This test lists no devices yet expects true from both calls, because below 31 the route
        // is expected to ride on the speakerphone flag alone.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            assertEquals(true, call { module.setSpeakerOn(true, it) }.value)
            assertTrue(audioManager.isSpeakerphoneOn)
            assertEquals(true, call { module.setSpeakerOn(false, it) }.value)
            assertFalse(audioManager.isSpeakerphoneOn)
            assertNull(audioManager.communicationDevice)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun noAudioManagerResolvesFalseAndAFailureRejects() {
        val app = RuntimeEnvironment.getApplication()
        // A service lookup that gives null means there is no AudioManager, and the call is
        // expected to resolve false rather than reject.
        val without = CoshAudioRouteModule(object : ReactApplicationContext(app) {
            override fun getSystemService(name: String): Any? = null
        })
        assertEquals(false, call { without.setSpeakerOn(true, it) }.value)

        // A lookup that throws is expected to reject with code AUDIO_ROUTE and the exception's own
        // message.
        val failing = CoshAudioRouteModule(object : ReactApplicationContext(app) {
            override fun getSystemService(name: String): Any? = throw SecurityException("denied")
        })
        val rejected = call { failing.setSpeakerOn(true, it) }
        assertEquals("AUDIO_ROUTE", rejected.code)
        assertEquals("denied", rejected.message)
    }
}
