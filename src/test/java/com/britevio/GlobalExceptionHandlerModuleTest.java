/*
 * Checks the order of the chain: a crash on a plain thread must reach JS as an event first, then
 * the handler that was the default before the module. It installs a recording handler as that
 * earlier one and builds the module through its package with a context whose JS module records
 * emits. It then crashes a thread and compares the calls recorded.
 */
package com.britevio;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlobalExceptionHandlerModuleTest {

    @Test
    public void uncaughtExceptionReachesJsThenThePreviousHandler() throws Exception {
        List<String> calls = new ArrayList<>();
        // Restored in finally so later tests get the original handler back, even though the module
        // replaced it.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> calls.add("previous " + e.getMessage()));
        // The emitter has one abstract method, so a lambda serves. It records the name, the
        // message, and whether the trace starts with the exception line followed by a first frame.
        RCTDeviceEventEmitter emitter = (name, data) -> {
            ReadableMap map = (ReadableMap) data;
            calls.add(name + " " + map.getString("message") + " "
                    + map.getString("stackTrace").startsWith("java.lang.IllegalStateException: boom\n\tat "));
        };
        try {
            new GlobalExceptionHandlerPackage().getModule("GlobalExceptionHandler",
                    new BridgeReactContext(RuntimeEnvironment.getApplication()) {
                        @Override
                        public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                            return type.cast(emitter);
                        }
                    });
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            // The handler chain runs on the crashing thread before it ends, so after join the
            // calls list is complete.
            thread.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }

        assertEquals(Arrays.asList("GlobalExceptionHandler boom true", "previous boom"), calls);
    }
}
