/*
 * Registers one React Native module. getModule builds a GlobalExceptionHandlerModule only when
 * asked for "GlobalExceptionHandler" and returns null for any other name. The info provider
 * advertises that same name as a lazily created TurboModule.
 */
package com.britevio

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class GlobalExceptionHandlerPackage : BaseReactPackage() {

  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return if (name == "GlobalExceptionHandler") {
      GlobalExceptionHandlerModule(reactContext)
    } else {
      null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider {
      // This string must match the one checked in getModule, or the module is listed but never
      // built.
      val module = "GlobalExceptionHandler"
      mapOf(
        module to
            ReactModuleInfo(
                module, // name
                module, // className
                false, // canOverrideExistingModule
                false, // needsEagerInit
                false, // hasConstants
                false, // isCxxModule
                true // isTurboModule
                )
      )
    }
  }
}
