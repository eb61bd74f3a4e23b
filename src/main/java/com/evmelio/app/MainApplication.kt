/*
 * Gives React Native a host whose only package is CoshPackage, so the bridge gets just the app's
 * own modules.
 */
package com.evmelio.app

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {
  private val host = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(CoshPackage())
  }

  override fun getReactNativeHost(): ReactNativeHost = host
}
