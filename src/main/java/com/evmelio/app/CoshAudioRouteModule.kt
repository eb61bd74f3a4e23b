package com.evmelio.app

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * CoshAudioRoute — native Android bridge for routing call audio to the
 * built-in loudspeaker or earpiece.
 *
 * JS API:
 *   await CoshAudioRoute.setSpeakerOn(true)   // route to loudspeaker
 *   await CoshAudioRoute.setSpeakerOn(false)  // route to earpiece
 *   await CoshAudioRoute.clearRoute()         // drop any forced route
 *
 * We use these APIs:
 *   - Build.VERSION >= 31: AudioManager.setCommunicationDevice(...)
 *   - Older Android:        AudioManager.setSpeakerphoneOn(...)
 */
class CoshAudioRouteModule(reactContext: ReactApplicationContext)
    : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "CoshAudioRoute"

    private fun audioManager(): AudioManager? {
        return reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }

    @ReactMethod
    fun setSpeakerOn(enable: Boolean, promise: Promise) {
        try {
            // With no AudioManager this resolves false rather than rejecting, so JS gets "route
            // not applied" instead of an error.
            val am = audioManager() ?: return promise.resolve(false)
            // Switch to MODE_IN_COMMUNICATION before changing the route.
            try { am.mode = AudioManager.MODE_IN_COMMUNICATION } catch (_: Throwable) {}

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val want = if (enable) {
                    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                } else {
                    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                }
                val devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                // Takes the first output of the wanted type. On a device without an earpiece this
                // is null and the fallback below runs.
                val target = devices.firstOrNull { it.type == want }
                if (target != null) {
                    val ok = am.setCommunicationDevice(target)
                    // Also set the legacy speakerphone flag.
                    try { am.isSpeakerphoneOn = enable } catch (_: Throwable) {}
                    promise.resolve(ok)
                    return
                }
                // No matching device — best-effort fallback.
                if (!enable) am.clearCommunicationDevice()
                promise.resolve(false)
                return
            }

            // Below API 31: use the legacy speakerphone flag.
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = enable
            // Resolves true without reading the flag back, so true here only means the call did
            // not throw.
            promise.resolve(true)
        } catch (e: Throwable) {
            promise.reject("AUDIO_ROUTE", e.message, e)
        }
    }

    @ReactMethod
    fun clearRoute(promise: Promise) {
        try {
            val am = audioManager()
            // clearCommunicationDevice exists only from API 31.
            if (am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            }
            am?.let {
                // The mode reset and the speakerphone reset each have their own try. A failure in
                // one still lets the other run and the promise resolve true.
                try { it.mode = AudioManager.MODE_NORMAL } catch (_: Throwable) {}
            }
            @Suppress("DEPRECATION")
            am?.let { try { it.isSpeakerphoneOn = false } catch (_: Throwable) {} }
            promise.resolve(true)
        } catch (e: Throwable) {
            promise.reject("AUDIO_ROUTE", e.message, e)
        }
    }
}
