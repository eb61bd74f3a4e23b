/*
 * Hands the bridge both native modules, each built on the context the bridge passes in;
 * MainApplication's host lists this package.
 */
package com.evmelio.app

import com.evmelio.app.upload.CoshFileUploadModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** The app's own native modules, as JS sees them: CoshAudioRoute and CoshFileUpload. */
class CoshPackage : ReactPackage {
    /**
     * Builds new module instances on every call.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(CoshAudioRouteModule(reactContext), CoshFileUploadModule(reactContext))
}
