/*
 * Drives FaceDetectView the way a React Native host would, inside a JVM run. start builds the
 * activity and React context and mounts the view. feed pushes one frame through FrameSource and
 * waits for the liveness event it causes. awaitEKyc waits for the final event, and drop unmounts
 * the view. Every event the view emits lands in events, which feed and awaitEKyc poll by name to
 * know when to stop. run is the only thing that moves the main looper, so every wait goes through
 * it; start must come first and drop last.
 */
package org.ai.interlinklabs.interlinkId;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.britevio.GlobalExceptionHandlerPackage;
import com.example.ekycplugin.camera.FrameSource;
import com.example.ekycplugin.eykc.utils.FaceValidateView;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The React Native host's part, under Robolectric: an activity with the camera and microphone
 * granted, a React context that prints each device event as `EVENT <name> <json>`, the app's two
 * packages, and FaceDetectView created, sized and dropped through its view manager, fed the images
 * of a folder as camera frames. Run it as the README says:
 * mvn -B -ntp test -Dtest=FaceDetectExample -Dsurefire.failIfNoSpecifiedTests=false
 *     -Dexample.frames=example/frames -Dexample.mask=0,0,1080,1920 -Dexample.seconds=10
 */
@RunWith(RobolectricTestRunner.class)
public class FaceDetectExample {
    /**
     * Copy-on-write, so an add from another thread never breaks a stream that events(name) is
     * running over the list.
     */
    public final List<Map.Entry<String, ReadableMap>> events = new CopyOnWriteArrayList<>();
    /**
     * Both are set by start; feed relies on the mounted view, and drop needs both.
     */
    public FaceDetectView manager;
    public FaceValidateView view;

    /** Starts the app and renders {@code <FaceDetectView maskView={mask} />} at 1080 x 1920. */
    public void start(ReadableMap mask) {
        // FaceValidateView posts a frame callback on every frame: paused, the Choreographer runs
        // frames only as the clock moves, so the looper can go idle.
        ShadowChoreographer.setPaused(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Every JS module the view asks for, such as the device event emitter, becomes a proxy
        // that records and prints what it is sent.
        ReactApplicationContext context = new BridgeReactContext(activity) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                // Any method called on the proxy is handled as emit(name, data): args[0] must be
                // the event name and args[1] a ReadableMap.
                return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface}, (proxy, emit, args) -> {
                    events.add(new AbstractMap.SimpleEntry<>((String) args[0], (ReadableMap) args[1]));
                    // toHashMap turns the bridge map into plain Java values, so JSONObject can
                    // print it as one line of JSON.
                    System.out.println("EVENT " + args[0] + " " + new JSONObject(((ReadableMap) args[1]).toHashMap()));
                    return null;
                }));
            }
        };
        // Marks the host resumed with this activity as the current one, so code that asks the
        // context for its activity gets it.
        context.onHostResume(activity);
        List<ViewManager> managers = new ArrayList<>();
        List<NativeModule> modules = new ArrayList<>();
        // Lazy packages give their modules by name through their module info, and the others
        // through createNativeModules. Building the modules is what installs
        // GlobalExceptionHandlerModule's handler, since it does that on creation.
        for (ReactPackage p : Arrays.asList(new FaceDetectViewPackage(), new GlobalExceptionHandlerPackage())) {
            managers.addAll(p.createViewManagers(context));
            if (p instanceof BaseReactPackage) {
                for (String name : ((BaseReactPackage) p).getReactModuleInfoProvider().getReactModuleInfos().keySet()) {
                    modules.add(p.getModule(name, context));
                }
            } else {
                modules.addAll(p.createNativeModules(context));
            }
        }
        // Element 0 is FaceDetectView only because FaceDetectViewPackage comes first in the list
        // and returns exactly one manager.
        manager = (FaceDetectView) managers.get(0);
        // React tag 1, and a props map holding maskView as JS would send it on the first render.
        view = manager.createView(1, new ThemedReactContext(context, activity), new ReactStylesDiffMap(JavaOnlyMap.of("maskView", mask)), null, null);
        // 1080 x 1920 matches the default mask of 0,0,1080,1920, so by default the mask covers the
        // whole view.
        activity.addContentView(view, new ViewGroup.LayoutParams(1080, 1920));
        // Lets the work the view posted while mounting run before any frame arrives.
        run(100);
    }

    /**
     * Runs the main looper for ms, moving Robolectric's clock as real time passes, so that delayed
     * messages keep pace with the view's Timer and threads.
     */
    public void run(long ms) {
        // Each pass sleeps 10 ms of real time, then idles the looper by the real time that passed.
        // run(100) is about ten passes, each moving the clock about 10 ms.
        for (long last = System.currentTimeMillis(), end = last + ms; last < end; ) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown unchecked, so the run fails instead of carrying on with a clock that
                // has fallen behind.
                throw new RuntimeException(e);
            }
            long now = System.currentTimeMillis();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /**
     * Hands a camera frame over and runs the main looper until the view has checked it (at most
     * 2 s: the view skips frames while it checks one), then for 150 ms more.
     */
    public void feed(Bitmap frame) {
        // Counts first, so a new check shows up as growth in the count and not just as an event
        // being present.
        int checked = events("RCTFaceDetectView_faceLivenessCallBack").size();
        FrameSource.feed(frame);
        // Stops as soon as the count passes checked.
        for (int i = 0; i < 40 && events("RCTFaceDetectView_faceLivenessCallBack").size() == checked; i++) run(50);
        run(150);
    }

    /**
     * A fresh list in arrival order, so callers can hold it while more events arrive.
     */
    public List<ReadableMap> events(String name) {
        return events.stream().filter(e -> e.getKey().equals(name)).map(Map.Entry::getValue).collect(Collectors.toList());
    }

    /** Runs the main looper until the eKYC event arrives, or for at most ms. */
    public void awaitEKyc(long ms) {
        // Ends at the first eKYC event or at the deadline. Each pass runs 50 ms, so it can overrun
        // the deadline by about that much.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end
                && events("RCTFaceDetectView_faceEKycCallBack").isEmpty(); ) {
            run(50);
        }
    }

    /**
     * Detaches the view before dropping it, as an unmount does; start must have attached it.
     */
    public void drop() {
        ((ViewGroup) view.getParent()).removeView(view);
        manager.onDropViewInstance(view);
    }

    @Test
    public void example() throws IOException {
        // The mask is left,top,right,bottom in pixels. With fewer than four values, indexing the
        // array throws.
        String[] m = System.getProperty("example.mask", "0,0,1080,1920").split(",");
        start(JavaOnlyMap.of("left", Integer.parseInt(m[0]), "top", Integer.parseInt(m[1]),
                "right", Integer.parseInt(m[2]), "bottom", Integer.parseInt(m[3])));
        // Sorted so frames go in file-name order, for example 001.png before 002.png.
        File[] files = new File(System.getProperty("example.frames", "example/frames")).listFiles();
        Arrays.sort(files);
        for (File f : files) {
            // Read as raw bytes; BitmapFactory decodes whatever image format they hold.
            byte[] png = Files.readAllBytes(f.toPath());
            feed(BitmapFactory.decodeByteArray(png, 0, png.length));
        }
        // Seconds to milliseconds: the default of 10 gives 10000 ms.
        awaitEKyc(1000L * Integer.parseInt(System.getProperty("example.seconds", "10")));
        drop();
    }
}
