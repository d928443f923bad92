/*
 * React Native asks a package for its native modules and view managers when it builds its
 * registry. This one adds no modules and a single manager, built with the app context.
 */
package org.ai.interlinklabs.interlinkId;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the FaceDetectView component with React Native.
 */
public class FaceDetectViewPackage implements ReactPackage {
    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        // An immutable one-element list; FaceDetectExample takes element 0 as the FaceDetectView
        // manager.
        return Collections.singletonList(new FaceDetectView(reactContext));
    }
}
