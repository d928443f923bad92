/*
 * Each module instance captures whatever default handler exists when it is created. A second
 * instance would capture the first one as its previous handler, so every crash would then reach JS
 * twice.
 */
package com.britevio

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Installs itself as the default uncaught-exception handler when created. Each uncaught exception
 * goes to JS as a "GlobalExceptionHandler" device event with its message and stack trace, then to
 * the handler that was installed before.
 */
class GlobalExceptionHandlerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), Thread.UncaughtExceptionHandler {

  /**
   * Property initialisers and init run in order, so this captures the old handler before init
   * replaces it.
   */
  private val previousHandler: Thread.UncaughtExceptionHandler? =
      Thread.getDefaultUncaughtExceptionHandler()

  init {
    Thread.setDefaultUncaughtExceptionHandler(this)
  }

  override fun getName(): String = NAME

  override fun uncaughtException(thread: Thread, throwable: Throwable) {
    val event = Arguments.createMap()
    event.putString("message", throwable.message)
    // The trace text starts with the exception's class and message, followed by its "at" lines.
    event.putString("stackTrace", throwable.stackTraceToString())
    reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(NAME, event)
    // When there was no handler before, the exception stops here once the event has gone out.
    previousHandler?.uncaughtException(thread, throwable)
  }

  companion object {
    const val NAME = "GlobalExceptionHandler"
  }
}
