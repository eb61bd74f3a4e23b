/*
 * Plays both ends of the bridge for tests: modules come from the same packages the app registers,
 * and RecordingPromise lets a test block until a module settles.
 */
package com.evmelio.app

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment

/** Plays the bridge: the module JS knows as [name], from the packages of the manifest's application. */
fun nativeModule(name: String): NativeModule {
    // Throws ClassCastException unless the manifest's application is MainApplication.
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val context = ReactApplicationContext(app)
    // Builds every package's modules on a new context per call and returns the first whose name
    // matches, throwing NoSuchElementException if none does.
    return app.reactNativeHost.packages.flatMap { it.createNativeModules(context) }.first { it.name == name }
}

/** Plays JS: records what a module settles its promise with. */
class RecordingPromise : Promise {
    private val settled = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
        this.value = value
        settled.countDown()
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?) {
        this.code = code
        this.message = message
        settled.countDown()
    }

    fun await(): RecordingPromise = apply { assertTrue(settled.await(60, TimeUnit.SECONDS)) }
}
