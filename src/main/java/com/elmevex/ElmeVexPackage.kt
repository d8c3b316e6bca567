/*
 * Registers the library with React Native: each React context gets a new ElmeVexModule built on
 * that context, and the package adds no view managers.
 */
package com.elmevex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * What the React Native host loads: the one native module, no view managers.
 */
class ElmeVexPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(ElmeVexModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
